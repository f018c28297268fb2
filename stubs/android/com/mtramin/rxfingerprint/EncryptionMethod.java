/*
 * Stand-in for EncryptionMethod of RxFingerprint, a library no package registry serves. This is
 * not the library: it has only the value the app uses, written from that call.
 */
package com.mtramin.rxfingerprint;

/**
 * How RxFingerprint.encrypt protects a value.
 */
public enum EncryptionMethod {
    /** RSA with PKCS#1 padding under a key pair named by the caller. */
    RSA
}
