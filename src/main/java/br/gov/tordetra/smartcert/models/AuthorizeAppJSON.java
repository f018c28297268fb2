/*
 * Serializable Gson model describing an app that asks for authorisation: client name, description,
 * base URI and requested scope. It also carries an authToken. Callers that read the scope get a
 * display label rather than the raw value.
 */
package br.gov.tordetra.smartcert.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AuthorizeAppJSON implements Serializable {
    @SerializedName("clientName")
    private String name;
    @SerializedName("clientDescription")
    private String description;
    @SerializedName("clientUriBase")
    private String uriBase;
    @SerializedName("scope")
    private String scope;
    /**
     * Has no SerializedName, so Gson maps it to the key "authToken".
     */
    private String authToken;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUriBase() {
        return uriBase;
    }

    public void setUriBase(String uriBase) {
        this.uriBase = uriBase;
    }

    /**
     * Returns the translated label from scopeMessage, not the raw scope string.
     */
    public String getScope() {
        return scopeMessage();
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    /**
     * "multi_signature" maps to the batch label and "single_signature" to the single label; any
     * other value gives an empty string, and a null scope makes the String switch throw
     * NullPointerException.
     */
    private String scopeMessage() {
        switch (scope) {
            case "multi_signature":
                return "Assinatura em lote";
            case "single_signature":
                return "Assinatura simples";
            default:
                return "";
        }
    }
}
