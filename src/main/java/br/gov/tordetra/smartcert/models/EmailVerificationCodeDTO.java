package br.gov.tordetra.smartcert.models;

import com.google.gson.annotations.SerializedName;

/**
 * Gson data object that carries an e-mail, a request id, a verification code and its
 * "hmacCodigoVerificacao" value.
 */
public class EmailVerificationCodeDTO {

    @SerializedName("email")
    public String email;
    @SerializedName("idSolicitacao")
    public String idSolicitacao;
    @SerializedName("codigoVerificacao")
    public String codigoVerificacao;
    @SerializedName("hmacCodigoVerificacao")
    public String hmacCodigoVerificacao;

}
