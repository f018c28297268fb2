/*
 * Stand-in for FaceDetectorOptions of ML Kit face detection, a library no package registry
 * serves. This is not the library: it has only the members and constants the app uses, written
 * from those calls.
 */
package com.google.mlkit.vision.face;

/**
 * Settings of a FaceDetector. Of these, the stand-in detector honours the classification mode
 * (eye-open probabilities are computed only with CLASSIFICATION_MODE_ALL), the performance mode
 * (how finely the image is sampled) and the minimum face size.
 */
public class FaceDetectorOptions {

    public static final int LANDMARK_MODE_NONE = 1;

    public static final int CONTOUR_MODE_NONE = 1;

    public static final int CLASSIFICATION_MODE_ALL = 2;

    public static final int PERFORMANCE_MODE_FAST = 1;

    /** Builder default: no classification. */
    private static final int CLASSIFICATION_MODE_OFF = 1;

    private final int performanceMode;
    private final int landmarkMode;
    private final int contourMode;
    private final int classificationMode;
    private final float minFaceSize;

    private FaceDetectorOptions(Builder builder) {
        performanceMode = builder.performanceMode;
        landmarkMode = builder.landmarkMode;
        contourMode = builder.contourMode;
        classificationMode = builder.classificationMode;
        minFaceSize = builder.minFaceSize;
    }

    int getPerformanceMode() {
        return performanceMode;
    }

    int getClassificationMode() {
        return classificationMode;
    }

    /**
     * Smallest face reported, as its width over the image's width.
     */
    float getMinFaceSize() {
        return minFaceSize;
    }

    public static class Builder {

        private int performanceMode = PERFORMANCE_MODE_FAST;
        private int landmarkMode = LANDMARK_MODE_NONE;
        private int contourMode = CONTOUR_MODE_NONE;
        private int classificationMode = CLASSIFICATION_MODE_OFF;
        private float minFaceSize = 0.1f;

        public Builder setPerformanceMode(int performanceMode) {
            this.performanceMode = performanceMode;
            return this;
        }

        public Builder setLandmarkMode(int landmarkMode) {
            this.landmarkMode = landmarkMode;
            return this;
        }

        public Builder setContourMode(int contourMode) {
            this.contourMode = contourMode;
            return this;
        }

        public Builder setClassificationMode(int classificationMode) {
            this.classificationMode = classificationMode;
            return this;
        }

        public Builder setMinFaceSize(float minFaceSize) {
            this.minFaceSize = minFaceSize;
            return this;
        }

        public FaceDetectorOptions build() {
            return new FaceDetectorOptions(this);
        }
    }
}
