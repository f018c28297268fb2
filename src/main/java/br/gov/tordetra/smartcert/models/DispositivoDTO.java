/*
 * Gson data object for a linked device: its id, name and the value bound to "atestadoAte".
 */
package br.gov.tordetra.smartcert.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DispositivoDTO implements Serializable{

    /**
     * The JSON key is "id", and the accessors expose it as getId/setId even though the field is
     * named idDisp.
     */
    @SerializedName("id")
    public Long idDisp;

    @SerializedName("nome")
    public String nome;

    /**
     * A Long with no accessor, so it is read directly from the field.
     */
    @SerializedName("atestadoAte")
    public Long atestadoAte;

    public DispositivoDTO(Long idDisp, String nome, Long atestadoAte) {
        this.idDisp = idDisp;
        this.nome = nome;
        this.atestadoAte = atestadoAte;
    }

    public DispositivoDTO(){

    }

    public Long getId(){
        return idDisp;
    }

    public void setId(Long idDisp){
        this.idDisp = idDisp;
    }

    public String getNome(){
        return nome;
    }

    public void setNome(String nome){
        this.nome = nome;
    }

}
