/*
 * Requests a certificate pre-issuance on a worker thread. It sends the first EmissaoCertificado
 * argument, the current device id and the JWT saved in Preferences, then wraps the outcome in a
 * TaskResult. When the call completes, the status code, success flag and body are copied, and
 * error text is added only for a non-2xx response. An IOException gives an unsuccessful result
 * carrying the exception instead.
 */
package br.gov.tordetra.smartcert.ui.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import br.gov.tordetra.smartcert.SmartCert;
import br.gov.tordetra.smartcert.models.EmissaoCertificado;
import br.gov.tordetra.smartcert.models.PreEmissaoDTO;
import br.gov.tordetra.smartcert.preferences.Preferences;
import br.gov.tordetra.smartcert.ws.CertificateWS;
import br.gov.tordetra.smartcert.ws.RestService;

import java.io.IOException;

import retrofit2.Response;

public class EmitirPreCertificadoTask extends AsyncTask<EmissaoCertificado, String, TaskResult<PreEmissaoDTO>> {

    private final Context context;

    public EmitirPreCertificadoTask(Context context) {
        this.context = context;
    }

    @Override
    protected TaskResult<PreEmissaoDTO> doInBackground(EmissaoCertificado... params) {
        // The JWT is read from Preferences each time the task runs, not at construction, so a
        // token saved after the task was created is still used.
        String jwt = Preferences.instance(context).getJWT();

        CertificateWS certificateWS = new RestService(context).createCertificateWS();
        TaskResult<PreEmissaoDTO> result = new TaskResult<>();
        try {
            Response<PreEmissaoDTO> response = certificateWS
                    .createPreEmissao(SmartCert.device().getId(), params[0], jwt).execute();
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
