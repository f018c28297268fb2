/*
 * Immutable request body that combines a JWT with device registration data, which Gson nests under
 * the key dispositivoCadastro.
 */
package br.gov.tordetra.smartcert.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PreIssuanceAndRegistrationWithTokenDTO implements Serializable {

    @SerializedName("jwt")
    private String jwt;
    @SerializedName("dispositivoCadastro")
    private DispositivoCadastroDTO dispositivoCadastroDTO;

    /**
     * There is no no-arg constructor, so when Gson reads this type it allocates instances without
     * running any constructor.
     */
    public PreIssuanceAndRegistrationWithTokenDTO(String jwt, DispositivoCadastroDTO dispositivoCadastroDTO) {
        this.jwt = jwt;
        this.dispositivoCadastroDTO = dispositivoCadastroDTO;
    }

    public String getJwt() {
        return jwt;
    }

    public DispositivoCadastroDTO getDispositivoCadastroDTO() {
        return dispositivoCadastroDTO;
    }

}
