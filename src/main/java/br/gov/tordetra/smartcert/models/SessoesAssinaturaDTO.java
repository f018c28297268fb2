/*
 * Read-only Gson model of one authorization entry: its id, application name, device name,
 * authorization date and expiry date.
 */
package br.gov.tordetra.smartcert.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SessoesAssinaturaDTO implements Serializable {


    /**
     * A boxed Long, so an entry without idAutorizacao yields null.
     */
    @SerializedName("idAutorizacao")
    private Long idAutorizacao;
    @SerializedName("nomeAplicacao")
    private String nomeAplicacao;
    @SerializedName("nomeDispositivo")
    private String nomeDispositivo;
    /**
     * Both dates stay as the raw strings received. They are not parsed or checked against a format
     * here.
     */
    @SerializedName("dataAutorizacao")
    private String dataAutorizacao;
    @SerializedName("dataExpiracao")
    private String dataExpiracao;

    public Long getIdAutorizacao() {
        return idAutorizacao;
    }

    public String getNomeAplicacao() {
        return nomeAplicacao;
    }

    public String getNomeDispositivo() {
        return nomeDispositivo;
    }

    public String getDataAutorizacao() {
        return dataAutorizacao;
    }

    public String getDataExpiracao() {
        return dataExpiracao;
    }
}
