/*
 * Gson data object for a certificate as the mobile API returns it. Each field is bound to a
 * Portuguese JSON key through @SerializedName, so renaming a Java field does not change the wire
 * format, while editing an annotation value does. Expiration stays a raw string here, unlike the
 * Date in Certificate. Some bound fields have no accessors and can be reached only through
 * serialization.
 */
package br.gov.tordetra.smartcert.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CertificadoMobileDTO implements Serializable{

    @SerializedName("id")
    private Long id;

    /**
     * The Java name differs from the JSON key "nome", so code must use getName while the payload
     * uses "nome".
     */
    @SerializedName("nome")
    private String name;

    @SerializedName("ni")
    private String ni;

    @SerializedName("nomeResponsavel")
    private String nomeResponsavel;
    /**
     * Kept as the unparsed text from the JSON. Callers must parse it themselves before comparing
     * dates.
     */
    @SerializedName("dataExpiracao")
    private String dataExpiracao;
    /**
     * Primitive int, so a payload without "idInstalacao" leaves it at 0 rather than null.
     * Certificate binds the same key to a String.
     */
    @SerializedName("idInstalacao")
    private int idInstalacao;
    /**
     * Bound to the JSON key "chave". The Java name "key" appears only in the accessors.
     */
    @SerializedName("chave")
    private String key;
    @SerializedName("emailX509")
    private String emailX509;
    @SerializedName("emailRecuperacao")
    private String emailRecuperacao;
    @SerializedName("expirado")
    private Boolean expirado;
    @SerializedName("checagemPinNecessaria")
    private Boolean checagemPinNecessaria;

    @SerializedName("serialNumber")
    private String serialNumber;

    /**
     * The no-argument constructor lets Gson create the object and then fill in the fields from the
     * payload.
     */
    public CertificadoMobileDTO() {

    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNi() {
        return ni;
    }

    public void setNi(String ni) {
        this.ni = ni;
    }

    /**
     * Read-only accessor for the field bound to "emailRecuperacao". No setter exists, so the value
     * comes only from deserialization.
     */
    public String getRecoveryEmail() { return emailRecuperacao; }

    public String getNomeResponsavel() {
        return nomeResponsavel;
    }

    public void setNomeResponsavel(String nomeResponsavel) {
        this.nomeResponsavel = nomeResponsavel;
    }

    public String getDataExpiracao(){return this.dataExpiracao;}

    public void setDataExpiracao(String dataExpiracao){ this.dataExpiracao = dataExpiracao;}

    public int getIdInstalacao(){return this.idInstalacao;}

    public void setIdInstalacao(int idInstalacao){ this.idInstalacao = idInstalacao;}

    public String getKey(){return this.key;}

    public void setKey(String key){ this.key = key;}
}
