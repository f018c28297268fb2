/*
 * Carries a CPF and a birth date for JSON under the keys cpf and dataNascimento, always holding
 * the date as text.
 */
package br.gov.tordetra.smartcert.models;

import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PersonalDataDTO {
    @SerializedName("cpf")
    private String cpf;
    @SerializedName("dataNascimento")
    private String birthDate;

    public PersonalDataDTO(String cpf, String birthDate) {
        this.cpf = cpf;
        this.birthDate = birthDate;
    }

    /**
     * Formats the date as yyyy-MM-dd in the default time zone, so 2 March 1990 becomes 1990-03-02.
     * Near midnight, the device zone decides which day is written.
     */
    public PersonalDataDTO(String cpf, Date birthDate){
        this.birthDate = new SimpleDateFormat("yyyy-MM-dd").format(birthDate);
        this.cpf = cpf;
    }

    /**
     * Leaves both fields null so Gson can fill them.
     */
    public PersonalDataDTO() {

    }

    public String getCpf() {
        return cpf;
    }

    public String getBirthDate() {
        return birthDate;
    }
}
