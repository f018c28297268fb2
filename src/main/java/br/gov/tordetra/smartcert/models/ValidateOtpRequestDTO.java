/*
 * Request body for OTP validation: Gson writes the token as credencial, the OTP as otp and the
 * reference number as numeroReferencia. The values are set once in the constructor and are only
 * read back through the getters.
 */
package br.gov.tordetra.smartcert.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ValidateOtpRequestDTO implements Serializable {

    @SerializedName("credencial")
    private String token;

    @SerializedName("otp")
    private String otp;

    @SerializedName("numeroReferencia")
    private Long referenceNumber;

    public ValidateOtpRequestDTO(String token, String otp, Long referenceNumber) {
        this.token = token;
        this.otp = otp;
        this.referenceNumber = referenceNumber;
    }

    public String getToken() {
        return token;
    }

    public String getOtp() {
        return otp;
    }

    public Long getReferenceNumber() {
        return referenceNumber;
    }
}
