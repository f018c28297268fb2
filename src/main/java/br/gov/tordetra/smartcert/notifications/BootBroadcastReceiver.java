/*
 * Broadcast receiver whose onReceive returns without acting on the delivered intent.
 */
package br.gov.tordetra.smartcert.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
