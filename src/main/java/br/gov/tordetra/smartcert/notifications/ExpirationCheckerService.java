package br.gov.tordetra.smartcert.notifications;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.models.Certificate;
import br.gov.tordetra.smartcert.ui.activities.GeralActivity;

import java.util.Calendar;

public class ExpirationCheckerService extends IntentService {

    public ExpirationCheckerService() {
        super(ExpirationCheckerService.class.getSimpleName());
    }

    /**
     * Posts a high-priority notification that opens GeralActivity. The fixed id 1 makes
     * each call replace the previous one instead of adding another.
     */
    private void showNotification() {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setSmallIcon(R.drawable.ic_fingerprint_white_48dp)
                        .setContentTitle(getString(R.string.notification_certificate_expiring_title))
                        .setContentText(getString(R.string.notification_certificate_expiring_message));



        /*Criando o PendingIntent para a Notificação
        * Abre a GeralActivity quando o user clica na Notification*/
        Intent resultIntent = new Intent(this, GeralActivity.class);
        // addParentStack uses the parent declared in the manifest, if any.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(GeralActivity.class);
        stackBuilder.addNextIntent(resultIntent);

        //Senado uma ação, portando a PendingIntent
        final int intentFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
        // From Android S every PendingIntent needs an explicit mutability flag. With request code
        // 0 and FLAG_UPDATE_CURRENT, repeated calls reuse one PendingIntent and refresh its
        // extras.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, intentFlags);
        mBuilder.setFullScreenIntent(resultPendingIntent,true);
        mBuilder.setContentIntent(resultPendingIntent);

        //Para Lançar a Notification, devo usar o NotificationManager.
        //Mandando o SmartCert procurar o notificationManager no system
        NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        //Após obter o NotificationManager, devo chamar o metodo notify para construir a Notification
        mNotificationManager.notify(1, mBuilder.build());
    }

    /**
     * Schedules a daily alarm at 13:00:00 today, local time. If that time has already passed,
     * AlarmManager fires it right away and then every INTERVAL_DAY. Milliseconds are not cleared.
     */
    public static void setAlarm(Context context) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 13);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        final int intentFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
        Intent intent = new Intent(context, ExpirationCheckerService.class);
        // Same intent and request code 0 on every call, so calling setAlarm again replaces the
        // existing alarm instead of adding a second one.
        PendingIntent alarmIntent = PendingIntent.getService(context, 0, intent, intentFlags);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        //Setando o alarmManager para repetir a cada 1 DIA, a partir da hora especificada.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmIntent);

    }

    /**
     * Alarm deliveries arrive here: the warning is shown when a stored certificate expires within
     * 30 days.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (!Certificate.listExpireNext30Days().isEmpty()) {
            showNotification();
        }
    }
}
