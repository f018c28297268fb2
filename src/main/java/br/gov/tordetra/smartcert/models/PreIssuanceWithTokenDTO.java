/*
 * Pairs a pre-issuance credential string, serialized as credencialInstalacao, with a reference
 * number serialized as numeroReferencia.
 */
package br.gov.tordetra.smartcert.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PreIssuanceWithTokenDTO implements Serializable {

    @SerializedName("credencialInstalacao")
    private String preissuanceToken;
    /**
     * A boxed Long, so an absent numeroReferencia deserializes to null rather than zero.
     */
    @SerializedName("numeroReferencia")
    private Long referenceNumber;


    public PreIssuanceWithTokenDTO(String preissuanceToken, Long referenceNumber) {
        this.preissuanceToken = preissuanceToken;
        this.referenceNumber = referenceNumber;
    }

    public PreIssuanceWithTokenDTO() {

    }

    /**
     * Returns the value read from or written to credencialInstalacao.
     */
    public String getToken() {
        return preissuanceToken;
    }

    public Long getReferenceNumber() {
        return referenceNumber;
    }


}
