/*
 * Signing payload like SignData, but with an access token in place of the PIN. It shares the hash,
 * certificadoId and assinatura keys.
 */
package br.gov.tordetra.smartcert.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SignDataTokenCertificate implements Serializable {
    @SerializedName("assinatura")
    public String signed;

    @SerializedName("hash")
    public String hash;

    @SerializedName("certificadoId")
    public Long certificate;

    @SerializedName("accessToken")
    public String accessToken;
}
