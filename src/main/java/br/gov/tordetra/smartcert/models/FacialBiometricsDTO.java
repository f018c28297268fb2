package br.gov.tordetra.smartcert.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson body that carries a credential, a biometric hash and the facial data. All three are set
 * only through the constructor and have no setters.
 */
public class FacialBiometricsDTO implements Serializable {
    @SerializedName("credencial")
    private String token;
    @SerializedName("hashBiometria")
    private String hash;
    @SerializedName("biometriaFacial")
    private String facialData;

    /**
     * The order is token, hash, then facial data. All three are Strings, so the compiler cannot
     * catch swapped arguments.
     */
    public FacialBiometricsDTO(String token, String hash, String facialData) {
        this.token = token;
        this.hash = hash;
        this.facialData = facialData;
    }

    public String getToken() {
        return this.token;
    }

    public String getFacialData() {
        return facialData;
    }

    public String getHash() {
        return hash;
    }
}
