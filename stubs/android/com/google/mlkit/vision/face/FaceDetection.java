/*
 * Stand-in for FaceDetection of ML Kit face detection, a library no package registry serves.
 * This is not the library: it has only the member the app calls, written from that call.
 */
package com.google.mlkit.vision.face;

/**
 * Entry point that makes face detectors.
 */
public class FaceDetection {

    private FaceDetection() {
    }

    public static FaceDetector getClient(FaceDetectorOptions options) {
        return new FaceDetector(options);
    }
}
