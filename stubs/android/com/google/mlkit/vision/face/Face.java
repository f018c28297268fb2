/*
 * Stand-in for Face of ML Kit face detection, a library no package registry serves. This is not
 * the library: it has only the members the app calls, written from those calls.
 */
package com.google.mlkit.vision.face;

import android.graphics.Rect;

/**
 * One face found by FaceDetector, in the coordinates of the upright image.
 */
public class Face {

    private final Rect boundingBox;
    private final Float leftEyeOpenProbability;
    private final Float rightEyeOpenProbability;
    private final float headEulerAngleY;

    Face(Rect boundingBox, Float leftEyeOpenProbability, Float rightEyeOpenProbability, float headEulerAngleY) {
        this.boundingBox = boundingBox;
        this.leftEyeOpenProbability = leftEyeOpenProbability;
        this.rightEyeOpenProbability = rightEyeOpenProbability;
        this.headEulerAngleY = headEulerAngleY;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }

    /**
     * From 0 (closed) to 1 (open) for the person's left eye, seen on the image's right side; null
     * unless the detector was built with CLASSIFICATION_MODE_ALL.
     */
    public Float getLeftEyeOpenProbability() {
        return leftEyeOpenProbability;
    }

    /**
     * As getLeftEyeOpenProbability, for the person's right eye (the image's left side).
     */
    public Float getRightEyeOpenProbability() {
        return rightEyeOpenProbability;
    }

    /**
     * Head turn in degrees, from -90 to 90: 0 facing the camera, positive when more of the face
     * lies on the image's right side of its box.
     */
    public float getHeadEulerAngleY() {
        return headEulerAngleY;
    }
}
