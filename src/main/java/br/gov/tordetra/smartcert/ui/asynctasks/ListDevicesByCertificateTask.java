/*
 * Looks up the Install records tied to one certificate. It passes the current device id and the
 * certificate id, taken from the first Long argument, to listByCertificate. The body is copied
 * into the result whatever the status, so on a non-2xx response the result is Retrofit's null body
 * next to the error text.
 */
package br.gov.tordetra.smartcert.ui.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import br.gov.tordetra.smartcert.SmartCert;
import br.gov.tordetra.smartcert.models.Install;
import br.gov.tordetra.smartcert.ws.DeviceWS;
import br.gov.tordetra.smartcert.ws.RestService;

import java.io.IOException;
import java.util.List;

import retrofit2.Response;

public class ListDevicesByCertificateTask extends AsyncTask<Long, String, TaskResult<List<Install>>> {

    private Context context;

    public ListDevicesByCertificateTask(Context context) {
        this.context = context;
    }

    @Override
    protected TaskResult<List<Install>> doInBackground(Long... params) {
        DeviceWS deviceWS = new RestService(context).createDeviceWS();

        TaskResult<List<Install>> result = new TaskResult<>();
        try {
            // params[0] is required. Running the task with no arguments throws
            // ArrayIndexOutOfBoundsException before any request is sent.
            Response<List<Install>> response = deviceWS
                    .listByCertificate(SmartCert.device().getId(), params[0]).execute();
            result.setStatusCode(response.code());
            result.setSuccessful(response.isSuccessful());
            result.setResult(response.body());
            if (!response.isSuccessful()) {
                result.setError(response.errorBody().string());
            }
        } catch (IOException e) {
            result.setSuccessful(false);
            result.setException(e);
        }
        return result;
    }
}
