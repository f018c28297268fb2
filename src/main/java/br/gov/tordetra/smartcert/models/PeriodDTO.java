/*
 * Read-only Gson model of a display label and a code under the key codigo. No constructor or
 * setter fills them, so only deserialization sets values.
 */
package br.gov.tordetra.smartcert.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PeriodDTO implements Serializable {
    @SerializedName("label")
    private String label;
    @SerializedName("codigo")
    private String codigo;

    public String getLabel() {
        return label;
    }

    public String getCodigo() {
        return codigo;
    }

}
