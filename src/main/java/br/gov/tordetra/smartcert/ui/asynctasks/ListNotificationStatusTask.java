/*
 * Gathers notification statuses grouped by type: each map key names a notification type, and its
 * list holds the ids to query. For each key with at least one id, it calls the matching
 * NotificationWS endpoint synchronously and appends every returned status to one combined list.
 * Keys other than the three known types are ignored. The merged list becomes the result when it
 * has entries, and an empty list is set only if nothing marked the result unsuccessful.
 */
package br.gov.tordetra.smartcert.ui.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import br.gov.tordetra.smartcert.SmartCert;
import br.gov.tordetra.smartcert.models.NotificationStatus;
import br.gov.tordetra.smartcert.ws.NotificationWS;
import br.gov.tordetra.smartcert.ws.RestService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import retrofit2.Response;

public class ListNotificationStatusTask extends AsyncTask<Map<String, List<Long>>, String, TaskResult<List<NotificationStatus>>> {

    private Context context;

    public ListNotificationStatusTask(Context context) {
        this.context = context;
    }

    @Override
    protected TaskResult<List<NotificationStatus>> doInBackground(Map<String, List<Long>>... params) {
        // Only the first map is used. Types are visited in the map's keySet order, so which types
        // get queried before an error stops the loop depends on the map the caller passes.
        Map<String, List<Long>> mapIdsByType = params[0];
        Set<String> keys = mapIdsByType.keySet();
        NotificationWS notificationWS = new RestService(context).createNotificationWS();
        TaskResult<List<NotificationStatus>> result = new TaskResult<List<NotificationStatus>>();
        Long deviceId = SmartCert.device().getId();

        List<NotificationStatus> statuses = new ArrayList<>();

        Response<List<NotificationStatus>> response = null;

        // An error response stops the loop; an exception only skips the current type
        for (String type : keys) {
            List<Long> ids = mapIdsByType.get(type);
            // A key whose list is empty causes no request.
            if (ids.size() > 0) {
                try {
                    if ("autenticacao_aplicativo".equals(type)) {
                        response = notificationWS.getStatusAuthNotifications(deviceId, ids).execute();
                    } else if ("assinatura_aplicativo".equals(type)) {
                        response = notificationWS.getStatusSignNotifications(deviceId, ids).execute();
                    } else if ("assinatura_driver".equals(type)) {
                        response = notificationWS.getStatusDriverNotifications(deviceId, ids).execute();
                    } else {
                        // A type with no endpoint is skipped, like one with no ids.
                        continue;
                    }

                    if (response.isSuccessful()) {
                        // After the loop, statusCode holds the code of the last successful type.
                        // An earlier type's exception keeps the result unsuccessful.
                        result.setSuccessful(result.isSuccessful() && response.isSuccessful());
                        result.setStatusCode(response.code());
                        statuses.addAll(response.body());
                    } else {
                        result.setSuccessful(false);
                        result.setError(response.errorBody().string());
                        break;
                    }
                } catch (Exception e) {
                    result.setSuccessful(false);
                    result.setException(e);
                }
            }
        }

        // Statuses gathered before a failure are still returned, so a result can be non-empty
        // while isSuccessful is false. Example: the auth type succeeds with 2 statuses and the
        // sign type then returns 500. The result holds those 2 statuses and the 500 error text,
        // and its status code is still the one from the auth call, because the error branch does
        // not set it.
        if (statuses.size() > 0) {
            result.setResult(statuses);
        } else if (result.isSuccessful()) {
            result.setResult(new ArrayList<>());
        }
        return result;
    }
}
