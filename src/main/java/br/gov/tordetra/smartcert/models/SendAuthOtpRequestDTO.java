/*
 * Immutable request body with a CPF, a birth date string and a reference number, serialized under
 * cpf, dataNascimento and numeroReferencia.
 */
package br.gov.tordetra.smartcert.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SendAuthOtpRequestDTO implements Serializable {

    @SerializedName("cpf")
    private String cpf;
    @SerializedName("dataNascimento")
    private String birthDate;
    @SerializedName("numeroReferencia")
    private Long referenceNumber;

    /**
     * birthDate must already be formatted text. Unlike PersonalDataDTO, there is no Date overload
     * that formats it.
     */
    public SendAuthOtpRequestDTO(String cpf, String birthDate, Long referenceNumber) {
        this.cpf = cpf;
        this.birthDate = birthDate;
        this.referenceNumber = referenceNumber;
    }

    public String getCpf() {
        return cpf;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public Long getReferenceNumber() {
        return referenceNumber;
    }

}
