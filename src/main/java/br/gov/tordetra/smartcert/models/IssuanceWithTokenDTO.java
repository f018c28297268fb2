package br.gov.tordetra.smartcert.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Extends IssuanceDTO with an installation credential sent as "credencialInstalacao". Gson
 * includes the inherited fields, so one JSON object carries all four values.
 */
public class IssuanceWithTokenDTO extends IssuanceDTO implements Serializable {
    @SerializedName("credencialInstalacao")
    private String issuanceToken;

    /**
     * The superclass constructor fills the three inherited fields first. The token is then stored
     * here.
     */
    public IssuanceWithTokenDTO(Long referenceNumber, String name, String pin, String issuanceToken) {
        super(referenceNumber, name, pin);
        this.issuanceToken = issuanceToken;
    }

    public String getToken(){
        return issuanceToken;
    }

}
