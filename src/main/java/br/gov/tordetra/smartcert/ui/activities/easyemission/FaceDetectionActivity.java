package br.gov.tordetra.smartcert.ui.activities.easyemission;

import android.app.Activity;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.appcompat.app.AppCompatActivity;

import br.gov.tordetra.smartcert.Environment;
import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.recognizers.FaceDetectorProcessor;
import br.gov.tordetra.smartcert.recognizers.GraphicOverlay;

import java.io.IOException;
import java.util.List;

/**
 * Shows the camera preview and hands its frames to FaceDetectorProcessor until its rules accept
 * a face. Started for a result by AskLivenessDetectionActivity, which has already been granted
 * the camera permission. Results: RESULT_OK with "faceImageBase64" (the accepted frame as a Base64
 * JPEG); RESULT_CANCELED with "errorMessage" when there is no usable camera or detection fails;
 * RESULT_CANCELED with "alertMessage" when the screen leaves the foreground during the capture;
 * RESULT_CANCELED with no data on back.
 */
public class FaceDetectionActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback,
        FaceDetectorProcessor.FaceDetectorProcessorCallback {

    /**
     * The preview size closest in area to this is chosen: large enough for the detector, small
     * enough for the image to travel back in the result Intent.
     */
    private static final int PREFERRED_PREVIEW_AREA = 640 * 480;

    private SurfaceView preview;
    private GraphicOverlay graphicOverlay;
    private FaceDetectorProcessor processor;

    private Camera camera;
    private int previewWidth;
    private int previewHeight;
    /**
     * Clockwise turn that makes a frame upright.
     */
    private int frameRotation;
    private boolean isFrontCamera;
    private boolean isSurfaceReady = false;

    /**
     * Set once a result is given, so that only the first one counts.
     */
    private boolean isResultSet = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_detection);

        preview = findViewById(R.id.cameraPreview);
        graphicOverlay = findViewById(R.id.graphicOverlay);
        graphicOverlay.setInstruction(getString(R.string.face_detection_position_face), false);
        preview.getHolder().addCallback(this);

        processor = new FaceDetectorProcessor(this, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!isResultSet) {
            startCamera();
        }
    }

    /**
     * Leaving the foreground ends the capture: the camera is given back and the caller is told, so
     * the user can start again from there.
     */
    @Override
    protected void onPause() {
        super.onPause();
        releaseCamera();
        if (!isFinishing()) {
            finishWithCanceled("alertMessage", getString(R.string.face_detection_interrupted));
        }
    }

    @Override
    protected void onDestroy() {
        releaseCamera();
        processor.stop();
        super.onDestroy();
    }

    /**
     * Opens the front camera (or the first one if there is none at the front) for NV21 preview
     * frames. The preview itself starts once the surface exists.
     */
    private void startCamera() {
        int cameraCount = Camera.getNumberOfCameras();
        if (cameraCount == 0) {
            finishWithCanceled("errorMessage", getString(R.string.face_detection_no_camera));
            return;
        }

        int cameraId = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < cameraCount; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraId = i;
                break;
            }
        }
        Camera.getCameraInfo(cameraId, info);
        isFrontCamera = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;

        try {
            camera = Camera.open(cameraId);

            Camera.Parameters parameters = camera.getParameters();
            parameters.setPreviewFormat(ImageFormat.NV21);
            Camera.Size size = choosePreviewSize(parameters.getSupportedPreviewSizes());
            if (size != null) {
                parameters.setPreviewSize(size.width, size.height);
            }
            camera.setParameters(parameters);
            Camera.Size previewSize = camera.getParameters().getPreviewSize();
            previewWidth = previewSize.width;
            previewHeight = previewSize.height;

            // The frames keep the sensor's orientation; the displayed preview is turned (and, at
            // the front, mirrored) to match the screen.
            int displayDegrees = displayRotationDegrees();
            if (isFrontCamera) {
                frameRotation = (info.orientation + displayDegrees) % 360;
                camera.setDisplayOrientation((360 - frameRotation) % 360);
            } else {
                frameRotation = (info.orientation - displayDegrees + 360) % 360;
                camera.setDisplayOrientation(frameRotation);
            }

            camera.setPreviewCallback(this);
            if (isSurfaceReady) {
                startPreview(preview.getHolder());
            }
        } catch (RuntimeException e) {
            Environment.serproidLog("FaceDetectionActivity: camera failed: " + e);
            releaseCamera();
            finishWithCanceled("errorMessage", getString(R.string.face_detection_camera_error));
        }
    }

    private Camera.Size choosePreviewSize(List<Camera.Size> sizes) {
        Camera.Size best = null;
        if (sizes == null) {
            return null;
        }
        for (Camera.Size size : sizes) {
            if (best == null || Math.abs(size.width * size.height - PREFERRED_PREVIEW_AREA)
                    < Math.abs(best.width * best.height - PREFERRED_PREVIEW_AREA)) {
                best = size;
            }
        }
        return best;
    }

    private int displayRotationDegrees() {
        switch (getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    private void startPreview(SurfaceHolder holder) {
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            Environment.serproidLog("FaceDetectionActivity: preview failed: " + e);
            releaseCamera();
            finishWithCanceled("errorMessage", getString(R.string.face_detection_camera_error));
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        isSurfaceReady = true;
        startPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        isSurfaceReady = false;
        if (camera != null) {
            camera.stopPreview();
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (data != null && !isResultSet) {
            processor.processByteArray(data, previewWidth, previewHeight, frameRotation, isFrontCamera, graphicOverlay);
        }
    }

    @Override
    public void faceDetectionFinishedSuccessfully(String base64Image) {
        if (isResultSet) {
            return;
        }
        isResultSet = true;
        releaseCamera();
        Intent data = new Intent();
        data.putExtra("faceImageBase64", base64Image);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    public void faceDetectionFinishedWithError(String errorText) {
        finishWithCanceled("errorMessage", errorText);
    }

    /**
     * key is "errorMessage" or "alertMessage", as the caller reads them.
     */
    private void finishWithCanceled(String key, String message) {
        if (isResultSet) {
            return;
        }
        isResultSet = true;
        releaseCamera();
        Intent data = new Intent();
        data.putExtra(key, message);
        setResult(Activity.RESULT_CANCELED, data);
        finish();
    }
}
