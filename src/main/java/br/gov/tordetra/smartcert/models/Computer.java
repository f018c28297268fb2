/*
 * Desktop computer record, stored through Sugar and sent through Gson. It can be built from a JSON
 * string with the factory method.
 */
package br.gov.tordetra.smartcert.models;

import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Computer extends SugarRecord implements Serializable {

    @SerializedName("nome")
    public String name;

    /**
     * Marked transient, so Gson and Java serialization skip it. The value exists only on the
     * instance created by from().
     */
    public transient String hostname;

    public transient String username;

    @SerializedName("identificadorUnico")
    public String uniqueId;

    @SerializedName("dataAutorizacao")
    public Date dateReg;

    /**
     * Reads the keys "nome", "hostname", "username" and "identificador". getString throws when any
     * of them is missing, and that case, like malformed JSON, returns null. dateReg is never set
     * here.
     */
    public static Computer from(String dados) {
        Computer computer = null;
        try {
            JSONObject jso = new JSONObject(dados);
            computer = new Computer();
            computer.name = jso.getString("nome");
            computer.hostname = jso.getString("hostname");
            computer.username = jso.getString("username");
            computer.uniqueId = jso.getString("identificador");
            return computer;
        } catch (JSONException e) {
            return null;
        }
    };

}
