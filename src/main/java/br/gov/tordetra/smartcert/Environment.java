/*
 * Shared constants and static helpers: date patterns, default output file names and two error
 * reporters. Each reportError overload builds one pipe-separated line that starts with device
 * details and the app version from Preferences. It passes that line to serproidLog and records it
 * in Firebase Crashlytics as a non-fatal Error.
 */
package br.gov.tordetra.smartcert;

import android.os.Build;

import br.gov.tordetra.smartcert.preferences.Preferences;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Date;

import okhttp3.Request;

public class Environment {
    public static final String KEYNAME = "SmartCertKeyName";
    public static final String DATE_PATTERN = "dd/MM/yyyy HH:mm:ss";
    /**
     * Same text as DATE_PATTERN, so server and display strings format identically.
     */
    public static final String DATE_SERVER_PATTERN = "dd/MM/yyyy HH:mm:ss";
    public static final String DATE_ONLY_PATTERN = "dd/MM/yyyy";
    public static final String P7S_EXTENSION = ".p7s";

    public static void showTaskInfo() {
    }

    public static void serproidLog(String s) {
    }

    public static String getDefaultZipFileName() {
        // Uses milliseconds since the epoch, so calls made in different milliseconds yield
        // different names.
        return "serproid-" + new Date().getTime() + ".zip";
    }

    public static String getDefaultSignedPDFName(String baseFileName) {
        // For example "contrato" becomes "contrato-assinado.pdf"; any extension already on the
        // input is kept.
        return baseFileName + "-assinado.pdf";
    }

    public static void reportError(Long referenceOrDeviceId, int httpCode, Request request, String errorString) {
        // Any failure while building or recording the line, such as a null request reaching
        // request.url(), is caught below, so reporting never throws to the caller.
        try {
            String deviceInfo = "Device: " + Build.MANUFACTURER + "; " + Build.MODEL + "; " + Build.DEVICE + "; " + Build.VERSION.SDK_INT + "; " + Preferences.instance(SmartCert.getSerproIDContext()).getApplicationVersion();
            String referenceOrDeviceIdStr = "ReferenceNumber or DeviceID: " + referenceOrDeviceId;
            String requestStr = "Request: " + request.url();
            String httpCodeStr = "HttpCode: " + httpCode;
            String errorStr = "Response: " + errorString;
            String logString = deviceInfo + "|" + referenceOrDeviceIdStr + "|" + requestStr + "|" + httpCodeStr + '|' + errorStr;

            Environment.serproidLog(logString);
            FirebaseCrashlytics.getInstance().recordException(new Error(logString));
        } catch (Exception e) {
            Environment.serproidLog("Erro logando erro no Crashlytics...");
        }
    }

    /**
     * Same line format, but it names the screen and function instead of the request and HTTP
     * status.
     */
    public static void reportError(String activity, String function, String errorString) {
        try {
            String deviceInfo = "Device: " + Build.MANUFACTURER + "; " + Build.MODEL + "; " + Build.DEVICE + "; " + Build.VERSION.SDK_INT + "; " + Preferences.instance(SmartCert.getSerproIDContext()).getApplicationVersion();
            String activityStr = "Activity: " + activity;
            String functionStr = "Function: " + function;
            String errorMessage = "Error: " + errorString;
            String logString = deviceInfo + "|" + activityStr + "|" + functionStr + "|" + errorMessage;

            Environment.serproidLog(logString);
            FirebaseCrashlytics.getInstance().recordException(new Error(logString));
        } catch (Exception e) {
            Environment.serproidLog("Erro logando erro no Crashlytics...");
        }
    }
}
