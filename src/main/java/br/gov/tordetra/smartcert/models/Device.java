/*
 * The single local device record, stored through Sugar, with the hardware and OS details read from
 * android.os.Build. get() reads back the first stored row. create() writes a row with a chosen id.
 * Registration pairs a device with a JWT for Gson.
 */
package br.gov.tordetra.smartcert.models;

import android.os.Build;

import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

import java.io.Serializable;
import java.util.Iterator;

public class Device extends SugarRecord implements Serializable {

    @SerializedName("identificadorUnico")
    @Ignore
    public String uniqueId;

    @SerializedName("nome")
    public String name;

    @SerializedName("pushId")
    public String pushId;

    /**
     * Transient, so Gson and Java serialization leave out hardware and os. They must be filled
     * with Hardware.create() and OS.create().
     */
    public transient Hardware hardware;

    public transient OS os;

    /**
     * Not persisted and transient, so every loaded or deserialized Device reports false until the
     * field is set again.
     */
    @Ignore
    public transient boolean rooted = false;

    public Device(){

    };

    /**
     * Returns only the first stored device, or null when the table is empty.
     */
    static public Device get() {
        Iterator<Device> devices = Device.findAll(Device.class);
        if (devices.hasNext()) {
            return devices.next();
        }
        return null;
    }

    /**
     * Sets the id before save() so the row is written under dbId. Saves immediately, so the
     * database is touched on each call.
     */
    static public Device create(Long dbId, String name, String uniqueId, String pushId, boolean rooted, Long regDate){
        Device d = new Device();
        d.setId(dbId);
        d.name = name;
        d.uniqueId = uniqueId;
        d.pushId = pushId;
        d.rooted = rooted;
        d.save();
        return d;
    };

    public static class OS implements Serializable {

        public String name;
        public String release;
        public String build;

        /**
         * Captures the running Android release and incremental build string at call time.
         */
        static public OS create(){
            OS os = new OS();
            os.name = "Android";
            os.release = Build.VERSION.RELEASE;
            os.build = Build.VERSION.INCREMENTAL;
            return os;
        };

    }

    public static class Registration implements Serializable{

        @SerializedName("dispositivo")
        public Device device;

        @SerializedName("jwt")
        public String jwt;

    }

    public static class Hardware implements Serializable {

        public String brand;
        public String model;
        public String board;
        public String display;
        public String manufacturer;
        public String serial;

        /**
         * Copies the identifying Build constants of the current device into a new object.
         */
        static public Hardware create(){
            Hardware hw = new Hardware();
            hw.brand = Build.BRAND;
            hw.model = Build.MODEL;
            hw.board = Build.BOARD;
            hw.display = Build.DISPLAY;
            hw.manufacturer = Build.MANUFACTURER;
            hw.serial = Build.SERIAL;
            return hw;
        };

    }

}
