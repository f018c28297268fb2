/*
 * Receives Firebase pushes and token refreshes. A new token is stored in preferences and sent to
 * the server for the local device; when that fails, an error notification is shown and
 * TokenUpdaterService is started. A push of a known type is saved once as a Notification row, and
 * then a secure web-service task is started with an action name. A local broadcast with that
 * action and an OK result opens the approval screen, but only after the server reports the request
 * as still waiting and not expired. The static save and show methods are also called from outside
 * this class.
 */
package br.gov.tordetra.smartcert.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.gov.tordetra.smartcert.Environment;
import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.SmartCert;
import br.gov.tordetra.smartcert.models.Device;
import br.gov.tordetra.smartcert.models.Notification;
import br.gov.tordetra.smartcert.models.NotificationStatus;
import br.gov.tordetra.smartcert.models.PushIdDTO;
import br.gov.tordetra.smartcert.preferences.Preferences;
import br.gov.tordetra.smartcert.refreshers.Results;
import br.gov.tordetra.smartcert.security.AttestationManager;
import br.gov.tordetra.smartcert.ui.activities.AuthorizationActivity;
import br.gov.tordetra.smartcert.ui.activities.AuthorizationThirdPartActivity;
import br.gov.tordetra.smartcert.ui.asynctasks.NotificationStatusTask;
import br.gov.tordetra.smartcert.ui.asynctasks.TaskResult;
import br.gov.tordetra.smartcert.ui.utils.ErrorHandler;
import br.gov.tordetra.smartcert.ws.DeviceWS;
import br.gov.tordetra.smartcert.ws.RestService;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsService extends FirebaseMessagingService {

    /**
     * The three tipo values a push can carry; onMessageReceived and NotificationBroadcastReceiver
     * route on them, and TYPE_AUTH_REQUEST is also the key under which its status check is sent.
     */
    public static final String TYPE_AUTH_REQUEST = "assinatura_driver";
    public static final String TYPE_SIGN_THIRD_PART_REQUEST = "assinatura_aplicativo";
    public static final String TYPE_AUTH_THIRD_PART_REQUEST = "autenticacao_aplicativo";
    /**
     * Key of the one-time code; it stays in the stored notification JSON but is removed before
     * saveNotificationAuth logs that JSON.
     */
    public static final String SECRET_OTP = "otp";
    /**
     * Same key text as PUSH_APPLICATION, so both read the same push field.
     */
    public static final String THIRD_PART_APPLICATION_NAME = "nomeAplicativo";
    public static final String PUSH_REQUEST_ID = "idSolicitacao";
    public static final String PUSH_CERTIFICATE_ID = "idCertificado";
    public static final String PUSH_COMPUTER_ID = "idMaquina";
    public static final String PUSH_DATA_TYPE = "tipo";
    public static final String PUSH_APPLICATION = "nomeAplicativo";
    public static final String PUSH_THIRD_PART_AUTHENTICATION_NI  = "ni";
    private RestService smartCertAPI;
    private AttestationManager attestationManager;
    /**
     * Fixed id, so a repeated connection failure replaces the shown error notification instead of
     * adding another.
     */
    public static final int NOTIFICATION_ID_ERROR_CONNECTION = 524561;
    /**
     * Kept in fields so that the next push can unregister the receivers set up for the previous
     * one.
     */
    private BroadcastReceiver receiverComputer = null;
    private BroadcastReceiver receiverThird = null;
    /*
    A intenção declarada abaixo tem como objetivo acessar a variável de Classe message, somente declarada uma vez, podendo ser acessada dentro dos métodos
     */
    private RemoteMessage message = null;

    public NotificationsService() {
    }

    /**
     * Firebase calls this when the registration token changes. The token is saved with the updated
     * flag cleared first, so if the server update below fails or no device is registered, the flag
     * stays false for later retries to see.
     */
    @Override
    public void onNewToken(String newToken) {
        super.onNewToken(newToken);
        if (newToken != null) {

            Preferences.instance(this).setPushId(newToken);
            Preferences.instance(this).setPushIdUpdated(false);

            Environment.serproidLog("NotificationsService - Obtido Novo Push Id: " + newToken);

            // An empty token is stored but not sent to the server.
            if (!newToken.isEmpty()) {
                tryUpdateDevice(newToken);

            }
        }
    }

    /**
     * Sends the token to the server for the locally registered device; with no device nothing is
     * sent. The local Device row gets the new push id before the request, so it holds the new
     * value even when the request fails.
     */
    private void tryUpdateDevice(String newToken) {

        if (newToken != null) {
            Device device = SmartCert.device();
            if (device != null) {
                PushIdDTO requestBody = new PushIdDTO(newToken);
                device.pushId = newToken;
                device.save();
                smartCertAPI = new RestService(this);
                DeviceWS deviceWS = smartCertAPI.createDeviceWS();

                try {
                    // execute() runs the request synchronously on the calling thread. A success
                    // marks the push id as updated; an HTTP error status and an IOException both
                    // lead to handleNoConnection.
                    if (deviceWS.updatePushId(device.getId(), requestBody).execute().isSuccessful()) {
                        //Salva "PushIdAtualizado" em Preferences como true.
                        Preferences.instance(this).setPushIdUpdated(true);
                    } else {
                        handleNoConnection();
                    }
                } catch (IOException e) {
                    handleNoConnection();
                }

            }
        }
    }

    /**
     * Runs for each received push. The message is stored in the field before
     * setUpBroadcastReceiver because that method captures the field into its receivers. The
     * receivers are registered before performSecureWSTask, so they are already listening when the
     * task is started.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Created on the first push and reused by this service instance for later pushes.
        if(attestationManager == null) {
            attestationManager = new AttestationManager(this);
        }
        this.message = remoteMessage;
        Map<String, String> pushData = remoteMessage.getData();
        // A push without tipo matches neither branch below and is ignored, apart from the receiver
        // setup.
        String tipoNotification = pushData.get(PUSH_DATA_TYPE);
        setUpBroadcastReceiver();
        Log.d("[NotService]", remoteMessage.getMessageId());

            String requestId = remoteMessage.getData().get(PUSH_REQUEST_ID);
            if (TYPE_AUTH_REQUEST.equals(tipoNotification)) {
                // Rejected when the request ID is missing, as the approval screen is opened by it.
                if (requestId == null) {
                    FirebaseCrashlytics.getInstance().recordException(new Exception("Tentativa de Autenticação com IDs incorretos."));
                } else {
                    this.saveNotificationAuth(remoteMessage);
                    // The action name equals the IntentFilter of receiverComputer, which links
                    // this task's result to the computer approval flow.
                    attestationManager.performSecureWSTask("COMPUTER_NOTIFICATION_SERVICE");
                }
            }

            // Both third-party types share one path; the type itself is passed on so that the
            // stored record and the later status check use it.
            if (TYPE_AUTH_THIRD_PART_REQUEST.equals(tipoNotification) || TYPE_SIGN_THIRD_PART_REQUEST.equals(tipoNotification)) {
                if (requestId != null) {
                    NotificationsService.saveNotificationThirdRequest(tipoNotification, remoteMessage);
                    // Matches the IntentFilter of receiverThird.
                    attestationManager.performSecureWSTask("THIRD_NOTIFICATION_SERVICE");
                } else {
                    FirebaseCrashlytics.getInstance().recordException(new Exception("Tentativa de Autenticação de Terceiros com IDs incorretos."));
                }
            }

    }

    /*Caso não consiga realizar o update do PushID, será exibida uma notificação de erro e será iniciado o Service para atualizar o Token*/
    private void handleNoConnection() {
        // Shows the error first, then starts TokenUpdaterService to retry the update.
        showErrorNotification();
        startService(new Intent(this, TokenUpdaterService.class));
    }

    /**
     * Builds the notification through LocalNotificationUtils, which also creates its channel on
     * Android O and later, and posts it under NOTIFICATION_ID_ERROR_CONNECTION.
     */
    private void showErrorNotification() {
        String title = getString(R.string.notification_conn_problem_title);
        String body = getString(R.string.notification_conn_problem_message);

        LocalNotificationUtils utils = new LocalNotificationUtils(this);

        NotificationCompat.Builder errorMessage = utils.getLocalErrorNotification(title, body);
        utils.getNotificationManager().notify(NOTIFICATION_ID_ERROR_CONNECTION, errorMessage.build());
    }

    /**
     * Records a computer signature request as a Notification row holding JSON text. Nothing is
     * written when a row for the same request id and type already exists, so a request delivered
     * twice is stored once.
     */
    public static void saveNotificationAuth(RemoteMessage remoteMessage){
        String idSolicitacao    =   remoteMessage.getData().get(PUSH_REQUEST_ID);
        String idCertificado    =   remoteMessage.getData().get(PUSH_CERTIFICATE_ID);
        String idMaquina        =   remoteMessage.getData().get(PUSH_COMPUTER_ID);
        String nomeAplicativo   =   remoteMessage.getData().get(PUSH_APPLICATION);
        String otp              =   remoteMessage.getData().get(SECRET_OTP);

        JSONObject notificationJson = new JSONObject();

        Calendar calendar = Calendar.getInstance();
        // createdAt is written with this fixed pattern in the device's default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");


        // The duplicate check works on the stored JSON text. For request id 42 the patterns are
        // %"idSolicitacao":"42"% and %"typeNotification":"assinatura_driver"%, which match the
        // text that the put calls below produce.
        List<Notification> notificationList = Notification.findWithQuery(Notification.class, "SELECT * FROM notification WHERE message like ? and message like ?", "%\"" + PUSH_REQUEST_ID + "\":\"" + idSolicitacao + "\"%", "%\"typeNotification\":\"" + TYPE_AUTH_REQUEST + "\"%");
        try {
            // The JSON is filled only when no row exists, so for a duplicate the later log shows
            // an empty object.
            if(notificationList.size() == 0){
                Notification notification = new Notification();
                notificationJson.put("typeNotification", NotificationsService.TYPE_AUTH_REQUEST);
                notificationJson.put(PUSH_REQUEST_ID, idSolicitacao);
                notificationJson.put(PUSH_CERTIFICATE_ID, idCertificado);
                notificationJson.put(PUSH_COMPUTER_ID, idMaquina);
                notificationJson.put(PUSH_APPLICATION, nomeAplicativo);
                notificationJson.put(SECRET_OTP, otp);
                notificationJson.put("createdAt", dateFormat.format(calendar.getTime()));
                notification.setMessage(notificationJson.toString());
                notification.save();
            }
        } catch (JSONException e) {
            Log.d("[saveNotificationAuth]:", e.getMessage());
        }

        // O OTP não deve aparecer no log
        notificationJson.remove(SECRET_OTP);
        // Runs after the row is saved, so the stored record keeps the OTP while the logged text
        // does not.
        Log.d("[saveNotificationAuth]:", notificationJson.toString());

    }

    /**
     * Applies the same store-once rule as saveNotificationAuth to the two third-party types, keyed
     * by request id and the given type. It stores the ni value instead of the certificate and
     * machine ids.
     */
    public static void saveNotificationThirdRequest(String tipoNotification, RemoteMessage remoteMessage){

        String idSolicitacao            =   remoteMessage.getData().get(PUSH_REQUEST_ID);
        String nomeAplicativo           =   remoteMessage.getData().get(PUSH_APPLICATION);
        String thirdNIAutenticacao      =   remoteMessage.getData().get(PUSH_THIRD_PART_AUTHENTICATION_NI);
        String otp                      =   remoteMessage.getData().get(SECRET_OTP);

        JSONObject notificationJson = new JSONObject();

        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");


        List<Notification> notificationList = Notification.findWithQuery(Notification.class, "SELECT * FROM notification WHERE message like ? and message like ?", "%\"" + PUSH_REQUEST_ID + "\":\"" + idSolicitacao + "\"%", "%\"typeNotification\":\"" + tipoNotification + "\"%");
        try {
            if(notificationList.size() == 0){
                Notification notification = new Notification();
                notificationJson.put("typeNotification", tipoNotification);
                notificationJson.put(PUSH_REQUEST_ID, idSolicitacao);
                notificationJson.put(PUSH_APPLICATION, nomeAplicativo);
                notificationJson.put(PUSH_THIRD_PART_AUTHENTICATION_NI, thirdNIAutenticacao);
                notificationJson.put(SECRET_OTP, otp);
                notificationJson.put("createdAt", dateFormat.format(calendar.getTime()));
                notification.setMessage(notificationJson.toString());
                notification.save();
            }
        } catch (JSONException e) {
            Log.d("[saveNotificationThir]:", e.getMessage());
        }

        // Logs how many rows were found before saving: 0 means no row existed before this call,
        // and any other count means it was a duplicate and nothing was saved.
        Log.d("[saveNotificationThir]:", String.valueOf(notificationList.size()));
    }

    /**
     * Asks the server for the status of one computer request and opens AuthorizationActivity only
     * if the request is still waiting and not expired; otherwise an expiry message is shown.
     * NotificationStatusTask makes the request, and the screen work happens in its onPostExecute.
     */
    public static void showAuthenticationActivity(final Context context, final String idRequest, final String idCert, final String idComputer, final String application) {

        List<Long> idNotification = new ArrayList<>();
        Map<String, List<Long>> mapNotification = new HashMap<>();

        // The id must be numeric text, since Long.valueOf throws NumberFormatException otherwise;
        // for example, "42" gives 42 and the request map {assinatura_driver=[42]}.
        idNotification.add(Long.valueOf(idRequest));

        mapNotification.put(NotificationsService.TYPE_AUTH_REQUEST, idNotification);

        new NotificationStatusTask(context) {
            @Override
            protected void onPostExecute(TaskResult<List<NotificationStatus>> result) {

                // A failed status call shows nothing at all.
                if (result.isSuccessful()) {
                    List<NotificationStatus> notifications = result.getResult();

                    try {
                        // Picks the status whose id equals the requested one. Iterables.find
                        // throws NoSuchElementException when none matches; that is caught below,
                        // so no screen and no message appear.
                        final NotificationStatus notificationStatus = Iterables.find(notifications, new Predicate<NotificationStatus>() {
                            @Override
                            public boolean apply(@Nullable NotificationStatus input) {
                                return input.getId().equals(idNotification.get(0));
                            }
                        });

                        // Both conditions are needed: an expired request, or one no longer in
                        // AGUARDANDO, gets the expiry message instead.
                        if (!notificationStatus.isExpirado() && notificationStatus.getStatus() == NotificationStatus.Status.AGUARDANDO) {

                            Vibrator v =  (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                            // Vibrates for 500 ms and plays the default notification sound before
                            // opening the screen.
                            v.vibrate(500);

                            NotificationsService.playSoundNotification(context);
                            Intent intent = new Intent(context, AuthorizationActivity.class);
                            intent.putExtra("idSolicitacao", idRequest);
                            intent.putExtra("idCertificado", idCert);
                            intent.putExtra("idMaquina", idComputer);
                            intent.putExtra("nomeAplicativo", application);
                            // NEW_TASK is needed because the context may be a service rather than
                            // an activity.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }else{
                            String message = context.getString(R.string.SOLICITACAO_EXPIRADA);
                            ErrorHandler.handle(context, message);
                        }
                    } catch (NoSuchElementException e) {
                        // Do Nothing
                    }
                }
            }
        }.execute(mapNotification);
    }

    /**
     * Third-party counterpart of showAuthenticationActivity: the request map is keyed by the given
     * type instead of TYPE_AUTH_REQUEST, and AuthorizationThirdPartActivity receives the type,
     * application name and ni.
     */
    public static void showAuthenticationThirdPartActivity(final Context context, final String idAuth, final String type, final String aplicativo, final String niAuth) {

        List<Long> idNotification = new ArrayList<>();
        Map<String, List<Long>> mapNotification = new HashMap<>();

        idNotification.add(Long.valueOf(idAuth));

        mapNotification.put(type, idNotification);

        new NotificationStatusTask(context) {
            @Override
            protected void onPostExecute(TaskResult<List<NotificationStatus>> result) {

                if (result.isSuccessful()) {
                    List<NotificationStatus> notifications = result.getResult();

                    try {
                        final NotificationStatus notificationStatus = Iterables.find(notifications, new Predicate<NotificationStatus>() {
                            @Override
                            public boolean apply(@Nullable NotificationStatus input) {
                                return input.getId().equals(idNotification.get(0));
                            }
                        });

                        // Same rule as in the computer flow: only a waiting, unexpired request
                        // opens the screen.
                        if (!notificationStatus.isExpirado() && notificationStatus.getStatus() == NotificationStatus.Status.AGUARDANDO) {

                            Vibrator v =  (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                            v.vibrate(500);

                            NotificationsService.playSoundNotification(context);
                            Intent intent = new Intent(context, AuthorizationThirdPartActivity.class);
                            intent.putExtra("idSolicitacao", idAuth);
                            intent.putExtra("tipo", type);
                            intent.putExtra("nomeAplicativo",aplicativo);
                            intent.putExtra(PUSH_THIRD_PART_AUTHENTICATION_NI,niAuth);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);

                        }else{
                            String message = context.getString(R.string.SOLICITACAO_EXPIRADA);
                            ErrorHandler.handle(context, message);
                        }
                    } catch (NoSuchElementException e) {
                        // Do Nothing
                    }
                }
            }
        }.execute(mapNotification);
    }

    /**
     * Instance shortcuts used by the receivers, which pass this service as the context.
     */
    private void showAuthenticationActivity(final String idRequest, final String idCert, final String idComputer, final String application) {
        showAuthenticationActivity(this,idRequest,idCert,idComputer,application);
    }

    private void showAuthenticationThirdPartActivity(final String idAuth, final String type, final String aplicativo, final String niAuth){
        showAuthenticationThirdPartActivity(this, idAuth, type, aplicativo, niAuth);
    }

    /**
     * Plays the system default notification sound. Any failure, including getRingtone returning
     * null, is printed and ignored, so the approval screen still opens.
     */
    private static void playSoundNotification(Context context) {
        try {
            Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(context, notificationSound);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each receiver unregisters both when it fires, so only the first result after a push is acted
     * on. Results other than OK show nothing. The receivers of an earlier push are replaced.
     */
    private void setUpBroadcastReceiver() {
        // Copied into a final local so each pair of receivers keeps the push it was created for,
        // even after a later push overwrites the field.
        final RemoteMessage message = this.message;
        // Removes the pair left from an earlier push before new ones are created.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverComputer);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverThird);
        receiverComputer = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The outcome is read from the RESULT extra as a Results value.
                Results results = (Results) intent.getSerializableExtra("RESULT");
                LocalBroadcastManager.getInstance(NotificationsService.this).unregisterReceiver(receiverThird);
                LocalBroadcastManager.getInstance(NotificationsService.this).unregisterReceiver(receiverComputer);
                switch (results) {
                    case OK:
                        // Data comes from the push these receivers were set up for.
                        String idRequest = message.getData().get(PUSH_REQUEST_ID);
                        String idCert = message.getData().get(PUSH_CERTIFICATE_ID);
                        String idComputer = message.getData().get(PUSH_COMPUTER_ID);
                        String application = message.getData().get(PUSH_APPLICATION);
                        showAuthenticationActivity(idRequest, idCert, idComputer, application);
                        break;
                }
            }
        };
        // Same pattern for third-party requests, reading the type, request id, application name
        // and ni from the captured push.
        receiverThird = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Results results = (Results) intent.getSerializableExtra("RESULT");
                LocalBroadcastManager.getInstance(NotificationsService.this).unregisterReceiver(receiverThird);
                LocalBroadcastManager.getInstance(NotificationsService.this).unregisterReceiver(receiverComputer);
                switch (results) {
                    case OK:
                        String type = message.getData().get(PUSH_DATA_TYPE);
                        String idAuth = message.getData().get(PUSH_REQUEST_ID);
                        String aplicativo = message.getData().get(PUSH_APPLICATION);
                        String niAuth = message.getData().get(PUSH_THIRD_PART_AUTHENTICATION_NI);
                        showAuthenticationThirdPartActivity(idAuth, type, aplicativo , niAuth);
                        break;
                }
            }
        };
        // Each receiver listens only for its own action, the same strings that onMessageReceived
        // passes to performSecureWSTask.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiverComputer, new IntentFilter("COMPUTER_NOTIFICATION_SERVICE"));
        LocalBroadcastManager.getInstance(this).registerReceiver(receiverThird,new IntentFilter("THIRD_NOTIFICATION_SERVICE"));
    }
}
