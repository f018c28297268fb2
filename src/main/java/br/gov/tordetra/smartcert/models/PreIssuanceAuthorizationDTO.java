/*
 * Holds a single JWT under the key jwt. The no-arg constructor lets Gson create an empty instance
 * and fill it.
 */
package br.gov.tordetra.smartcert.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PreIssuanceAuthorizationDTO implements Serializable {

    @SerializedName("jwt")
    private String jwt;

    public PreIssuanceAuthorizationDTO(String jwt) {
        this.jwt = jwt;
    }

    public PreIssuanceAuthorizationDTO() {

    }

    public String getJwt() {
        return jwt;
    }

}
