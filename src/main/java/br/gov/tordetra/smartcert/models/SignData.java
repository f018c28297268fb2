/*
 * Public mutable fields for signing: PIN, hash, certificate id and resulting signature, under
 * Portuguese JSON keys.
 */
package br.gov.tordetra.smartcert.models;

import com.google.gson.annotations.SerializedName;

public class SignData {
    @SerializedName("certificadoPIN")
    public String pin;
    @SerializedName("hash")
    public String hash;
    @SerializedName("certificadoId")
    public Long certificate;
    @SerializedName("assinatura")
    public String signed;
}
