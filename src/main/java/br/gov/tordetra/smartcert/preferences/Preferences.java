/*
 * Wraps the app's default SharedPreferences in one shared object with typed getters and setters.
 * It covers the device alias, refresh timestamps, the JWT, attestation data, the push id, rating
 * flags and per-version news flags. instance(c) must be called before any other method, because it
 * binds the storage and the context the other methods use. Setters write with apply(), which
 * updates the in-memory values at once and saves to disk in the background. Keys that were never
 * written fall back to 0 for times, "" for strings and false for booleans, except PUSH_ID_UPDATED,
 * which defaults to true.
 */
package br.gov.tordetra.smartcert.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.UUID;

public class Preferences {

    /**
     * Created eagerly with null fields; it only becomes usable once instance() fills them.
     */
    private static final Preferences _inst = new Preferences();

    private Context context;

    private SharedPreferences preferences;
    /**
     * Each setter replaces this with a fresh editor from edit(), so no change is carried between
     * calls.
     */
    private SharedPreferences.Editor editor;

    private Preferences() {
    }

    /**
     * Every call overwrites preferences and context on the single shared object, so it holds
     * whichever context was passed most recently.
     */
    public static Preferences instance(Context c) {
        _inst.preferences = PreferenceManager.getDefaultSharedPreferences(c);
        _inst.context = c;

        return _inst;
    }

    /**
     * Creates the alias on first read, then returns the same value afterwards; a stored empty
     * string is treated as missing and also gets a new random UUID.
     */
    public String getDeviceAlias() {
        String alias = preferences.getString("DEVICE_ALIAS", "");
        if (alias.equals("")) {
            alias = UUID.randomUUID().toString();
            editor = preferences.edit();
            editor.putString("DEVICE_ALIAS", alias);
            editor.apply();
        }

        return alias;
    }

    /**
     * The Long is unboxed by putLong, so passing null throws NullPointerException; the same holds
     * for the other Long setters.
     */
    public void setCertificatesRefreshTime(Long refreshTime) {
        editor = preferences.edit();
        editor.putLong("CERTIFICATES_REFRESH_TIME", refreshTime);
        editor.apply();
    }

    public void setComputersRefreshTime(Long refreshTime) {
        editor = preferences.edit();
        editor.putLong("COMPUTERS_REFRESH_TIME", refreshTime);
        editor.apply();
    }

    public Long getCertificatesRefreshTime() {
        return preferences.getLong("CERTIFICATES_REFRESH_TIME", 0);
    }

    /**
     * Returns a constant rather than a stored value.
     */
    public Long getRefreshCycle() {

        return 60000L; // Now is 1 minute

    }

    public long getComputersRefreshTime() {
        return preferences.getLong("COMPUTERS_REFRESH_TIME", 0);

    }

    public long getTransactionsRefreshTime() {
        return preferences.getLong("TRANSACTIONS_REFRESH_TIME", 0);
    }

    public void setTransactionsRefreshTime(long time) {
        editor = preferences.edit();
        editor.putLong("TRANSACTIONS_REFRESH_TIME", time);
        editor.apply();
    }

    public long getAuthNotificationCancelTime() {
        return 60000L; // Now is 1 minute
    }

