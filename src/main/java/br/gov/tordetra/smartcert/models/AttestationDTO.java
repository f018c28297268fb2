/*
 * Serializable Gson model holding one attestation string, which is read and written under the JSON
 * key "atestado" rather than under the field name.
 */
package br.gov.tordetra.smartcert.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@SuppressWarnings("Serializable")
public class AttestationDTO implements Serializable {
    @SerializedName("atestado")
    public String attestation;

    /**
     * The only declared constructor takes the value directly.
     */
    public AttestationDTO(String attestation) {
        this.attestation = attestation;
    }

    public String getAttestation() {
        return attestation;
    }

    public void setAttestation(String attestation) {
        this.attestation = attestation;
    }
}
