/*
 * Gson request body that pairs a registration token ("credencial") with the device data
 * ("dispositivo").
 */
package br.gov.tordetra.smartcert.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CredencialComDispositivoDTO implements Serializable{

    @SerializedName("dispositivo")
    public DispositivoCadastroDTO deviceData;

    @SerializedName("credencial")
    public String registrationToken;

    /**
     * The token comes first and the device second, the reverse of the field order.
     */
    public CredencialComDispositivoDTO(String registrationToken, DispositivoCadastroDTO dispositivoCadastroDTO) {
        this.deviceData = dispositivoCadastroDTO;
        this.registrationToken = registrationToken;
    }
}
