package br.gov.tordetra.smartcert.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.ui.activities.GeralActivity;

/**
 * Wraps the caller's context and owns the error channel and the connection-error notification it
 * builds.
 */
public class LocalNotificationUtils extends ContextWrapper {

    //Criando uma chave para referencia a notification
    public static final String ERROR_CHANNEL_ID = "br.gov.tordetra.smartcert.notifications.ERROR";
    //Criando variavel para mensagem ao usuario
    public static final String ERROR_CHANNEL_NAME = "Erro Interno";

    //Instanciando a classe NotificationManager
    private NotificationManager notificationManager;

    public LocalNotificationUtils(Context base) {
        super(base);

        // Notification channels exist only from Android O. On older versions the builder below is
        // created without a channel ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Runs on every construction. Recreating an existing channel ID keeps the user's
            // settings and only updates its name and description.
            createChannels();
        }
    }

    //Método para chamar a criação da Notification channel
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createChannels() {
        //objeto para criar a Notification channel
        //O Channel possui 3 paramentros importantes, ID, nome e importancia
        NotificationChannel errorChannel = new NotificationChannel(ERROR_CHANNEL_ID, ERROR_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);

        //Desabilitando luzes e vibração do channel
        errorChannel.enableLights(false);
        errorChannel.enableVibration(false);
        errorChannel.setLightColor(Color.RED);
        errorChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        //a notification channel deve possuir um ID único dentro do app
        getNotificationManager().createNotificationChannel(errorChannel);
    }

    //Obtendo o NotificationManager do SYSTEM na primeira chamada
    public NotificationManager getNotificationManager(){
        // Looked up once per instance and cached in the field.
        if(notificationManager == null){
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return this.notificationManager;
    }


    /**
     * Returns an unbuilt builder so the caller picks the notification id. setOngoing means the
     * user cannot swipe it away, so only a cancel by that id removes it.
     */
    public NotificationCompat.Builder getLocalErrorNotification(String title, String body){

        NotificationCompat.Builder builder;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            //Construindo notification a partir do contexto + channel id
            builder = new NotificationCompat.Builder(getApplicationContext(), ERROR_CHANNEL_ID)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setSmallIcon(R.drawable.ic_fingerprint_white_48dp);
        }
        else {
            builder = new NotificationCompat.Builder(getApplicationContext())
                    .setContentTitle(title)
                    .setContentText(body)
                    .setSmallIcon(R.drawable.ic_fingerprint_white_48dp);
        }

        //Aplicando o style na notification
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        // The expanded view shows this title and these two lines instead of the title and body
        // passed in.
        inboxStyle.setBigContentTitle(getResources().getString(R.string.notification_authorization_title));
        inboxStyle.addLine(getString(R.string.notification_conn_problem_extended_line_1));
        inboxStyle.addLine(getString(R.string.notification_conn_problem_extended_line_2));

        /*--------------------------------------------------------------//
        ---------Configurando ação de click para a notificação---------//
        ----------------------------------------------------------------*/
        Intent resultIntent = new Intent(this, GeralActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(GeralActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // The intent and request code 0 are the same as in ExpirationCheckerService, so both share
        // one PendingIntent and FLAG_UPDATE_CURRENT refreshes it.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);


        builder.setStyle(inboxStyle);
        builder.setOngoing(true);

        //retornando um builder para ser construido em outra classe.
        return builder;
    }

}
