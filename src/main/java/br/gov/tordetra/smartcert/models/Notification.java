/*
 * Notification record persisted through SugarRecord and mapped from JSON by Gson, with the keys
 * mensagem and visualizado. Its message text may itself hold a JSON object. A nested enum turns
 * request-type codes into display labels.
 */
package br.gov.tordetra.smartcert.models;

import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;

import org.json.JSONException;
import org.json.JSONObject;

public class Notification extends SugarRecord {

    @SerializedName("mensagem")
    private String message = null;

    @SerializedName("visualizado")
    private Boolean viewed = false;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Boolean getViewed() {
        return viewed;
    }

    public void setViewed(Boolean viewed) {
        this.viewed = viewed;
    }

    /**
     * Parses the stored message again on each call. If the text is not valid JSON, it logs the
     * parse error at debug level and returns null.
     */
    public JSONObject getJSONMessage() {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(this.message);
        } catch (JSONException e) {
            Log.d("[Notification]", e.getMessage());
        }
        return jsonObject;
    }

    public enum Label {
        AUTH_REQUEST("Requisição de Autenticação"),
        AUTH_THIRD_PART_REQUEST("Autenticação por Aplicativo"),
        SIGN_THIRD_PART_REQUEST("Assinatura por Aplicativo");

        private String message;

        Label(String message) {
            this.message = message;
        }

        public String getMessage() {
            return this.message;
        }

        /**
         * Maps a request-type code to its label text. An unknown code yields an empty string, and
         * a null code throws NullPointerException from the string switch.
         */
        public static String getMessage(String requestType) {
            StringBuilder sb = new StringBuilder();
            switch (requestType) {
                // This code maps to the authentication-request label.
                case "assinatura_driver":
                    sb.append(AUTH_REQUEST.getMessage());
                    break;
                case "autenticacao_aplicativo":
                    sb.append(AUTH_THIRD_PART_REQUEST.getMessage());
                    break;
                case "assinatura_aplicativo":
                    sb.append(SIGN_THIRD_PART_REQUEST.getMessage());
                    break;
                default:
                    break;
            }
            return sb.toString();
        }
    }

}
