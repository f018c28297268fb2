/*
 * Carries the outcome of a background web-service call: a success flag, the parsed body, the HTTP
 * status and headers, any thrown exception, and a server Error parsed from a JSON body. Tasks fill
 * it in doInBackground, and callers read it afterwards. getErrorMessage turns the Error into
 * display text by matching its code against the Message enum, falling back to the server message
 * or a generic string.
 */
package br.gov.tordetra.smartcert.ui.asynctasks;

import android.content.Context;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.models.Error;

import okhttp3.Headers;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskResult<T> {

    private boolean successful;
    private Exception exception;
    private Error error;
    private T result;
    private int statusCode;
    private Headers headers;

    /**
     * The defaults assume success with status 200, so a task that never sets them reports success
     * and 200, and isServerError stays false.
     */
    public TaskResult() {
        successful = true;
        statusCode = 200;
    }

    public boolean isServerError() {
        return statusCode >= 500;
    }

    public T getResult() {
        return result;
    }

    public Headers getHeaders() { return headers; }

    public void setHeaders(Headers headers) { this.headers = headers; }

    public void setResult(T result) {
        this.result = result;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public void setSuccessful(boolean successful) {
        this.successful = successful;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    /**
     * Expects a JSON object with string fields code and msg. Text that is not a JSON object leaves
     * error as it was. If a key is missing, error is already a new Error, so hasErrors becomes
     * true with that field unset.
     */
    public void setError(String errorBody) {
        try {
            JSONObject jsonObject  = new JSONObject(errorBody);
            error = new Error();
            error.code = jsonObject.getString("code");
            error.message = jsonObject.getString("msg");
        } catch (JSONException e) { }
    }

    public void setError(String errorBody, int statusCode) {
        setError(errorBody);
        this.statusCode = statusCode;
    }

    public void setError(Error error) {
        this.error = error;
    }

    public boolean hasErrors() {
        return error != null;
    }

    public String getErrorMessage(Context context) {
        if (context != null) {
            String errorMessage = context.getString(R.string.text_general_error);
            if (error == null) {
                return errorMessage;
            } else {
                try {
                    // valueOf needs an exact constant name: code INVALID_PIN shows
                    // R.string.INVALID_PIN. An unknown or null code throws and lands in the catch,
                    // which uses the server's msg, or else the generic text.
                    Message message = Message.valueOf(error.code);
                    if (message != null) {
                        errorMessage = context.getString(message.getCode());
                    }
                } catch (Exception e) {
                    if (error.message != null) {
                        errorMessage = error.message;
                    }
                }
                return errorMessage;
            }
        }
        return null;
    }

    public Error getError() {
        return error;
    }

    /**
     * Constant names must equal the server error codes for the valueOf lookup. The string resource
     * can be named differently, as with DESAFIO_JA_RESPONDIDO.
     */
    public enum Message {
        EMISSAO_1(R.string.EMISSAO_1),
        EMISSAO_2(R.string.EMISSAO_2),
        EMISSAO_3(R.string.EMISSAO_3),
        EMISSAO_4(R.string.EMISSAO_4),
        EMISSAO_5(R.string.EMISSAO_5),
        EMISSAO_6(R.string.EMISSAO_6),
        EMISSAO_7(R.string.EMISSAO_7),
        EMISSAO_8(R.string.EMISSAO_8),
        SIGN_FAIL(R.string.SIGN_FAIL),
        INVALID_PIN(R.string.INVALID_PIN),
        CREDENTIALS_401(R.string.CREDENTIALS_401),
        NUM_REF_404(R.string.NUM_REF_404),
        DESAFIO_JA_RESPONDIDO(R.string.DESAFIO_JA_ASSINADO),
        CREDENTIALS_403(R.string.CREDENTIALS_403),
        CREDENCIAL_SEM_PERMISSAO(R.string.CREDENCIAL_SEM_PERMISSAO),
        VERSAO_APP_INCOMPATIVEL(R.string.VERSAO_APP_INCOMPATIVEL),
        UNKNOWN_ERROR(R.string.UNKNOWN_ERROR),
        SOLICITACAO_EXPIRADA(R.string.SOLICITACAO_EXPIRADA),
        VERIFICACAO_EMAIL_EXPIRADA(R.string.VERIFICACAO_EMAIL_EXPIRADA),
        CONTATO_EMAIL_JA_VERIFICADO(R.string.EMAIL_ALREADY_EXISTS);

        private int code;

        Message(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
