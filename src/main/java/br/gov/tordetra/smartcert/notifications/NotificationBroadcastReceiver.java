/*
 * Copies the extras of a received broadcast into RemoteMessage data and stores what they describe.
 * An instalacao key starts a certificate update with the chave value; otherwise a recognised tipo
 * value saves a notification record through NotificationsService. Unlike
 * NotificationsService.onMessageReceived, nothing here starts the secure task or opens a screen.
 */
package br.gov.tordetra.smartcert.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import br.gov.tordetra.smartcert.ws.UpdateService;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Set;

public class NotificationBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extras bundle or a null extra value throws NullPointerException, which is
        // caught below and only logged, so that broadcast is dropped.
        try {
            Bundle bundle = intent.getExtras();
            RemoteMessage.Builder builder = new RemoteMessage.Builder("@gcm.googleapis.com");
            for (String key : bundle.keySet()) {
                // Every extra is stored as its toString text, so typed extras reach the data map
                // as strings.
                builder.addData(key, bundle.get(key).toString());
            }
            RemoteMessage remoteMessage = builder.build();
            Map<String, String> dados = remoteMessage.getData();
            Set<String> chaves = dados.keySet();

            // instalacao is checked first, so a broadcast carrying both keys is handled only as a
            // certificate update.
            if (chaves.contains("instalacao")) {
                String idInstalacao = dados.get("instalacao");
                String novaTokenCert = dados.get("chave");
                UpdateService.updateCertificate(context, idInstalacao, novaTokenCert);
            } else if (chaves.contains("tipo")) {

                String typeNotification = dados.get("tipo");
                if (NotificationsService.TYPE_AUTH_REQUEST.equals(typeNotification)) {
                    NotificationsService.saveNotificationAuth(remoteMessage);
                } else if (NotificationsService.TYPE_AUTH_THIRD_PART_REQUEST.equals(typeNotification) || NotificationsService.TYPE_SIGN_THIRD_PART_REQUEST.equals(typeNotification)) {
                    NotificationsService.saveNotificationThirdRequest(typeNotification, remoteMessage);
                }
            }

        } catch (NullPointerException e) {
            Log.d("[NotBroadReceiver]", e.getMessage());
        }
    }
}
