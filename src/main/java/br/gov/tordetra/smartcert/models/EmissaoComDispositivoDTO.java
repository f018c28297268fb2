/*
 * Gson request body that wraps issuance credentials under "emissao" and the device registration
 * data under "dispositivo". The whole object is serialized as one JSON document.
 */
package br.gov.tordetra.smartcert.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class EmissaoComDispositivoDTO implements Serializable{

    @SerializedName("emissao")
    public EmissaoCertificado emissao;

    @SerializedName("dispositivo")
    public DispositivoCadastroDTO dispositivo;


    /**
     * The constructor stores both parts as given, without copying or null checks.
     */
    public EmissaoComDispositivoDTO(EmissaoCertificado emissao, DispositivoCadastroDTO dispositivo) {
        this.emissao = emissao;
        this.dispositivo = dispositivo;
    }


    public EmissaoCertificado getEmissao(){
        return emissao;
    }

    public void setEmissao(EmissaoCertificado emissao){
        this.emissao = emissao;
    }

    public DispositivoCadastroDTO getDispositivo(){
        return dispositivo;
    }

    public void setDispositivo(DispositivoCadastroDTO dispositivo){
        this.dispositivo = dispositivo;
    }


}
