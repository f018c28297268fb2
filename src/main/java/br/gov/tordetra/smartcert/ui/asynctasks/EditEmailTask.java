/*
 * Changes a certificate's e-mail address by making a synchronous Retrofit call on an AsyncTask
 * worker thread. The runtime type of the request DTO chooses between a PIN-authenticated endpoint
 * and an access-token endpoint. When the call completes, the HTTP code, success flag, body and,
 * for a non-2xx response, the error body text are copied into a TaskResult. An IOException from
 * the call or from reading the error body instead marks the result unsuccessful and stores the
 * exception.
 */
package br.gov.tordetra.smartcert.ui.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import br.gov.tordetra.smartcert.SmartCert;
import br.gov.tordetra.smartcert.models.EditEmailDTO;
import br.gov.tordetra.smartcert.ws.CertificateWS;
import br.gov.tordetra.smartcert.ws.RestService;

import java.io.IOException;

import retrofit2.Response;

public class EditEmailTask extends AsyncTask<Object, String, TaskResult<EditEmailDTO.EditEmailResponseDTO>> {

    private Context context;

    public EditEmailTask(Context context) {
        this.context = context;
    }

    @Override
    protected TaskResult<EditEmailDTO.EditEmailResponseDTO> doInBackground(Object... params) {

        // params must hold the certificate id as a Long at index 0 and the request DTO at index 1.
        // Other types fail these casts with a ClassCastException, which is not caught here.
        final Long certificateId = (Long) params[0];
        final EditEmailDTO editEmailDTO = (EditEmailDTO) params[1];

        CertificateWS certificateWS = new RestService(context).createCertificateWS();

        TaskResult<EditEmailDTO.EditEmailResponseDTO> result = new TaskResult<>();

        try {
            Response<EditEmailDTO.EditEmailResponseDTO> response;

            if (editEmailDTO instanceof EditEmailDTO.EditEmailPinDTO) {
                response = certificateWS.editEmail(
                        SmartCert.device().getId(),
                        certificateId,
                        (EditEmailDTO.EditEmailPinDTO)editEmailDTO
                ).execute();
            } else {
                response = certificateWS.editEmailAccessToken(
                        SmartCert.device().getId(),
                        certificateId,
                        (EditEmailDTO.EditEmailAccessTokenDTO)editEmailDTO
                ).execute();
            }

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
