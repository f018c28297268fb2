/*
 * Mutable fields that identify a certificate and a device by id, plus a secret and a flag
 * defaulting to false.
 */
package br.gov.tordetra.smartcert.models;

public class Unlink {
    public boolean isAccessToken = false;
    public Long certificate;
    public Long device;
    public String secret;
}
