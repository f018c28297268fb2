package br.gov.tordetra.smartcert.recognizers;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Base64;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.vision.common.InputImage;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs a detector over camera preview frames, one frame at a time. Frames that arrive while one
 * is being processed, after detectionFinished was set or after stop() are dropped. Each frame is
 * turned upright into a Bitmap on a background thread; onSuccess and onFailure are called on the
 * main thread.
 *
 * @param <T> what the detector reports for one frame
 */
public abstract class VisionProcessorBase<T> {

    private static final int JPEG_QUALITY = 90;

    /**
     * Set by the subclass once a frame satisfied its rules. No frame is processed afterwards.
     */
    protected boolean detectionFinished = false;

    private final Handler mainHandler;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Read and written on the main thread only.
     */
    private boolean isProcessing = false;

    private volatile boolean isShutdown = false;

    /**
     * The frame of the last successful detection, the one onSuccess was given results for.
     */
    private Bitmap latestImage;

    public VisionProcessorBase(Context context) {
        mainHandler = new Handler(context.getMainLooper());
        // InputImage needs ML Kit's context, which its init provider makes at start-up; this
        // makes it where that provider did not run (the call does nothing otherwise).
        MlKitContext.initializeIfNeeded(context.getApplicationContext());
    }

    /**
     * Takes one preview frame in NV21 (the camera's default preview format) of width x height,
     * which must be turned by rotationDegrees (0, 90, 180 or 270, clockwise) to stand upright.
     * isFlipped tells the overlay that the preview shows the image mirrored (front camera).
     * Must be called on the main thread, as the camera's preview callback is.
     */
    public void processByteArray(byte[] nv21, final int width, final int height, final int rotationDegrees,
                                 final boolean isFlipped, final GraphicOverlay graphicOverlay) {
        if (isShutdown || detectionFinished || isProcessing) {
            return;
        }
        isProcessing = true;
        // The camera may reuse its buffer for the next frame.
        final byte[] frame = nv21.clone();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Bitmap bitmap = toUprightBitmap(frame, width, height, rotationDegrees);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            detect(bitmap, isFlipped, graphicOverlay);
                        }
                    });
                } catch (final RuntimeException e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            isProcessing = false;
                            if (!isShutdown) {
                                onFailure(e);
                            }
                        }
                    });
                }
            }
        });
    }

    private void detect(final Bitmap bitmap, final boolean isFlipped, final GraphicOverlay graphicOverlay) {
        if (isShutdown) {
            isProcessing = false;
            return;
        }
        detectInImage(InputImage.fromBitmap(bitmap, 0))
                .addOnSuccessListener(new OnSuccessListener<T>() {
                    @Override
                    public void onSuccess(T results) {
                        isProcessing = false;
                        if (isShutdown || detectionFinished) {
                            return;
                        }
                        latestImage = bitmap;
                        graphicOverlay.setImageSourceInfo(bitmap.getWidth(), bitmap.getHeight(), isFlipped);
                        VisionProcessorBase.this.onSuccess(results, graphicOverlay);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        isProcessing = false;
                        if (!isShutdown) {
                            VisionProcessorBase.this.onFailure(e);
                        }
                    }
                });
    }

    /**
     * Frames still queued or under detection are dropped.
     */
    public void stop() {
        isShutdown = true;
        executor.shutdown();
    }

    /**
     * The frame of the last successful detection as a Base64 JPEG (no line breaks), or null
     * before the first one.
     */
    public String getLatestImage() {
        Bitmap image = latestImage;
        if (image == null) {
            return null;
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, jpeg);
        return Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP);
    }

    protected abstract Task<T> detectInImage(InputImage image);

    protected abstract void onSuccess(T results, GraphicOverlay graphicOverlay);

    protected abstract void onFailure(Exception e);

    /**
     * Converts NV21 (a width x height luma plane followed by interleaved V/U samples, one pair per
     * 2x2 block) to ARGB with the BT.601 equations, turning it clockwise by rotationDegrees.
     */
    private static Bitmap toUprightBitmap(byte[] nv21, int width, int height, int rotationDegrees) {
        if (width <= 0 || height <= 0 || nv21.length < width * height * 3 / 2) {
            throw new IllegalArgumentException("Frame of " + nv21.length + " bytes is not NV21 of " + width + "x" + height);
        }
        boolean swap = rotationDegrees == 90 || rotationDegrees == 270;
        int outWidth = swap ? height : width;
        int outHeight = swap ? width : height;
        int[] pixels = new int[width * height];
        int frameSize = width * height;

        for (int y = 0; y < height; y++) {
            int uvRow = frameSize + (y >> 1) * width;
            for (int x = 0; x < width; x++) {
                int luma = (nv21[y * width + x] & 0xff) << 10;
                int uvIndex = uvRow + (x & ~1);
                int v = (nv21[uvIndex] & 0xff) - 128;
                int u = (nv21[uvIndex + 1] & 0xff) - 128;
                // Coefficients scaled by 1024: 1.402, 0.344, 0.714 and 1.772.
                int r = clamp((luma + 1436 * v) >> 10);
                int g = clamp((luma - 352 * u - 731 * v) >> 10);
                int b = clamp((luma + 1815 * u) >> 10);

                int outX;
                int outY;
                switch (rotationDegrees) {
                    case 90:
                        outX = height - 1 - y;
                        outY = x;
                        break;
                    case 180:
                        outX = width - 1 - x;
                        outY = height - 1 - y;
                        break;
                    case 270:
                        outX = y;
                        outY = width - 1 - x;
                        break;
                    default:
                        outX = x;
                        outY = y;
                }
                pixels[outY * outWidth + outX] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(pixels, outWidth, outHeight, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }
}
