/*
 * Groups a reference number with credential and device data for token registration. It has no
 * SerializedName and does not implement Serializable, so any JSON keys come from the field names.
 */
package br.gov.tordetra.smartcert.models;

public class RegistrationWithTokenRequestDTO {

    private Long referenceNumber;
    private CredencialComDispositivoDTO credencialComDispositivoDTO;

    public RegistrationWithTokenRequestDTO(Long referenceNumber, CredencialComDispositivoDTO credencialComDispositivoDTO) {
        this.referenceNumber = referenceNumber;
        this.credencialComDispositivoDTO = credencialComDispositivoDTO;
    }


    public Long getReferenceNumber() {
        return referenceNumber;
    }

    public CredencialComDispositivoDTO getCredencialComDispositivoDTO() {
        return credencialComDispositivoDTO;
    }

}
