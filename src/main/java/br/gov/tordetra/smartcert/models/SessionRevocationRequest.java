/*
 * Mutable fields that identify a session by id and secret, with a flag that defaults to false.
 */
package br.gov.tordetra.smartcert.models;

public class SessionRevocationRequest {
    public boolean isAccessToken = false;
    public Long sessionId;
    public String secret;
}
