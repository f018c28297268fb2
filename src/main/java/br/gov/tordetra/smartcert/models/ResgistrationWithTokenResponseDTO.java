/*
 * Response wrapper whose single field holds the registered mobile device, read from the key
 * cadastroDispositivo.
 */
package br.gov.tordetra.smartcert.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ResgistrationWithTokenResponseDTO implements Serializable {

    @SerializedName("cadastroDispositivo")
    private DispositivoMobileDTO mobileDevice;

    public ResgistrationWithTokenResponseDTO(DispositivoMobileDTO mobileDevice) {
        this.mobileDevice = mobileDevice;
    }

    public DispositivoMobileDTO getMobileDevice() {
        return mobileDevice;
    }
}
