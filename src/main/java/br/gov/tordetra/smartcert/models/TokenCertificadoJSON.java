/*
 * Public mutable counterpart of PinChallengeDTO that uses the same pin, desafio and instalacao
 * keys.
 */
package br.gov.tordetra.smartcert.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TokenCertificadoJSON implements Serializable {
    @SerializedName("pin")
    public String pin;

    @SerializedName("desafio")
    public String challenge;

    @SerializedName("instalacao")
    public String installation;
}
