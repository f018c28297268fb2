/*
 * Gson holder for the jwt field of an OTP validation reply, read through getToken.
 */
package br.gov.tordetra.smartcert.models;

import com.google.gson.annotations.SerializedName;

public class ValidateOtpResponseDTO {

    @SerializedName("jwt")
    private String token;

    public ValidateOtpResponseDTO(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
