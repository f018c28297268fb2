/*
 * Holds the JWT read from the key jwt and exposes it through getToken.
 */
package br.gov.tordetra.smartcert.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SendAuthOtpResponseDTO implements Serializable {
    @SerializedName("jwt")
    private String token;


    public SendAuthOtpResponseDTO(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
