/*
 * Pre-issuance payload that pairs a mobile certificate description with a digital term document.
 * Both are public fields serialized under certificado and termoDigital.
 */
package br.gov.tordetra.smartcert.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PreEmissaoDTO implements Serializable {

    @SerializedName("certificado")
    public CertificadoMobileDTO certificado;

    @SerializedName("termoDigital")
    public TermoDigital termoDigital;

    public PreEmissaoDTO(CertificadoMobileDTO certificado, TermoDigital termoDigital) {
        this.certificado = certificado;
        this.termoDigital = termoDigital;
    }

}
