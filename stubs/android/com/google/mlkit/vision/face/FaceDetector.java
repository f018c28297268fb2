/*
 * Stand-in for FaceDetector of ML Kit face detection, a library no package registry serves. This
 * is not the library and has no trained model: it has only the members the app calls, written
 * from those calls, and finds a "face" as a region of skin-toned pixels in the image's bitmap.
 */
package com.google.mlkit.vision.face;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Finds faces on a background thread. The image is sampled on a grid; a sample is skin-toned
 * when its YCbCr colour lies in 77 <= Cb <= 127, 133 <= Cr <= 173 with luma above 40. Each
 * 4-connected group of skin samples is a candidate, reported as a face when it is at least
 * minFaceSize of the image wide, 16 samples large, 0.8 to 2.2 times as tall as wide and fills at
 * least 40% of its box (an ellipse fills 79%). Faces come largest first; no candidate gives an
 * empty list.
 * <p>
 * The head turn comes from the symmetry of the region: the skin samples right of the box's
 * centre line minus those left of it, over their sum, times 90 degrees. Each eye's open
 * probability comes from its zone of the box (20% to 50% of the height; 10% to 45% and 55% to
 * 90% of the width): a closed eye shows dark lashes with no white of the eye, an open one dark
 * pupil beside white sclera. With fewer than 2% dark samples nothing speaks against an open eye
 * (1.0); otherwise it is 0.3 plus twice the white samples over the dark ones, at most 1.
 */
public class FaceDetector {

    private static final int MIN_REGION_SAMPLES = 16;
    private static final float MIN_ASPECT = 0.8f;
    private static final float MAX_ASPECT = 2.2f;
    private static final float MIN_FILL = 0.4f;

    private final FaceDetectorOptions options;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private volatile boolean closed = false;

    FaceDetector(FaceDetectorOptions options) {
        this.options = options;
    }

    /**
     * Only images made from a Bitmap can be read. The task fails for other images and after
     * close().
     */
    public Task<List<Face>> process(final InputImage image) {
        if (closed) {
            return Tasks.forException(new IllegalStateException("The face detector was closed"));
        }
        return Tasks.call(executor, new Callable<List<Face>>() {
            @Override
            public List<Face> call() {
                Bitmap bitmap = image.getBitmapInternal();
                if (bitmap == null) {
                    throw new IllegalArgumentException("The face detector stand-in reads only bitmap images");
                }
                return detect(upright(bitmap, image.getRotationDegrees()));
            }
        });
    }

    public void close() {
        closed = true;
        executor.shutdown();
    }

