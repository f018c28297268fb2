/*
 * Queries notification statuses for several notification types in one background run, with the
 * same merge rules as ListNotificationStatusTask. The first argument maps each type name to the
 * ids whose status is wanted. Each non-empty list under one of three recognized types triggers one
 * synchronous NotificationWS call, and all returned statuses are appended to a single list. The
 * result's flag, status code and error reflect the individual calls as described at the loop.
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

public class NotificationStatusTask extends AsyncTask<Map<String, List<Long>>, String, TaskResult<List<NotificationStatus>>> {

    private Context context;

    public NotificationStatusTask(Context context) {
        this.context = context;
    }

    @Override
    protected TaskResult<List<NotificationStatus>> doInBackground(Map<String, List<Long>>... params) {
        Map<String, List<Long>> mapIdsByType = params[0];
        Set<String> keys = mapIdsByType.keySet();
        NotificationWS notificationWS = new RestService(context).createNotificationWS();
        TaskResult<List<NotificationStatus>> result = new TaskResult<>();
        Long deviceId = SmartCert.device().getId();

        List<NotificationStatus> statuses = new ArrayList<>();

        // Declared outside the loop and reassigned for each known type. An unknown type hits
        // continue before the response is read, so a response from an earlier type is never read
        // twice.
        Response<List<NotificationStatus>> response = null;

        // An error response stops the loop; an exception only skips the current type
        for (String type : keys) {
            List<Long> ids = mapIdsByType.get(type);
            // An empty id list is skipped without a request.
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
                        // statusCode ends up as the code of the last type that succeeded.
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

        // When nothing was collected and some call failed, setResult is never called. Callers can
        // therefore tell a failed run from a successful one that returned no statuses, which gets
        // an empty list. A partial list from calls made before a failure is still returned
        // alongside the error.
        if (statuses.size() > 0) {
            result.setResult(statuses);
        } else if (result.isSuccessful()){
            result.setResult(new ArrayList<>());
        }

        return result;
    }
}
