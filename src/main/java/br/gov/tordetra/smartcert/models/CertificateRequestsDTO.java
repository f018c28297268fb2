/*
 * Gson wrapper for a list of certificate requests together with the requester's name, taken from
 * "nome".
 */
package br.gov.tordetra.smartcert.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CertificateRequestsDTO {

    @SerializedName("certificateRequests")
    public List<CertificateRequestDTO> certificateRequests;

    @SerializedName("nome")
    public String personName;
}
