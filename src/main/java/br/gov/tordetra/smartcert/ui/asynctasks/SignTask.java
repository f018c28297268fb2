/*
 * Sends one SignData to the signing web service on a background thread and wraps the outcome in a
 * TaskResult. The device id comes from SmartCert.device(). A successful reply's body becomes the
 * result, a rejected reply's error body is parsed into an Error, and a network failure is kept as
 * the exception.
 */
package br.gov.tordetra.smartcert.ui.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import br.gov.tordetra.smartcert.SmartCert;
import br.gov.tordetra.smartcert.models.Device;
import br.gov.tordetra.smartcert.models.SignData;
import br.gov.tordetra.smartcert.ws.RestService;
import br.gov.tordetra.smartcert.ws.SignWS;

import java.io.IOException;

import retrofit2.Response;

public class SignTask extends AsyncTask<SignData, String, TaskResult<SignData>> {

    private Context context;

    public SignTask(Context context) {
        this.context = context;
    }

    @Override
    protected TaskResult<SignData> doInBackground(SignData... params) {
        SignWS signWS = new RestService(context).createSignWS();
        Device me = SmartCert.device();
        TaskResult<SignData> result = new TaskResult<>();

        try {
            // Only the first argument is sent. The blocking execute() is allowed here because
            // doInBackground runs off the main thread.
            Response<SignData> response = signWS.sign(me.getId(), params[0]).execute();

            result.setSuccessful(response.isSuccessful());

            if (response.isSuccessful()) {
                result.setResult(response.body());
            } else {
                result.setError(response.errorBody().string());
            }

        } catch (IOException e) {
            result.setSuccessful(false);
            result.setException(e);
        }

        return result;
    }
}
