/*
 * Gson model that pairs an authorization id with its machine under "maquina".
 */
package br.gov.tordetra.smartcert.models;

import com.google.gson.annotations.SerializedName;

public class Authorization {

    @SerializedName("id")
    public Integer id;
    @SerializedName("maquina")
    public Computer computer;

}
