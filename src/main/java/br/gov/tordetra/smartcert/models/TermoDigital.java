/*
 * Serializable holder for one pdf string. The no-arg constructor leaves it null.
 */
package br.gov.tordetra.smartcert.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TermoDigital implements Serializable {
    @SerializedName("pdf")
    public String pdf;

    public TermoDigital() {
    }

    public TermoDigital(String pdf) {

        this.pdf = pdf;
    }
}
