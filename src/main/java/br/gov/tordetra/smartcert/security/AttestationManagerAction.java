/*
 * Selects the follow-up AttestationManager runs once an Attester finishes.
 */
package br.gov.tordetra.smartcert.security;

public enum AttestationManagerAction {
    PERFORM_SECURE_WSTASK,
    REFRESH_ATTESTATION_TOKEN,
    UPDATE_LEGACY;
}