    /**
     * Turns the bitmap clockwise by rotationDegrees, as the image's rotation asks.
     */
    private static Bitmap upright(Bitmap bitmap, int rotationDegrees) {
        if (rotationDegrees % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotationDegrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
    }

    private List<Face> detect(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int gridSize = options.getPerformanceMode() == FaceDetectorOptions.PERFORMANCE_MODE_FAST ? 160 : 320;
        int step = Math.max(1, Math.max(width, height) / gridSize);
        int cols = (width + step - 1) / step;
        int rows = (height + step - 1) / step;

        boolean[] skin = new boolean[cols * rows];
        boolean[] white = new boolean[cols * rows];
        int[] luma = new int[cols * rows];
        int[] line = new int[width];
        for (int r = 0; r < rows; r++) {
            bitmap.getPixels(line, 0, width, 0, r * step, width, 1);
            for (int c = 0; c < cols; c++) {
                int pixel = line[c * step];
                int red = (pixel >> 16) & 0xff;
                int green = (pixel >> 8) & 0xff;
                int blue = pixel & 0xff;
                double y = 0.299 * red + 0.587 * green + 0.114 * blue;
                double cb = 128 - 0.168736 * red - 0.331264 * green + 0.5 * blue;
                double cr = 128 + 0.5 * red - 0.418688 * green - 0.081312 * blue;
                int i = r * cols + c;
                luma[i] = (int) y;
                skin[i] = y > 40 && cb >= 77 && cb <= 127 && cr >= 133 && cr <= 173;
                white[i] = y > 160 && Math.abs(cb - 128) < 20 && Math.abs(cr - 128) < 20;
            }
        }

        List<Region> regions = findRegions(skin, luma, cols, rows);
        List<Face> faces = new ArrayList<>();
        boolean classify = options.getClassificationMode() == FaceDetectorOptions.CLASSIFICATION_MODE_ALL;
        for (Region region : regions) {
            int boxCols = region.maxCol - region.minCol + 1;
            int boxRows = region.maxRow - region.minRow + 1;
            float aspect = (float) boxRows / boxCols;
            float fill = (float) region.size / (boxCols * boxRows);
            if (region.size < MIN_REGION_SAMPLES || (float) boxCols / cols < options.getMinFaceSize()
                    || aspect < MIN_ASPECT || aspect > MAX_ASPECT || fill < MIN_FILL) {
                continue;
            }
            Rect box = new Rect(region.minCol * step, region.minRow * step,
                    Math.min(width, (region.maxCol + 1) * step), Math.min(height, (region.maxRow + 1) * step));
            Float leftEye = null;
            Float rightEye = null;
            if (classify) {
                int skinLuma = region.lumaSum / region.size;
                // The person's left eye is on the image's right side.
                leftEye = eyeOpenProbability(region, 0.55f, 0.9f, cols, skin, white, luma, skinLuma);
                rightEye = eyeOpenProbability(region, 0.1f, 0.45f, cols, skin, white, luma, skinLuma);
            }
            faces.add(new Face(box, leftEye, rightEye, headEulerAngleY(region, cols, skin)));
        }
        return faces;
    }

    /**
     * The 4-connected groups of skin samples, largest first.
     */
    private static List<Region> findRegions(boolean[] skin, int[] luma, int cols, int rows) {
        int[] label = new int[skin.length];
        int[] stack = new int[skin.length];
        List<Region> regions = new ArrayList<>();
        for (int start = 0; start < skin.length; start++) {
            if (!skin[start] || label[start] != 0) {
                continue;
            }
            Region region = new Region();
            int labelValue = regions.size() + 1;
            int top = 0;
            stack[top++] = start;
            label[start] = labelValue;
            while (top > 0) {
                int i = stack[--top];
                int r = i / cols;
                int c = i % cols;
                region.add(r, c, luma[i]);
                if (c > 0 && skin[i - 1] && label[i - 1] == 0) {
                    label[i - 1] = labelValue;
                    stack[top++] = i - 1;
                }
                if (c < cols - 1 && skin[i + 1] && label[i + 1] == 0) {
                    label[i + 1] = labelValue;
                    stack[top++] = i + 1;
                }
                if (r > 0 && skin[i - cols] && label[i - cols] == 0) {
                    label[i - cols] = labelValue;
                    stack[top++] = i - cols;
                }
                if (r < rows - 1 && skin[i + cols] && label[i + cols] == 0) {
                    label[i + cols] = labelValue;
                    stack[top++] = i + cols;
                }
            }
            regions.add(region);
        }
        Collections.sort(regions, new Comparator<Region>() {
            @Override
            public int compare(Region a, Region b) {
                return b.size - a.size;
            }
        });
        return regions;
    }

    /**
     * Skin samples right of the box's centre line minus those left of it, over their sum, times
     * 90 degrees.
     */
    private static float headEulerAngleY(Region region, int cols, boolean[] skin) {
        // Twice the centre, so that the comparison stays in whole samples.
        int centre2 = region.minCol + region.maxCol;
        int left = 0;
        int right = 0;
        for (int r = region.minRow; r <= region.maxRow; r++) {
            for (int c = region.minCol; c <= region.maxCol; c++) {
                if (!skin[r * cols + c]) {
                    continue;
                }
                if (2 * c < centre2) {
                    left++;
                } else if (2 * c > centre2) {
                    right++;
                }
            }
        }
        if (left + right == 0) {
            return 0f;
        }
        return 90f * (right - left) / (right + left);
    }

    /**
     * The open probability of the eye whose zone spans fromX to toX of the box's width (and 20%
     * to 50% of its height). Dark means below 55% of the region's mean skin luma.
     */
    private static float eyeOpenProbability(Region region, float fromX, float toX, int cols, boolean[] skin,
                                            boolean[] white, int[] luma, int skinLuma) {
        int boxCols = region.maxCol - region.minCol + 1;
        int boxRows = region.maxRow - region.minRow + 1;
        int c0 = region.minCol + (int) (boxCols * fromX);
        int c1 = region.minCol + (int) Math.ceil(boxCols * toX);
        int r0 = region.minRow + (int) (boxRows * 0.2f);
        int r1 = region.minRow + (int) Math.ceil(boxRows * 0.5f);
        int total = 0;
        int dark = 0;
        int sclera = 0;
        for (int r = r0; r < r1 && r <= region.maxRow; r++) {
            for (int c = c0; c < c1 && c <= region.maxCol; c++) {
                int i = r * cols + c;
                total++;
                if (skin[i]) {
                    continue;
                }
                if (white[i]) {
                    sclera++;
                } else if (luma[i] < skinLuma * 0.55f) {
                    dark++;
                }
            }
        }
        if (total == 0 || dark < total * 0.02f) {
            return 1f;
        }
        return Math.min(1f, 0.3f + 2f * sclera / dark);
    }

    /**
     * One group of skin samples: its box (in samples), size and summed luma.
     */
    private static class Region {
        int size;
        int minRow = Integer.MAX_VALUE;
        int maxRow = -1;
        int minCol = Integer.MAX_VALUE;
        int maxCol = -1;
        int lumaSum;

        void add(int r, int c, int luma) {
            size++;
            lumaSum += luma;
            minRow = Math.min(minRow, r);
            maxRow = Math.max(maxRow, r);
            minCol = Math.min(minCol, c);
            maxCol = Math.max(maxCol, c);
        }
    }
}
