package br.gov.tordetra.smartcert.host;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.SmartCert;
import br.gov.tordetra.smartcert.models.Certificate;
import br.gov.tordetra.smartcert.models.Device;
import br.gov.tordetra.smartcert.notifications.NotificationsService;
import br.gov.tordetra.smartcert.preferences.Preferences;
import br.gov.tordetra.smartcert.security.ObfuscateKeyInstallation;
import br.gov.tordetra.smartcert.ui.asynctasks.CreateCertificateKeyTask;
import br.gov.tordetra.smartcert.ws.Config;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * What is around the phone, for runs and tests under Robolectric. start() (first thing in a run or
 * test) starts the API server's stand-in (ApiServer, one per class loader, emptied on each start)
 * and points ws/Config at it through the system property "smartcert.server", installs the keystore's
 * stand-in (DeviceKeyStore), clears what a new app process would not hold, and plays the push
 * service: FirebaseMessaging.getToken() answers with pushToken() without asking Google,
 * newToken() hands NotificationsService a new token, push() delivers a data message as the phone
 * does (the raw intent to NotificationBroadcastReceiver, then NotificationsService.onMessageReceived)
 * and deliverPushes() delivers the server's pushes to this phone. seedDevice, seedLegacyDevice and
 * seedCertificate make a phone known to both sides. SafetyNet answers through ShadowSafetyNetClient.
 */
public final class Host {

    public static final String SERVER_PROPERTY = "smartcert.server";
    private static final String PUSH_ACTION = "com.google.android.c2dm.intent.RECEIVE";

    private static ApiServer server;
    private static String pushToken;
    private static NotificationsService notificationsService;
    /** The screens created since the last start() that are not destroyed yet. */
    private static final List<Activity> activities = new ArrayList<>();

    private Host() {
    }

