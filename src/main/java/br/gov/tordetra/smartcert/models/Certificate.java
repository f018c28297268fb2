/*
 * A locally stored certificate that is both a Sugar ORM record (table "certificate") and a
 * Gson-mapped payload. Instance methods derive state from the stored fields: whether it has
 * expired, whether it expires within 30 days, and whether a PIN check is needed. The static
 * queries read the same columns as these methods, so the SQL literals must be kept in step with
 * the field names. Emission is a separate serializable request body that carries issuance
 * credentials.
 */
package br.gov.tordetra.smartcert.models;

import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class Certificate extends SugarRecord implements Serializable {

    @SerializedName("nome")
    public String name;

    @SerializedName("ni")
    public String ni;

    @SerializedName("ac")
    public String ac;

    @Ignore
    @SerializedName("nomeResponsavel")
    public String owner;

    @SerializedName("emailX509")
    public String emailX509;

    @SerializedName("emailRecuperacao")
    public String emailRecuperacao;

    @SerializedName("dataExpiracao")
    public Date expiration;

    @SerializedName("idInstalacao")
    public String installation;

    @SerializedName("expirado")
    public Boolean expirado;

    public String encryptedPIN;

    public Boolean fingerprint = false;

    @SerializedName("chave")
    public String charade;
    
    @SerializedName("checagemPinNecessaria")
    public Boolean checagemPinNecessaria;


    public boolean hasEmail(){
        if(emailRecuperacao != null && !emailRecuperacao.isEmpty())
            return true;
        else
            return false;
    }

    public String toString(){
        return this.name;
    }

    /**
     * Compares the expiration time with the current time in milliseconds. A result below zero
     * means the certificate has expired. Expiration must be non-null, or getTime throws.
     */
    public boolean isExpired(){
        Date actual = new Date();
        long diferenca = expiration.getTime() - actual.getTime();

        return (diferenca < 0);
    }

    /**
     * True only while the certificate is still valid and has fewer than 30 days left. The window
     * is 30*24*60*60*1000 = 2,592,000,000 ms, which exceeds the int maximum of 2,147,483,647. The
     * trailing l forces long arithmetic so the product does not overflow to a negative number.
     */
    public boolean periodOfExpired(){
        Date actual = new Date();
        long diferenca = expiration.getTime() - actual.getTime();

        return (diferenca > 0 && (diferenca < 30 * 24 * 60 * 60 * 1000l));
    }

    /**
     * A null flag counts as "check required". This matches listWithPinCheckRequired, which also
     * selects rows where the column IS NULL.
     */
    public boolean isPinCheckRequired () {
        if(this.checagemPinNecessaria == null) {
            return true;
        } else {
            return this.checagemPinNecessaria;
        }
    }

    public boolean isEmailDefined () {
        if(emailRecuperacao != null && !emailRecuperacao.isEmpty()) {
            return true;
        } else{
            return false;
        }
    }

    /**
     * Calendar adds 30 calendar days to now. The query compares the expiration column with epoch
     * milliseconds, and both bounds are strict, so a row expiring exactly now or exactly 30 days
     * from now is excluded.
     */
    static public List<Certificate> listExpireNext30Days() {
        Date actual = new Date();

        Calendar cal = Calendar.getInstance();
        cal.setTime(actual);
        cal.add(Calendar.DATE, 30);
        Date next30Days = cal.getTime();

        return Select.from(Certificate.class)
                .where(
                        Condition.prop("expiration").gt(actual.getTime()),
                        Condition.prop("expiration").lt(next30Days.getTime())).list();
    }

    static public List<Certificate> listWithPinChecked(){
        // Sugar stores the Boolean field checagemPinNecessaria in the snake_case column
        // checagem_pin_necessaria as 0/1. This selects only rows explicitly marked false, and rows
        // with NULL are left out.
        return Certificate.findWithQuery(Certificate.class, "SELECT * FROM certificate WHERE checagem_pin_necessaria = 0");
    }

    static public List<Certificate> listWithPinCheckRequired(){
        return Certificate.findWithQuery(Certificate.class, "SELECT * FROM certificate WHERE checagem_pin_necessaria = 1 OR checagem_pin_necessaria IS NULL");
    }

    /**
     * LIKE is used without wildcards, so it acts as an equality test unless the argument holds %
     * or _. If nothing matches, get(0) throws, and the catch turns that into null. With several
     * matches, the first row returned wins.
     */
    static public Certificate findByInstallation(String installation){
        try {
            return Certificate.findWithQuery(Certificate.class,
                    "SELECT * FROM certificate WHERE installation LIKE ?", installation).get(0);
        }catch (Exception e){
            return null;
        }
    }

    /**
     * Builds an unsaved instance with only the name set. The caller must call save() to persist
     * it.
     */
    static public Certificate create(String name) {
        Certificate c = new Certificate();
        c.name = name;
        return c;
    };

    /**
     * Copies the arguments into a new Emission without validating them. Call valid() before
     * sending it.
     */
    static public Emission createEmission(String name, String code, Long number,
                                          String password, String pin, String installation) {
        Emission e = new Emission();
        e.accessCode = code;
        e.name = name;
        e.referenceNumber = number;
        e.password = password;
        e.pin = pin;
        return e;
    }

    public static class Emission implements Serializable {
        /**
         * Minimum PIN length exposed for callers. valid() itself checks only that the PIN is
         * non-empty.
         */
        public static final int PIN_MIN_LENGTH = 8;

        @SerializedName("codigoAcesso")
        public String accessCode;

        @SerializedName("nome")
        public String name;

        @SerializedName("pin")
        public String pin;

        @SerializedName("senhaRelacionamento")
        public String password;

        @SerializedName("numeroReferencia")
        public Long referenceNumber;

        public String toString(){
            return this.name;
        }

        /**
         * Uses "".equals(x), so a null string is not equal to "" and passes. Only empty strings
         * and a null reference number make the result false.
         */
        public boolean valid() {
            return !"".equals(password)
                    && !"".equals(pin)
                    && !"".equals(accessCode)
                    && referenceNumber != null
                    && !"".equals(accessCode)
                    && !"".equals(name);
        }

    }

}
