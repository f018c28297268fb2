/*
 * Activity record persisted through SugarRecord and mapped by Gson. It stores when an event
 * happened, for which ni, its type, and the machine, app, contact, certificate and device
 * involved. A nested enum holds display text for each event kind.
 */
package br.gov.tordetra.smartcert.models;

import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;

import java.util.Date;

public class Trans extends SugarRecord {

    @SerializedName("data")
    public Date date;
    @SerializedName("ni")
    public String ni;
    /**
     * A plain String, so nothing here ties a stored value to a Type constant.
     */
    @SerializedName("tipo")
    public String type;
    @SerializedName("maquina")
    public String computer;
    @SerializedName("aplicativo")
    public String app;
    @SerializedName("contato")
    public String contato;
    @SerializedName("certificado")
    public String certificate;
    @SerializedName("dispositivoAfetado")
    public String device;

    /**
     * The public no-arg constructor lets the ORM and Gson instantiate records.
     */
    public Trans() {
        super();
    }

    /**
     * Each constant carries its display text. Renaming a constant changes its name() while leaving
     * the text unchanged.
     */
    public enum Type {
        MAQUINA_AUTORIZADA("Autorização de Máquina"),
        MAQUINA_DESAUTORIZADA("Máquina Removida"),
        DESAFIO_AUTORIZADO("Login Autorizado"),
        DESAFIO_RECUSADO("Login Não Autorizado"),
        CERTIFICADO_INSTALADO("Instalação de Certificado"),
        CERTIFICADO_REMOVIDO("Desinstalação de Certificado"),
        CERTIFICADO_REMOVIDO_DISPOSITIVO_REMOTO("Desvinculação de Dispositivo"),
        APP_AUTENTICACAO_AUTORIZADO("Autenticação de Aplicativo Autorizada"),
        APP_AUTENTICACAO_RECUSADA("Autenticação de Aplicativo Recusada"),
        APP_ASSINATURA_AUTORIZADO("Assinatura de Aplicativo Autorizada"),
        APP_ASSINATURA_RECUSADA("Assinatura de Aplicativo Recusada"),
        ASSINATURA_DOCUMENTO("Assinatura de Documento"),
        VINCULACAO_EMAIL_CERTIFICADO("Vinculação de E-mail");

        private String message;

        Type(String message) {
            this.message = message;
        }

        public String getMessage() {
            return this.message;
        }

        /**
         * An enum constant is a single shared instance, so setMessage changes that constant's text
         * for all users until the process ends.
         */
        public void setMessage(String message) {
            this.message = message;
        }
    }
}
