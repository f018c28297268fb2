/*
 * Lists the certificates registered for the current device through a RestService built from the
 * given Context, running the Retrofit call synchronously in doInBackground. The body becomes the
 * result only for a 2xx response; otherwise the error body text is stored. An IOException yields
 * an unsuccessful result that carries the exception.
 */
package br.gov.tordetra.smartcert.ui.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import br.gov.tordetra.smartcert.SmartCert;
import br.gov.tordetra.smartcert.models.Certificate;
import br.gov.tordetra.smartcert.ws.CertificateWS;
import br.gov.tordetra.smartcert.ws.RestService;

import java.io.IOException;
import java.util.List;

import retrofit2.Response;

public class ListCertificateTask extends AsyncTask<Void, String, TaskResult<List<Certificate>>> {

    private Context context;

    public ListCertificateTask(Context context) {
        this.context = context;
    }

    @Override
    protected TaskResult<List<Certificate>> doInBackground(Void... params) {
        TaskResult<List<Certificate>> result = new TaskResult<>();
        CertificateWS certificateWS = new RestService(context).createCertificateWS();
        try {
            Response<List<Certificate>> response = certificateWS
                    .list(SmartCert.device().getId()).execute();
            result.setSuccessful(response.isSuccessful());
            result.setStatusCode(response.code());
            if (response.isSuccessful()) {
                result.setResult(response.body());
            } else {
                // Matches the false already copied from the response above, so the flag is false
                // on this path either way.
                result.setSuccessful(false);
                result.setError(response.errorBody().string());
            }
        } catch (IOException e) {
            result.setSuccessful(false);
            result.setException(e);
        }
        return result;
    }

}
