/*
 * Gson payload describing this device when it is registered with the server. The factory fills
 * every field from its arguments except the name.
 */
package br.gov.tordetra.smartcert.models;

import android.os.Build;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DispositivoCadastroDTO implements Serializable{

    @SerializedName("nome")
    public String nome;

    @SerializedName("pushId")
    public String pushId;

    @SerializedName("identificadorPublico")
    public String identificadorPublico;

    @SerializedName("plataforma")
    public String plataforma;

    @SerializedName("atestado")
    public String atestado;

    @SerializedName("privilegiado")
    public Boolean privilegiado;

    /**
     * The name is always built from Build.MODEL and Build.BRAND: model "X1" and brand "acme" give
     * "X1 - acme". Callers cannot supply their own name.
     */
    public static DispositivoCadastroDTO create(String pushId, String identificadorPublico, String plataforma, String atestado, Boolean privilegiado){
        DispositivoCadastroDTO d = new DispositivoCadastroDTO();

        d.nome = Build.MODEL + " - " + Build.BRAND;
        d.pushId = pushId;
        d.identificadorPublico = identificadorPublico;
        d.plataforma = plataforma;
        d.atestado = atestado;
        d.privilegiado = privilegiado;

        return d;
    }

    /**
     * The no-argument constructor lets Gson instantiate the class during deserialization.
     */
    public DispositivoCadastroDTO(){

    };

}
