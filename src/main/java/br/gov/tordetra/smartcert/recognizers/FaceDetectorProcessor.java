/*
 * Runs ML Kit face detection on camera frames through VisionProcessorBase and guides the user
 * toward a usable face image. detectInImage passes each frame to the detector. Results reach
 * processFaces, which checks at most one result per 700 ms time slot. Each face is tested for open
 * eyes, head yaw, size and position, and the matching instruction is written to the
 * GraphicOverlay. After six valid checks in a row it sets detectionFinished and hands
 * getLatestImage() to the callback. A detector failure is reported through the callback's error
 * method instead.
 */
package br.gov.tordetra.smartcert.recognizers;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.SmartCert;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;

import java.lang.ref.WeakReference;
import java.util.List;

/** Processor for face detection. */
public class FaceDetectorProcessor extends VisionProcessorBase<List<Face>> {

    private static final String TAG = "FaceDetectorProcessor";

    private final FaceDetector detector;

    /**
     * Counts consecutive checks that passed validateFace; any failing face resets it to 0, but an
     * empty face list leaves it unchanged.
     */
    private int elapsedValidFaceFrames = 0;

    /**
     * Index of the last 700 ms slot in which a result was checked, as computed by isTheTime.
     */
    private long lastTimeSlot = 0;

    private class ValidateFaceResult {
        public String instructionText;
        public boolean isFaceOk;

        ValidateFaceResult(boolean isFaceOk, String instructionText) {
            this.instructionText = instructionText;
            this.isFaceOk = isFaceOk;
        }

    }

    /**
     * Held weakly so the processor does not keep the callback alive; once it has been collected,
     * results are simply not delivered.
     */
    private WeakReference<FaceDetectorProcessorCallback> callbackWeakReference;

    public interface FaceDetectorProcessorCallback {
        void faceDetectionFinishedSuccessfully(String base64Image);

        void faceDetectionFinishedWithError(String errorText);
    }

    public FaceDetectorProcessor(Context context, FaceDetectorProcessorCallback callback) {
        super(context);

        FaceDetectorOptions faceDetectorOptions = getFaceDetectorOptions(context);

        callbackWeakReference = new WeakReference<>(callback);
        detector = FaceDetection.getClient(faceDetectorOptions);
        // Starts unfinished; processFaces sets it to true once a face has passed enough checks in
        // a row.
        detectionFinished = false;
    }