    /**
     * Reads versionName of the installed package through the stored context; if the package lookup
     * fails, it logs the error and returns an empty string.
     */
    public String getApplicationVersion() {
        StringBuilder version = new StringBuilder("");

        try {
            String packageName = _inst.context.getPackageName();
            PackageInfo packageInfo = _inst.context.getPackageManager().getPackageInfo(packageName, 0);
            version.append(packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("[Preferences]", e.getMessage());
        }

        return version.toString();
    }

    /**
     * The stored value carries a "JWT " prefix, so setJWT("abc") makes getJWT return "JWT abc"; a
     * null argument throws from concat.
     */
    public void setJWT(String jwt) {
        editor = preferences.edit();
        editor.putString("JWT", "JWT ".concat(jwt));
        editor.apply();
    }

    public String getJWT() {
        return preferences.getString("JWT", "");
    }

    public void setHasEverBeenReliable(Boolean everBeenReliable) {
        editor = preferences.edit();
        editor.putBoolean("HAS_EVER_BEEN_RELIABLE", everBeenReliable);
        editor.apply();
    }

    public Boolean getHasEverBeenReliable() {
        return preferences.getBoolean("HAS_EVER_BEEN_RELIABLE", false);
    }

    public void removeHasEverBeenReliable() {
        editor = preferences.edit();
        editor.remove("HAS_EVER_BEEN_RELIABLE");
        editor.apply();
    }

    public void setAttestationToken(String attestationToken) {
        editor = preferences.edit();
        editor.putString("ATTESTATION_TOKEN", attestationToken);
        editor.apply();
    }

    public String getAttestationToken() {
        return preferences.getString("ATTESTATION_TOKEN", "");
    }

    public void setPushId(String pushId) {
        editor = preferences.edit();
        editor.putString("PUSH_ID", pushId);
        editor.apply();
    }

    public String getPushId() {
        return preferences.getString("PUSH_ID", "");
    }

    public void setPushIdUpdated(boolean updated) {
        editor = preferences.edit();
        editor.putBoolean("PUSH_ID_UPDATED", updated);
        editor.apply();
    }

    /**
     * With the default of true, a device that has never recorded an update attempt reads as
     * already updated.
     */
    public boolean getPushIdUpdated() {
        return preferences.getBoolean("PUSH_ID_UPDATED", true);
    }

    public void setLastTimeStamp(Long timeStamp) {
        editor = preferences.edit();
        editor.putLong("LAST_TIMESTAMP", timeStamp);
        editor.apply();
    }

    public Long getLastTimeStamp() {
        return preferences.getLong("LAST_TIMESTAMP", 0);
    }

    public void setAttestedUntil(Long attestedUntil) {
        editor = preferences.edit();
        editor.putLong("ATTESTED_UNTIL", attestedUntil);
        editor.apply();
    }

    public Long getAttestedUntil() {
        return preferences.getLong("ATTESTED_UNTIL", 0);
    }

    /**
     * The key is "NEWS-" followed by the current versionName, so each new app version starts with
     * its news not yet understood.
     */
    public boolean areNewsUnderstood() {
        return preferences.getBoolean("NEWS-" + getApplicationVersion(), false);
    }

    public void understandNews() {
        editor = preferences.edit();
        editor.putBoolean("NEWS-" + getApplicationVersion(), true);
        editor.apply();
    }

    /**
     * The alias itself is the key, so these entries share one namespace with the fixed keys in
     * this class.
     */
    public void setTokenCertificate(String privateKeyAlias, String certificate) {
        editor = preferences.edit();
        editor.putString(privateKeyAlias, certificate);
        editor.apply();
    }

    public String getTokenCertificate(String privateKeyAlias) {
        return preferences.getString(privateKeyAlias, "");
    }

    public void removeTokenCertificate(String privateKeyAlias) {
        editor = preferences.edit();
        editor.remove(privateKeyAlias);
        editor.apply();
    }

    public String getSeed() {
        return preferences.getString("SEED", "");
    }

    public void setWasRated(Boolean wasRated) {
        editor = preferences.edit();
        editor.putBoolean("WAS_RATED", wasRated);
        editor.apply();
    }

    public Boolean getWasRated() {
        return preferences.getBoolean("WAS_RATED", false);
    }

    public void setAskToRate(Boolean askToRate) {
        editor = preferences.edit();
        editor.putBoolean("ASK_TO_RATE", askToRate);
        editor.apply();
    }

    public Boolean getAskToRate() {
        return preferences.getBoolean("ASK_TO_RATE", false);
    }

}
