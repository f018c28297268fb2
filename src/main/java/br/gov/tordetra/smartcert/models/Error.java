/*
 * Gson shape of a server error, with "code" and "msg". The constants hold the code values that
 * callers compare with code.
 */
package br.gov.tordetra.smartcert.models;

import com.google.gson.annotations.SerializedName;

public class Error {
    public final static String FIELD_CODE = "code";
    public final static String FIELD_MSG = "msg";

    /**
     * Matched by string equality against code. The text must equal the server's value exactly,
     * including case.
     */
    public final static String CODE_FACIAL_BIOMETRIC_AUTH_ERROR = "FACIAL_BIOMETRIC_AUTH_ERROR";
    public final static String CODE_OTP_BLOCKED_LIMIT_AUTH_ERRORS = "OTP_BLOCKED_LIMIT_AUTH_ERRORS";
    public final static String CODE_OTP_INVALID = "OTP_INVALID";


    public final static String CODE_REQUESTER_FACIAL_BIOMETRIC_ABSENCE = "REQUESTER_FACIAL_BIOMETRIC_ABSENCE";

    public final static String CODE_SEM_AUTORIZACAO_FLUXO_INSTALACAO_OU_EXPIRADO = "SEM_AUTORIZACAO_FLUXO_INSTALACAO_OU_EXPIRADO";

    public final static String CODE_LIVENESS_F = "LIVENESS_F";
    public final static String CODE_LIVENESS_BQI = "LIVENESS_BQI";

    public final static String CODE_CERTIFICATE_REQUEST_STATUS_INSTALL_NOT_POSSIBLE = "CERTIFICATE_REQUEST_STATUS_INSTALL_NOT_POSSIBLE";


    @SerializedName(FIELD_CODE)
    public String code;
    @SerializedName(FIELD_MSG)
    public String message;

}
