/*
 * Immutable wrapper for one voucher string, which Gson serializes under the key voucher.
 */
package br.gov.tordetra.smartcert.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class RequestVoucherDTO implements Serializable {

    @SerializedName("voucher")
    private String voucher;

    public RequestVoucherDTO(String voucher) {
        this.voucher = voucher;
    }

    public String getVoucher() {
        return voucher;
    }
}