    /**
     * Classification must be ALL because validateFace reads the eye-open probabilities, while
     * landmarks and contours are not used and stay off. Faces smaller than 0.1 relative to the
     * image are ignored.
     */
    private FaceDetectorOptions getFaceDetectorOptions(Context context) {
        return new FaceDetectorOptions.Builder()
                .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_NONE)
                .setContourMode(FaceDetectorOptions.CONTOUR_MODE_NONE).setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
                .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST).setMinFaceSize(0.1f).build();
    }

    @Override
    public void stop() {
        super.stop();
        // The base class stops first, then the detector is closed to release its resources, so
        // this processor can't be restarted afterwards.
        detector.close();
    }

    @Override
    protected Task<List<Face>> detectInImage(InputImage image) {
        return detector.process(image);
    }

    @Override
    protected void onSuccess(List<Face> faces, GraphicOverlay graphicOverlay) {
        processFaces(faces, graphicOverlay);
    }

    /**
     * Integer division by 700 gives a slot number: times 1400 and 2099 ms both give slot 2, so the
     * second call returns false, while 2100 gives slot 3 and returns true.
     */
    private boolean isTheTime() {
        long now = System.currentTimeMillis() / 700;

        if (lastTimeSlot == now) {
            return false;
        }
        lastTimeSlot = now;
        return true;
    }

    private void processFaces(List<Face> faces, GraphicOverlay graphicOverlay) {

        // Results arriving within an already used slot are dropped, so the counter advances at
        // most once per 700 ms.
        if (!isTheTime()) {
            return;
        }

        if (faces.isEmpty()) {

            ValidateFaceResult result = new ValidateFaceResult(false, SmartCert.getSerproIDContext().getString(R.string.facial_detector_face_not_found));
            graphicOverlay.setInstruction(result.instructionText, result.isFaceOk);
            return;
        }

        // Every detected face is checked in turn, so with several faces each one changes the
        // counter and the overlay, and the last face's instruction is the one left showing.
        for (Face face : faces) {
            ValidateFaceResult result = validateFace(face, graphicOverlay);

            if (!result.isFaceOk) {
                elapsedValidFaceFrames = 0;
                graphicOverlay.setInstruction(result.instructionText, result.isFaceOk);
                continue;
            }

            elapsedValidFaceFrames++;

            // hold the face OK for a while... so the user has enought time to hold the
            // camera still (increase this amount if needed)
            if (elapsedValidFaceFrames < 6) {
                result = new ValidateFaceResult(true,
                        SmartCert.getSerproIDContext().getString(R.string.facial_detector_hold_this_position));
                graphicOverlay.setInstruction(result.instructionText, result.isFaceOk);
                continue;
            }

            result = new ValidateFaceResult(true,
                    SmartCert.getSerproIDContext().getString(R.string.facial_detector_successfully));
            graphicOverlay.setInstruction(result.instructionText, result.isFaceOk);
            detectionFinished = true;

            if (callbackWeakReference != null) {
                FaceDetectorProcessorCallback callback = callbackWeakReference.get();

                if (callback != null) {
                    // Passes the base class's latest image to the caller; this runs on every later
                    // check that still passes, because the counter is not reset here.
                    callback.faceDetectionFinishedSuccessfully(getLatestImage());
                }

            }

        }

    }

    /**
     * Checks run in a fixed order (eyes, yaw, size, vertical and then horizontal position), and
     * the first failure returns its instruction, which decides the message the user sees.
     */
    private ValidateFaceResult validateFace(Face face, GraphicOverlay graphicOverlay) {

        Double minimumLeftEyeOpenProbability = 0.5;
        Double minimumRightEyeOpenProbability = 0.5;
        // EyeOpen -> fechado = 0.0
        // aberto = 1.0

        Double maximumYAngle = 5.0;
        Double minimumYAngle = -5.0;

        Double faceDimensionMinimumLimit = 0.25;

        Double faceDimensionMaximumLimit = 0.8;

        // The overlay view's bounds as laid out in its parent; face positions below are mapped
        // into overlay coordinates so they can be compared with it.
        Rect frame = new Rect(graphicOverlay.getLeft(), graphicOverlay.getTop(), graphicOverlay.getRight(),
                graphicOverlay.getBottom());

        Rect bounds = face.getBoundingBox();

        // translateX and translateY map the box centre from image to overlay coordinates, while
        // scale converts the box's lengths.
        float cX = graphicOverlay.translateX(face.getBoundingBox().centerX());
        float cY = graphicOverlay.translateY(face.getBoundingBox().centerY());

        Double facePositionTop = (double) (cY - graphicOverlay.scale(bounds.height() / 2f));
        Double facePositionBottom = (double) (cY + graphicOverlay.scale(bounds.height() / 2f));
        Double facePositionLeft = (double) (cX - graphicOverlay.scale(bounds.width() / 2f));
        Double facePositionRight = (double) (cX + graphicOverlay.scale(bounds.width() / 2f));
        Double faceWidth = (double) graphicOverlay.scale(bounds.width());
        Double faceHeight = (double) graphicOverlay.scale(bounds.height());

        Log.v(TAG, "##########");
        Log.v(TAG, "faceDimension = " + faceWidth + "w, " + faceHeight + "h");
        Log.v(TAG, "facePosition = " + facePositionTop + "t, " + facePositionBottom + "b " + facePositionLeft +
                "l " + facePositionRight + "r");
        Log.v(TAG, "frameDimension = " + frame.width() + "w, " + frame.height() + "h");
        Log.v(TAG, "imageDimension = " + graphicOverlay.getImageWidth() + "w, " + graphicOverlay.getImageHeight() + "h");

        Double leftEyeOpenProbability = (double) face.getLeftEyeOpenProbability();
        Double rightEyeOpenProbability = (double) face.getRightEyeOpenProbability();

        // Either eye below 0.5 (0.0 closed, 1.0 open) fails the check.
        if ((leftEyeOpenProbability < minimumLeftEyeOpenProbability) ||
                (rightEyeOpenProbability < minimumRightEyeOpenProbability)) {

            return new ValidateFaceResult(false, SmartCert.getSerproIDContext().getString(R.string.facial_detector_eyes_closed));
        }

        Double eulerY = (double) face.getHeadEulerAngleY();
        // Head yaw must lie within -5 to 5 degrees; for example 6.2 fails with the wrong-angle
        // message.
        if ((eulerY > maximumYAngle) || (eulerY < minimumYAngle)) {

            return new ValidateFaceResult(false,
                    SmartCert.getSerproIDContext().getString(R.string.facial_detector_wrong_euler_angle_y));
        }

        // The face is measured along the frame's shorter side. For a 1080x1920 frame, a face 540
        // wide gives 0.5 and passes, 200 gives about 0.19 and is too far, and 900 gives about 0.83
        // and is too close.
        Double faceDimension = (frame.width() <= frame.height()) ? faceWidth : faceHeight;

        Double screenDimension = (frame.width() <= frame.height()) ? (double) frame.width()
                : (double) frame.height();

        Double ratioFaceWH = faceDimension / screenDimension;

        if (ratioFaceWH < faceDimensionMinimumLimit) {

            return new ValidateFaceResult(false,
                    SmartCert.getSerproIDContext().getString(R.string.facial_detector_face_too_far));

        }

        if (ratioFaceWH > faceDimensionMaximumLimit) {

            return new ValidateFaceResult(false,
                    SmartCert.getSerproIDContext().getString(R.string.facial_detector_face_too_close));

        }

        // The scaled face box must lie entirely inside the frame vertically; only after that is
        // the horizontal fit checked.
        if ((facePositionTop < frame.top) || (facePositionBottom > frame.bottom)) {

            return new ValidateFaceResult(false,
                    SmartCert.getSerproIDContext().getString(R.string.facial_detector_face_not_aligned_v));

        }

        if ((facePositionLeft < frame.left) || (facePositionRight > frame.right)) {

            return new ValidateFaceResult(false,
                    SmartCert.getSerproIDContext().getString(R.string.facial_detector_face_not_aligned_h));
        }

        // No instruction on success, because processFaces supplies its own hold or success text.
        return new ValidateFaceResult(true, null);

    }

    @Override
    protected void onFailure(Exception e) {
        // Only a generic localized error text is reported; the exception itself is not passed to
        // the callback.
        if (callbackWeakReference != null) {
            FaceDetectorProcessorCallback callback = callbackWeakReference.get();

            if (callback != null) {
                callback.faceDetectionFinishedWithError(
                        SmartCert.getSerproIDContext().getString(R.string.facial_detector_detection_error));
            }

        }
    }

}
