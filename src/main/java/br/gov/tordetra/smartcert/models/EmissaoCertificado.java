/*
 * Gson request body carrying the access code, the relationship password and the reference number
 * used to issue a certificate. It uses the same three JSON keys as Certificate.Emission but has no
 * name or PIN. It is nested under "emissao" in EmissaoComDispositivoDTO.
 */
package br.gov.tordetra.smartcert.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class EmissaoCertificado implements Serializable{

    @SerializedName("codigoAcesso")
    public String codigoAcesso;

    @SerializedName("senhaRelacionamento")
    public String senhaRelacionamento;

    @SerializedName("numeroReferencia")
    public Long numeroReferencia;

    /**
     * The argument order is access code, password, then reference number. Swapping the two strings
     * compiles without error but sends the wrong values.
     */
    public EmissaoCertificado(String codigoAcesso, String senhaRelacionamento, Long numeroReferencia) {
        this.codigoAcesso = codigoAcesso;
        this.senhaRelacionamento = senhaRelacionamento;
        this.numeroReferencia = numeroReferencia;
    }

    /**
     * Lets Gson create the object without arguments.
     */
    public EmissaoCertificado(){

    }

    public String getCodigoAcesso(){
        return codigoAcesso;
    }

    public void setCodigoAcesso(String codigoAcesso){
        this.codigoAcesso = codigoAcesso;
    }

    public String getSenhaRelacionamento(){
        return senhaRelacionamento;
    }

    public void setSenhaRelacionamento(String senhaRelacionamento){
        this.senhaRelacionamento = senhaRelacionamento;
    }

    public Long getNumeroReferencia(){
        return numeroReferencia;
    }

    public void setNumeroReferencia(Long numeroReferencia){
        this.numeroReferencia = numeroReferencia;
    }
}
