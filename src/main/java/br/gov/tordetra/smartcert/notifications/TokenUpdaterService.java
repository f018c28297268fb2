/*
 * Sends the stored device's push id to the server on the service's worker thread. A successful
 * response marks the push id as updated in Preferences and clears the connection-error
 * notification. A non-success response or an IOException schedules the same intent to run again in
 * one minute. When SmartCert.device() returns null, nothing is sent and no retry is scheduled.
 */
package br.gov.tordetra.smartcert.notifications;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import br.gov.tordetra.smartcert.SmartCert;
import br.gov.tordetra.smartcert.models.Device;
import br.gov.tordetra.smartcert.models.PushIdDTO;
import br.gov.tordetra.smartcert.preferences.Preferences;
import br.gov.tordetra.smartcert.ws.DeviceWS;
import br.gov.tordetra.smartcert.ws.RestService;

import java.io.IOException;

public class TokenUpdaterService extends IntentService {
    private RestService smartCertAPI;

    public TokenUpdaterService() {
        super("TokenUpdaterService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        smartCertAPI = new RestService(this);
        DeviceWS ws = smartCertAPI.createDeviceWS();
        Device device = SmartCert.device();
        if (device == null) {
            return;
        }
        try {
            PushIdDTO dto = new PushIdDTO(device.pushId);
            // The call is made synchronously with execute(), which is allowed here because
            // onHandleIntent runs off the main thread.
            if (ws.updatePushId(device.getId(), dto).execute().isSuccessful()) {
                Preferences.instance(this).setPushIdUpdated(true);
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(NotificationsService.NOTIFICATION_ID_ERROR_CONNECTION);
                return;
            } else {
                retry(intent);
                return;
            }
        } catch (IOException e) {
            retry(intent);
        }
    }

    private void retry(Intent intent) {
        AlarmManager alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
        // From Android 12 (API S) a PendingIntent must declare its mutability, so FLAG_IMMUTABLE
        // is added only there.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;
        // Request code 0 with FLAG_UPDATE_CURRENT matches any earlier retry, so repeated failures
        // replace the pending retry rather than stacking new ones.
        PendingIntent pi = PendingIntent.getService(this.getApplicationContext(), 0, intent, flags);
        // RTC_WAKEUP fires at wall-clock now plus 60000 ms (60 s), waking the device if needed.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60000L, pi);
    }

}
