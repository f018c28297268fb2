/*
 * Authentication or signing request that Gson parses from JSON and that is also stored locally as
 * a Sugar ORM record. Its nested classes model the reply payloads: an answer with an authorisation
 * flag, certificate id and OTP, a variant without the flag, and subclasses of each that add an
 * access token or a certificate PIN.
 */
package br.gov.tordetra.smartcert.models;

import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;

public class Authentication extends SugarRecord {

    /**
     * Has no SerializedName, so Gson uses the key "type"; compare it against TYPE_AUTH_APP or
     * TYPE_SIGN_APP.
     */
    public String type;
    @SerializedName("titulo")
    public String title;
    @SerializedName("descricao")
    public String description;
    @SerializedName("idCertificado")
    public Long certificateId;
    @SerializedName("idMaquina")
    public Long computerId;
    @SerializedName("signature")
    public String signature;
    /**
     * Read from and written to the JSON key "hash", whatever the field name suggests.
     */
    @SerializedName("hash")
    public String pin;

    /**
     * Gson skips transient fields, so these never appear in the parsed request or in its JSON
     * output.
     */
    public transient boolean authorized;
    public transient AnswerThirdPart answerThirdPart;
    public transient Answer answer;
    public transient OTP otp;

    public static final String TYPE_AUTH_APP = "autenticacao_aplicativo";
    public static final String TYPE_SIGN_APP = "assinatura_aplicativo";

    public static class Answer {
        @SerializedName("autoriza")
        public boolean authorized;
        @SerializedName("certificado_id")
        public Long certificateId;
        @SerializedName("otp")
        public String otp;
    }

    public static class AnswerThirdPart {
        @SerializedName("certificado_id")
        public Long certificateId;
        @SerializedName("otp")
        public String otp;
    }

    public static class AnswerAccessToken extends Answer {
        @SerializedName("accessToken")
        public String accessToken;
    }

    public static class AnswerThirdPartAccessToken extends AnswerThirdPart {
        @SerializedName("accessToken")
        public String accessToken;
    }

    public static class AnswerPin extends Answer {
        @SerializedName("certificado_pin")
        public String certificatePin;
    }

    public static class AnswerThirdPartPin extends AnswerThirdPart {
        @SerializedName("certificado_pin")
        public String certificatePin;
    }

    public static class OTP {
        @SerializedName("otp")
        public String otp;
    }

}
