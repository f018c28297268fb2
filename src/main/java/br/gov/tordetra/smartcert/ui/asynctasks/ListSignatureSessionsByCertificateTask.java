package br.gov.tordetra.smartcert.ui.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import br.gov.tordetra.smartcert.SmartCert;
import br.gov.tordetra.smartcert.models.SessoesAssinaturaDTO;
import br.gov.tordetra.smartcert.ws.CertificateWS;
import br.gov.tordetra.smartcert.ws.RestService;

import java.io.IOException;
import java.util.List;

import retrofit2.Response;

/**
 * Lists the signature sessions of one certificate for the current device.
 */
public class ListSignatureSessionsByCertificateTask extends AsyncTask<Long, String, TaskResult<List<SessoesAssinaturaDTO>>> {

    private Context context;

    public ListSignatureSessionsByCertificateTask(Context context) {
        this.context = context;
    }

    @Override
    protected TaskResult<List<SessoesAssinaturaDTO>> doInBackground(Long... params) {
        CertificateWS certificateWS = new RestService(context).createCertificateWS();

        TaskResult<List<SessoesAssinaturaDTO>> result = new TaskResult<>();

        // With no params the id stays 0L and the request is still sent. A null element is passed
        // on as null.
        Long certificateId = 0L;

        if (params != null && params.length > 0) {
            certificateId = params[0];
        }

        try {
            Response<List<SessoesAssinaturaDTO>> response = certificateWS
                    .signatureSessionList(SmartCert.device().getId(), certificateId).execute();
            result.setStatusCode(response.code());
            result.setSuccessful(response.isSuccessful());
            // The body is stored whatever the outcome, and it is null when the call fails.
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
