package br.gov.tordetra.smartcert.host;

import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

/**
 * Stand-in for Google's attestation service. attest signs (RS256) a SafetyNet-style JWS over a
 * nonce, as Play services does on an intact phone (ShadowSafetyNetClient answers with it); verify
 * checks one with the same key, as the app's server checks Google's signature (ApiServer). Payload:
 * nonce (Base64 of the nonce bytes), timestampMs, apkPackageName, ctsProfileMatch, basicIntegrity,
 * evaluationType.
 */
public final class Attestations {

    private static final KeyPair KEY = newKey();

    private Attestations() {
    }

    /** The JWS Play services would answer for the nonce, signed for the given app. */
    public static String attest(byte[] nonce, String packageName) {
        JwtClaims claims = new JwtClaims();
        claims.setStringClaim("nonce", Base64.getEncoder().encodeToString(nonce));
        claims.setClaim("timestampMs", System.currentTimeMillis());
        claims.setStringClaim("apkPackageName", packageName);
        claims.setClaim("ctsProfileMatch", true);
        claims.setClaim("basicIntegrity", true);
        claims.setStringClaim("evaluationType", "BASIC");
        JsonWebSignature jws = new JsonWebSignature();
        jws.setPayload(claims.toJson());
        jws.setKey(KEY.getPrivate());
        jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);
        try {
            return jws.getCompactSerialization();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The claims of a JWS this service signed, or null for anything else (an error text, a forged token). */
    public static JwtClaims verify(String jws) {
        try {
            return new JwtConsumerBuilder().setVerificationKey(KEY.getPublic()).build().processToClaims(jws);
        } catch (Exception e) {
            return null;
        }
    }

    private static KeyPair newKey() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
