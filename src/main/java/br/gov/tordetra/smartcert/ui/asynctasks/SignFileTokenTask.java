/*
 * Sends a token-certificate signing request to the signing web service under the registered
 * device's id and returns what the server sends back.
 */
package br.gov.tordetra.smartcert.ui.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import br.gov.tordetra.smartcert.SmartCert;
import br.gov.tordetra.smartcert.models.Device;
import br.gov.tordetra.smartcert.models.SignDataTokenCertificate;
import br.gov.tordetra.smartcert.ws.RestService;
import br.gov.tordetra.smartcert.ws.SignWS;

import retrofit2.Response;

public class SignFileTokenTask extends AsyncTask<SignDataTokenCertificate, Void, TaskResult<SignDataTokenCertificate>> {

    private Context context;

    public SignFileTokenTask(Context context) {
        this.context = context;
    }

    @Override
    protected TaskResult<SignDataTokenCertificate> doInBackground(SignDataTokenCertificate... params) {

        SignWS signWS = new RestService(context).createSignWS();
        TaskResult<SignDataTokenCertificate> result = new TaskResult<>();

        Device device = SmartCert.device();

        // Only the first request is used, and it must be present, since it is read before the try.
        SignDataTokenCertificate signRequest = params[0];

        try {
            Response<SignDataTokenCertificate> signResponse = signWS.signTokenCertificate(device.getId(), signRequest).execute();
            // The body is stored whatever the HTTP status; for a non-2xx response Retrofit gives a
            // null body, and on that path this method sets neither the status code nor the success
            // flag.
            result.setResult(signResponse.body());
        } catch (Exception e) {
            result.setSuccessful(false);
            result.setException(e);
        }
        return result;
    }
}
