/*
 * Mutable holder for a document and two digests of it, mapped by Gson to pdf, hash256 and hash512.
 * Setters allow each part to be filled separately.
 */
package br.gov.tordetra.smartcert.models;

import com.google.gson.annotations.SerializedName;

public class SCDSDigitalTerm {

    /**
     * The document is a String, not bytes, so its content travels in some text form.
     */
    @SerializedName("pdf")
    private String pdf;
    /**
     * Both hashes are stored exactly as given. Nothing here compares them with pdf.
     */
    @SerializedName("hash256")
    private String hash256;
    @SerializedName("hash512")
    private String hash512;

    public SCDSDigitalTerm() {
    }

    public SCDSDigitalTerm(String pdf, String hash256, String hash512) {
        this.pdf = pdf;
        this.hash256 = hash256;
        this.hash512 = hash512;
    }

    public String getPdf() {
        return pdf;
    }

    public void setPdf(String pdf) {
        this.pdf = pdf;
    }

    public String getHash256() {
        return hash256;
    }

    public void setHash256(String hash256) {
        this.hash256 = hash256;
    }

    public String getHash512() {
        return hash512;
    }

    public void setHash512(String hash512) {
        this.hash512 = hash512;
    }
}
