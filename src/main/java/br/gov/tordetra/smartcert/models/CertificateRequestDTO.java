package br.gov.tordetra.smartcert.models;

import android.content.Context;

import br.gov.tordetra.smartcert.security.ObfuscateKeyInstallation;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CertificateRequestDTO implements Serializable {

    @SerializedName("numero")
    private Long referenceNumber;

    @SerializedName("ni")
    private String ni;

    @SerializedName("telefone")
    private String phoneNumber;

    /**
     * Primitive boolean, so the constructor unboxes its Boolean argument, and passing null for
     * temCelular throws NullPointerException.
     */
    @SerializedName("hasCelular")
    private boolean hasCellPhone;

    @SerializedName("email")
    private String email;

    @SerializedName("data")
    private String date;

    @SerializedName("isPJ")
    private Boolean isPJ;

    @SerializedName("status")
    private String status;

    @SerializedName("id")
    private String obfuscatedCertId;

    public CertificateRequestDTO(Long referenceNumber, String ni, String phoneNumber, Boolean temCelular, String email, String date, Boolean isPJ, String status) {
        this.referenceNumber = referenceNumber;
        this.ni = ni;
        this.phoneNumber = phoneNumber;
        this.hasCellPhone = temCelular;
        this.email = email;
        this.date = date;
        this.isPJ = isPJ;
        this.status = status;
    }

    public CertificateRequestDTO() {

    }

    public Long getReferenceNumber() {
        return referenceNumber;
    }

    public String getNi() {
        return ni;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public Boolean getHasCellPhone() {
        return hasCellPhone;
    }

    public String getEmail() {
        return email;
    }

    public String getDate() { return date; }

    /**
     * Parses the stored text as yyyy-MM-dd and reformats it as dd/MM/yyyy. When parsing fails, the
     * original string is returned unchanged, so the screen still shows something.
     */
    public String getBeautifulDate() {
        DateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat targetFormat = new SimpleDateFormat("dd/MM/yyyy");
        Date formattedDate;
        try {
            formattedDate = originalFormat.parse(date);
            return targetFormat.format(formattedDate);
        } catch (ParseException e) {
            return date;
        }
    }

    public Boolean getPJ() {return isPJ; }

    public String getStatus() { return status; }

    public String getId() {
        return obfuscatedCertId;
    }

    public boolean certificateMatches(Context appContext, Long referenceNumber) {
        if (obfuscatedCertId == null || obfuscatedCertId.isEmpty()) return false;

        String certUniqueId = referenceNumber.toString()  + "-" + ni;

        try {
            return new ObfuscateKeyInstallation(appContext).generateHash(certUniqueId, false).equals(obfuscatedCertId);
        } catch(NoSuchAlgorithmException ex) {
            return false;
        }
    };

    /**
     * Case-sensitive exact match against "Aprovado". A null or empty status counts as not
     * approved.
     */
    public boolean isApproved () {
        if(status != null && !status.isEmpty()) {
            return this.status.equals("Aprovado");
        } else {
            return false;
        }
    }
}
