/*
 * Gson bodies for changing the recovery e-mail. The base class carries "email", and Gson also
 * writes inherited fields, so each subclass sends the e-mail plus either "accessToken" or "pin".
 */
package br.gov.tordetra.smartcert.models;

import com.google.gson.annotations.SerializedName;

public class EditEmailDTO {

    @SerializedName("email")
    public String email;

    /**
     * Response body, which carries only the returned "id".
     */
    public static class EditEmailResponseDTO {
        @SerializedName("id")
        public String id;
    }

    public static class EditEmailAccessTokenDTO extends EditEmailDTO {

        @SerializedName("accessToken")
        public String accessToken;

    }

    public static class EditEmailPinDTO extends EditEmailDTO {

        @SerializedName("pin")
        public String pin;

    }
}
