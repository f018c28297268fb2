/*
 * Holds a boolean sent under the hyphenated key possui-pedido. Because the field is primitive, an
 * absent key deserializes to false.
 */
package br.gov.tordetra.smartcert.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class RequestVoucherInfoDTO implements Serializable {

    @SerializedName("possui-pedido")
    private boolean voucherWithRequest;

    public RequestVoucherInfoDTO(boolean voucherWithRequest) {
        this.voucherWithRequest = voucherWithRequest;
    }

    public RequestVoucherInfoDTO() {

    }

    public boolean isVoucherWithRequest() {
        return voucherWithRequest;
    }

}
