/*
 * Holds one push identifier in a public mutable field, serialized as pushId.
 */
package br.gov.tordetra.smartcert.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PushIdDTO implements Serializable {
    @SerializedName("pushId")
    public String pushId;

    public PushIdDTO(String pushId) {
        this.pushId = pushId;
    }
}
