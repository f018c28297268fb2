/*
 * Asks the server to create a key for a certificate's installation on the current device and
 * reports how many creations have succeeded. The counter is static, so every instance in the
 * process shares it and it only grows. Each 2xx reply increments it and returns the new value. A
 * failed reply stores the error body text. An IOException stores a local Error with code "500" and
 * a localized message next to the exception.
 */
package br.gov.tordetra.smartcert.ui.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.SmartCert;
import br.gov.tordetra.smartcert.models.Certificate;
import br.gov.tordetra.smartcert.models.Error;
import br.gov.tordetra.smartcert.ws.CertificateWS;
import br.gov.tordetra.smartcert.ws.RestService;

import java.io.IOException;

import retrofit2.Response;

public class CreateCertificateKeyTask extends AsyncTask<Certificate, Void, TaskResult<Integer>> {

    /**
     * The counter starts at 0 when the class loads and is not reset in this class. So the first
     * successful call in a process returns 1, the second returns 2, and so on.
     */
    private static Integer count = 0;

    private Context context;

    public CreateCertificateKeyTask(Context context) {
        this.context = context;
    }

    @Override
    protected TaskResult<Integer> doInBackground(Certificate... params) {

        CertificateWS certWS = new RestService(context).createCertificateWS();
        Certificate certificate = params[0];
        TaskResult<Integer> result = new TaskResult<>();

        try {


            // Only certificate.installation is sent with the device id; no other certificate field
            // is part of the request.
            Response<Void> responseCreate = certWS.createKey(SmartCert.device().getId(), certificate.installation).execute();

            result.setSuccessful(responseCreate.isSuccessful());
            result.setStatusCode(responseCreate.code());

            // The count is changed only after a 2xx reply, so failed attempts leave it as it was.
            if(result.isSuccessful()) {
                count++;
                result.setResult(count);
            }

            else
                result.setError(responseCreate.errorBody().string());

        } catch (IOException e) {

            Error error = new Error();
            error.code = "500";
            error.message = context.getString(R.string.text_general_error);

            result.setSuccessful(false);
            result.setException(e);
            result.setError(error);
        }

        return result;
    }
}
