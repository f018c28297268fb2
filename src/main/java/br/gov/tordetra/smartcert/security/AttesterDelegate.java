/*
 * Callback an Attester uses to return its outcome; the token is null on failure.
 */
package br.gov.tordetra.smartcert.security;

public interface AttesterDelegate {

    void attesterDidPeformAttestation(Boolean success, AttestationManagerAction action, String attestationToken, String callbackViewName);
}
