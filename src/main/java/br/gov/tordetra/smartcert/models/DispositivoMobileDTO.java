/*
 * Gson data object that pairs a DispositivoDTO with its link date ("dataVinculacao"). The date
 * stays as raw text, and callers must parse it before comparing.
 */
package br.gov.tordetra.smartcert.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DispositivoMobileDTO implements Serializable {

    /**
     * Nested object, deserialized from the JSON object under "dispositivo".
     */
    @SerializedName("dispositivo")
    public DispositivoDTO dispositivo;

    @SerializedName("dataVinculacao")
    public String dataVinculacao;

    public DispositivoMobileDTO(DispositivoDTO dispositivo, String dataVinculacao){
        this.dispositivo = dispositivo;
        this.dataVinculacao = dataVinculacao;
    }

    /**
     * The no-argument constructor lets Gson build instances before it sets the fields.
     */
    public DispositivoMobileDTO(){

    }

    public DispositivoDTO getDispositivo(){
        return dispositivo;
    }

    public void setDispositivo(DispositivoDTO dispositivo){
        this.dispositivo = dispositivo;
    }
    public String getDataVinculacao(){
        return dataVinculacao;
    }

    public void setDataVinculacao(String dataVinculacao){
        this.dataVinculacao = dataVinculacao;
    }

}
