/*
 * Stand-in for RxFingerprint, a library no package registry serves. This is not the library: it
 * has only the member the app calls (encrypt), written from that call. It stands for fingerprint
 * hardware that always recognises the finger: each call emits one AUTHENTICATED result holding
 * the value encrypted with RSA, then completes.
 */
package com.mtramin.rxfingerprint;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import com.mtramin.rxfingerprint.data.FingerprintEncryptionResult;
import com.mtramin.rxfingerprint.data.FingerprintResult;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.crypto.Cipher;

import io.reactivex.Observable;

public class RxFingerprint {

    private static final String TAG = "RxFingerprint";

    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";

    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    /**
     * Key pairs made when no keystore can be had, by key name. They live as long as the process.
     */
    private static final Map<String, KeyPair> MEMORY_KEYS = new HashMap<>();

    private RxFingerprint() {
    }

    /**
     * Encrypts toEncrypt (as UTF-8) with the public key of the RSA key pair keyName, creating the
     * pair on first use. The ciphertext is emitted Base64-encoded (no line breaks) in an
     * AUTHENTICATED result. Any failure, such as a null value or one longer than an RSA block
     * takes, is reported through onError.
     */
    public static Observable<FingerprintEncryptionResult> encrypt(final EncryptionMethod method, final Context context,
                                                                  final String keyName, final String toEncrypt) {
        return Observable.fromCallable(new Callable<FingerprintEncryptionResult>() {
            @Override
            public FingerprintEncryptionResult call() throws Exception {
                if (method != EncryptionMethod.RSA) {
                    throw new IllegalArgumentException("Unsupported encryption method: " + method);
                }
                Cipher cipher = Cipher.getInstance(TRANSFORMATION);
                cipher.init(Cipher.ENCRYPT_MODE, publicKey(keyName));
                byte[] encrypted = cipher.doFinal(toEncrypt.getBytes(StandardCharsets.UTF_8));
                return new FingerprintEncryptionResult(FingerprintResult.AUTHENTICATED, null,
                        Base64.encodeToString(encrypted, Base64.NO_WRAP));
            }
        });
    }

    /**
     * The public key of keyName in the AndroidKeyStore, made there with encrypt/decrypt purpose
     * if missing. Without a usable keystore, an in-memory key pair is used instead.
     */
    private static PublicKey publicKey(String keyName) throws Exception {
        try {
            KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
            keyStore.load(null);
            Certificate certificate = keyStore.getCertificate(keyName);
            if (certificate == null) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, ANDROID_KEY_STORE);
                generator.initialize(new KeyGenParameterSpec.Builder(keyName,
                            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_ECB)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                        .build());
                return generator.generateKeyPair().getPublic();
            }
            return certificate.getPublicKey();
        } catch (Exception e) {
            Log.w(TAG, "No usable AndroidKeyStore, using an in-memory key pair: " + e);
        }

        synchronized (MEMORY_KEYS) {
            KeyPair keyPair = MEMORY_KEYS.get(keyName);
            if (keyPair == null) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                keyPair = generator.generateKeyPair();
                MEMORY_KEYS.put(keyName, keyPair);
            }
            return keyPair.getPublic();
        }
    }
}
