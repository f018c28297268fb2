/*
 * Sends a certificate emission request for the current device on a background thread and packs the
 * outcome into a TaskResult. Whenever a response arrives, its status code and success flag are
 * copied. A 2xx body is passed through maskKeyInstallation before it becomes the result, while a
 * failed reply stores the error body text.
 */
package br.gov.tordetra.smartcert.ui.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import br.gov.tordetra.smartcert.SmartCert;
import br.gov.tordetra.smartcert.models.Certificate;
import br.gov.tordetra.smartcert.security.ObfuscateKeyInstallation;
import br.gov.tordetra.smartcert.ws.CertificateWS;
import br.gov.tordetra.smartcert.ws.RestService;

import java.io.IOException;

import retrofit2.Response;

public class AddCertificateTask extends AsyncTask<Certificate.Emission, String, TaskResult<Certificate>> {

    private Context context;

    public AddCertificateTask(Context context) {
        this.context = context;
    }

    @Override
    protected TaskResult<Certificate> doInBackground(Certificate.Emission... params) {
        TaskResult<Certificate> result = new TaskResult<>();
        // Only the first argument is used; executing the task with no argument throws
        // ArrayIndexOutOfBoundsException.
        Certificate.Emission certificate = params[0];

        CertificateWS certificateWS = new RestService(context).createCertificateWS();

        try {
            // execute() runs the Retrofit call synchronously, which is allowed here because
            // doInBackground runs off the main thread.
            Response<Certificate> createCertificateResponse =
                    certificateWS.create(SmartCert.device().getId(), certificate).execute();
            result.setStatusCode(createCertificateResponse.code());
            result.setSuccessful(createCertificateResponse.isSuccessful());
            if (createCertificateResponse.isSuccessful()) {
                Certificate responseBody = createCertificateResponse.body();
                // The body goes through maskKeyInstallation before it is stored, so callers only
                // ever get it after that step.
                ObfuscateKeyInstallation obfuscate = new ObfuscateKeyInstallation(context);
                obfuscate.maskKeyInstallation(responseBody);
                result.setResult(responseBody);
            } else {
                result.setError(createCertificateResponse.errorBody().string());
            }
        } catch (IOException e) {
            // A network or read failure gives no status code, so success is set to false and the
            // exception is kept for the caller.
            result.setSuccessful(false);
            result.setException(e);
        }
        return result;
    }
}
