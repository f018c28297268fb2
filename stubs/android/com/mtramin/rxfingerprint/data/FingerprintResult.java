/*
 * Stand-in for FingerprintResult of RxFingerprint, a library no package registry serves. This is
 * not the library: it has only the values the app switches on, written from that code.
 */
package com.mtramin.rxfingerprint.data;

/**
 * Outcome of one fingerprint reading.
 */
public enum FingerprintResult {
    /** A finger was read but not recognised. */
    FAILED,
    /** The reader asks the user for something (the message says what). */
    HELP,
    /** The finger was recognised and the operation was done. */
    AUTHENTICATED
}