    /** Starts (or empties) the server and sets up the phone's surroundings; returns the server. */
    public static ApiServer start() {
        Application app = RuntimeEnvironment.getApplication();
        try {
            activities.clear();
            app.registerActivityLifecycleCallbacks(new ActivityTracker());
            if (server == null) {
                server = new ApiServer();
                System.setProperty(SERVER_PROPERTY, server.address());
            }
            server.reset();
            if (!Config.URL.startsWith(server.address())) {
                throw new IllegalStateException("ws.Config was read before Host.start(): " + Config.URL);
            }
            DeviceKeyStore.install();
            // a new process: no cached device or web services, no counted keys
            setStatic(SmartCert.class, "device", null);
            setStatic(SmartCert.class, "restService", null);
            setStatic(SmartCert.class, "certificateWS", null);
            setStatic(SmartCert.class, "deviceBeforeRegistrationWS", null);
            setStatic(CreateCertificateKeyTask.class, "count", 0);
            // nor the local broadcast receivers of the screens an earlier run left open
            setStatic(LocalBroadcastManager.class, "mInstance", null);
            // nor FileProvider roots in an earlier run's storage; public folders (Download) lie in the external storage, as on the phone
            setStatic(FileProvider.class, "sCache", new HashMap<>());
            ShadowEnvironment.setExternalStoragePublicDirectory(android.os.Environment.getExternalStorageDirectory().toPath());
            // Firebase for this app, with a token the push service has already given it
            FirebaseApp.clearInstancesForTest();
            setStatic(FirebaseMessaging.class, "store", null);
            pushToken = "push-" + UUID.randomUUID();
            saveToken(app, pushToken);
            FirebaseApp.initializeApp(app);
            notificationsService = null;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return server;
    }

    /**
     * Ends a run (a test's @After): the background tasks still running end on the screens that
     * started them, then the screens close, so that nothing of this run reaches the next one.
     */
    public static void stop() {
        try {
            settle();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        for (Activity activity : new ArrayList<>(activities)) {
            ReflectionHelpers.callInstanceMethod(activity, "performDestroy");
        }
        activities.clear();
    }

    public static ApiServer server() {
        return server;
    }

    /** The token the push service gave this phone (FirebaseMessaging.getToken()). */
    public static String pushToken() {
        return pushToken;
    }

    /** A registered phone: its key in the keystore, on the server, and the device row, push id and JWT in the app. */
    public static Device seedDevice(String name) {
        Application app = RuntimeEnvironment.getApplication();
        try {
            ApiServer.DeviceRecord record = server.seedDevice(name, pushToken, new ObfuscateKeyInstallation(app).getDevicePublicKeyAsPem());
            Preferences.instance(app).setHasEverBeenReliable(true);
            return phone(app, record);
        } catch (ApiServer.Failure e) {
            throw new IllegalStateException(e);
        }
    }

    /** A phone registered before attestation: the server has no key for it and the app was never marked reliable. */
    public static Device seedLegacyDevice(String name) {
        Application app = RuntimeEnvironment.getApplication();
        return phone(app, server.seedLegacyDevice(name, pushToken));
    }

    private static Device phone(Context context, ApiServer.DeviceRecord record) {
        Preferences.instance(context).setPushId(pushToken);
        Preferences.instance(context).setJWT(server.issueToken(record.id));
        return Device.create(record.id, record.name, null, pushToken, false, null);
    }

    /**
     * A certificate installed on the device, on both sides: the app's row holds the installation
     * secret wrapped by its installation key. Without keyOnPhone the key is gone from the keystore,
     * as after a restore, which UpdateService repairs.
     */
    public static Certificate seedCertificate(long deviceId, String name, String ni, boolean keyOnPhone) {
        ApiServer.CertificateRecord record = server.seedCertificate(deviceId, name, ni);
        Certificate certificate = Certificate.create(name);
        certificate.setId(record.id);
        certificate.ni = ni;
        certificate.ac = record.ac;
        certificate.owner = name;
        certificate.expiration = record.expiration;
        certificate.expirado = false;
        certificate.installation = record.installation;
        certificate.checagemPinNecessaria = record.pinCheckRequired;
        certificate.charade = record.chave;
        new ObfuscateKeyInstallation(RuntimeEnvironment.getApplication()).maskKeyInstallation(certificate);
        if (!keyOnPhone) {
            DeviceKeyStore.delete(record.installation);
        }
        return certificate;
    }

    /** The push service hands the phone a new token: FirebaseMessaging keeps it and NotificationsService.onNewToken runs. */
    public static String newToken() {
        try {
            pushToken = "push-" + UUID.randomUUID();
            saveToken(RuntimeEnvironment.getApplication(), pushToken);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        notificationsService().onNewToken(pushToken);
        shadowOf(Looper.getMainLooper()).idle();
        return pushToken;
    }

    /** Delivers a data message as the phone does: the raw push intent to the app's receivers, then NotificationsService. */
    public static void push(Map<String, String> data) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(PUSH_ACTION).setPackage(app.getPackageName());
        RemoteMessage.Builder message = new RemoteMessage.Builder(pushToken).setMessageId(UUID.randomUUID().toString());
        for (Map.Entry<String, String> entry : data.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
            message.addData(entry.getKey(), entry.getValue());
        }
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        notificationsService().onMessageReceived(message.build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Delivers the server's pushes addressed to this phone's token that were not delivered yet; returns how many. */
    public static int deliverPushes() {
        int delivered = 0;
        for (ApiServer.Push push : server.pushes()) {
            if (!push.delivered && pushToken.equals(push.to)) {
                push.delivered = true;
                push(push.data);
                delivered++;
            }
        }
        return delivered;
    }

    /** Runs the main looper until the condition holds (background tasks reach the server meanwhile); false after the timeout. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Lets the background tasks still running end on the screens that started them (10 s at most). */
    private static void settle() throws InterruptedException {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 10000;
        int quiet = 0;
        while (quiet < 2 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty() ? quiet + 1 : 0;
            Thread.sleep(20);
        }
    }

    private static NotificationsService notificationsService() {
        if (notificationsService == null) {
            notificationsService = Robolectric.buildService(NotificationsService.class).create().get();
        }
        return notificationsService;
    }

    /** Writes the token where FirebaseMessaging keeps the one it got (its Store), for the default app. */
    private static void saveToken(Context context, String token) throws Exception {
        Class<?> store = Class.forName("com.google.firebase.messaging.Store");
        Constructor<?> constructor = store.getDeclaredConstructor(Context.class);
        constructor.setAccessible(true);
        Method save = store.getDeclaredMethod("saveToken", String.class, String.class, String.class, String.class);
        save.setAccessible(true);
        @SuppressWarnings("deprecation")
        int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        save.invoke(constructor.newInstance(context), "", context.getString(R.string.gcm_defaultSenderId), token, String.valueOf(versionCode));
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Keeps activities: each created screen until it is destroyed. */
    private static final class ActivityTracker implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            activities.add(activity);
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            activities.remove(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }
    }
}
