/*
 * Serializable Gson model for a registration request carrying name, public identifier, push id,
 * platform, attestation, privileged flag and token, each under the key named in its annotation.
 */
package br.gov.tordetra.smartcert.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@SuppressWarnings("Serializable")
public class CadastroLegadoDTO implements Serializable {
    @SerializedName("nome")
    public String nome;

    @SerializedName("identificadorPublico")
    public String identificadorPublico;

    @SerializedName("pushId")
    public String pushId;

    @SerializedName("plataforma")
    public String plataforma;

    @SerializedName("atestado")
    public String atestado;

    /**
     * Boxed, so it may be null, and Gson then leaves the key out by default.
     */
    @SerializedName("privilegiado")
    public Boolean privilegiado;

    @SerializedName("token")
    public String token;

    /**
     * Sets all seven fields, in argument order.
     */
    public CadastroLegadoDTO(String nome, String identificadorPublico, String pushId, String plataforma, String atestado, Boolean privilegiado, String token) {
        this.nome = nome;
        this.identificadorPublico = identificadorPublico;
        this.pushId = pushId;
        this.plataforma = plataforma;
        this.atestado = atestado;
        this.privilegiado = privilegiado;
        this.token = token;
    }
}
