package br.gov.tordetra.smartcert.models;

import com.google.gson.annotations.SerializedName;

/**
 * Server status of one notification (an authentication or signature request), read from the JSON
 * keys id, expirado and status. Only an unexpired AGUARDANDO request can still be answered.
 */
public class NotificationStatus {

    @SerializedName("id")
    private Long id;

    @SerializedName("expirado")
    private boolean expirado;

    /**
     * A status name this enum does not know is read by Gson as null, which callers treat like
     * any status other than AGUARDANDO.
     */
    @SerializedName("status")
    private Status status;

    public Long getId() {
        return id;
    }

    public boolean isExpirado() {
        return expirado;
    }

    public Status getStatus() {
        return status;
    }

    /**
     * AGUARDANDO while the request waits for an answer; the other two once it was answered.
     */
    public enum Status {
        AGUARDANDO,
        AUTORIZADO,
        RECUSADO
    }
}
