/*
 * Gson request body with a reference number, a name and a PIN. The fields are private and set only
 * by the constructor or by Gson.
 */
package br.gov.tordetra.smartcert.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class IssuanceDTO implements Serializable {
    @SerializedName("numeroReferencia")
    private Long referenceNumber;

    @SerializedName("nome")
    private String name;

    @SerializedName("pin")
    private String pin;

    public IssuanceDTO(Long referenceNumber, String name, String pin){
        this.referenceNumber = referenceNumber;
        this.name = name;
        this.pin = pin;
    }

    /**
     * The no-argument constructor lets Gson deserialize the object before it sets the private
     * fields.
     */
    public IssuanceDTO(){

    }

    public Long getReferenceNumber(){
        return referenceNumber;
    }

    public String getName(){
        return name;
    }

    public String getPin(){
        return pin;
    }

}
