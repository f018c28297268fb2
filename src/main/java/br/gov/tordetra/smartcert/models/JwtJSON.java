package br.gov.tordetra.smartcert.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The renewed JWT of the device, under the same key "jwt" as in Device.Registration.
 */
public class JwtJSON implements Serializable {

    @SerializedName("jwt")
    public String jwt;

}
