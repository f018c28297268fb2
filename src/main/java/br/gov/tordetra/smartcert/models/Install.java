package br.gov.tordetra.smartcert.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

/**
 * One device on which a certificate is installed, with the date of that installation. It is
 * passed between screens as a Serializable extra.
 */
public class Install implements Serializable {

    @SerializedName("dispositivo")
    public Device device;

    @SerializedName("data")
    public Date date;

}
