/*
 * Stand-in for FingerprintEncryptionResult of RxFingerprint, a library no package registry
 * serves. This is not the library: it has only the members the app calls, written from those
 * calls.
 */
package com.mtramin.rxfingerprint.data;

/**
 * One event of RxFingerprint.encrypt: the reading's outcome, a message for HELP, and the
 * encrypted value for AUTHENTICATED (null otherwise).
 */
public class FingerprintEncryptionResult {

    private final FingerprintResult result;
    private final String message;
    private final String encrypted;

    public FingerprintEncryptionResult(FingerprintResult result, String message, String encrypted) {
        this.result = result;
        this.message = message;
        this.encrypted = encrypted;
    }

    public FingerprintResult getResult() {
        return result;
    }

    public String getMessage() {
        return message;
    }

    public String getEncrypted() {
        return encrypted;
    }
}
