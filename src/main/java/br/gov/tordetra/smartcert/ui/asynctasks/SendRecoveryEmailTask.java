/*
 * Asks the certificate web service to send a recovery email for the certificate request identified
 * by a reference number, using the registered device's id. Only the status code, the success flag
 * and either error text or an exception are returned.
 */
package br.gov.tordetra.smartcert.ui.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import br.gov.tordetra.smartcert.SmartCert;
import br.gov.tordetra.smartcert.ws.CertificateWS;
import br.gov.tordetra.smartcert.ws.RestService;

import java.io.IOException;

import retrofit2.Response;

public class SendRecoveryEmailTask extends AsyncTask<Long, String, TaskResult<Void>> {

    private Context context;

    public SendRecoveryEmailTask(Context context) {
        this.context = context;
    }

    @Override
    protected TaskResult<Void> doInBackground(Long... params) {
        // Only the first Long is used, and it is required; it is read outside the try.
        Long referenceNumber = params[0];

        CertificateWS certificateWS = new RestService(context).createCertificateWS();

        TaskResult<Void> result = new TaskResult<>();
        try {
            Response<Void> response = certificateWS.sendRecoveryEmail(
                    SmartCert.device().getId(),
                    referenceNumber).execute();
            result.setStatusCode(response.code());
            result.setSuccessful(response.isSuccessful());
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
