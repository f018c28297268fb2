/*
 * Application class that wires up app-wide services at startup and tracks whether any activity is
 * visible. The constructor keeps a weak reference to the instance so static code can reach a
 * Context through getSerproIDContext. The REST client, and the web-service interfaces built from
 * it, are created on first request and then reused from static fields. The lifecycle callbacks
 * count started activities, ignoring stop/start pairs caused by configuration changes, and log
 * when the count reaches or leaves zero.
 */
package br.gov.tordetra.smartcert;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import br.gov.tordetra.smartcert.models.Device;
import br.gov.tordetra.smartcert.notifications.ExpirationCheckerService;
import br.gov.tordetra.smartcert.ws.CertificateWS;
import br.gov.tordetra.smartcert.ws.DeviceBeforeRegistrationWS;
import br.gov.tordetra.smartcert.ws.RestService;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.orm.SugarContext;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;

import java.lang.ref.WeakReference;

public class SmartCert extends MultiDexApplication implements Application.ActivityLifecycleCallbacks {
    private static RestService restService;
    private static CertificateWS certificateWS;
    private static DeviceBeforeRegistrationWS deviceBeforeRegistrationWS;
    /**
     * Weak, so this static field does not by itself keep the Application alive.
     */
    private static WeakReference<SmartCert> smartCertWeakReference;
    private static Device device;
    private int currentlyStartedActivities = 0;
    /**
     * Set when a stopping activity is being recreated, and consumed by the next onActivityStarted.
     */
    private boolean isActivityChanging = false;

    public SmartCert() {
        super();
        smartCertWeakReference = new WeakReference<>(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Loads secondary dex files before onCreate runs, so startup code can reach classes
        // outside the main dex.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(this);
        // Must run before any read or write of a SugarRecord model.
        SugarContext.init(this);
        ExpirationCheckerService.setAlarm(this);
        try {
            // If the security provider cannot be updated, the failure is ignored and startup
            // continues.
            ProviderInstaller.installIfNeeded(getApplicationContext());
        } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
        }
        // init PDFBox for new PDF document
        PDFBoxResourceLoader.init(getApplicationContext());
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        SugarContext.terminate();
    }

    public static Device device() {
        if (device == null) {
            // Cached after the first non-null result; a null result is looked up again on the next
            // call.
            device = Device.get();
        }
        return device;
    }

    private static RestService getRestService() {
        if (restService == null) {
            // Built once from the application context; both web-service getters share this
            // instance.
            restService = new RestService(getSerproIDContext());
        }
        return restService;
    }

    //getters for singleton instances
    public static DeviceBeforeRegistrationWS getDeviceBeforeRegistrationWS() {
        if (deviceBeforeRegistrationWS == null) {
            deviceBeforeRegistrationWS = getRestService().createDeviceBeforeRegistration();
        }
        return deviceBeforeRegistrationWS;
    }

    public static CertificateWS getCertificateWS() {
        if (certificateWS == null) {
            certificateWS = getRestService().createCertificateWS();
        }
        return certificateWS;
    }

    public static Context getSerproIDContext() {
        return smartCertWeakReference.get();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivitySaveInstanceState(final Activity activity, final Bundle savedInstanceState) {
    }

    @Override
    public void onActivityDestroyed(final Activity activity) {
    }

    @Override
    public void onActivityPaused(final Activity activity) {
    }

    @Override
    public void onActivityResumed(final Activity activity) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // A start that follows a configuration-change stop is the same activity being recreated,
        // so it is not counted again; later starts are.
        if (!isActivityChanging) {
            currentlyStartedActivities++;
            if (currentlyStartedActivities == 1) {
                Environment.serproidLog("SerproID entrou em primeiro plano...");
            }
        }
        isActivityChanging = false;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // On a rotation the flag becomes true here and the count stays where it was, for example
        // at 1; the following start then resets the flag without counting.
        isActivityChanging = activity.isChangingConfigurations();
        if (!isActivityChanging) {
            currentlyStartedActivities--;
            if (currentlyStartedActivities == 0) {
                Environment.serproidLog("SerproID saiu do primeiro plano...");
            }
        }
    }
}
