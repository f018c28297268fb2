/*
 * Sends an email verification code for a certificate request to the certificate web service,
 * building a new REST client from the given context on each run. The TaskResult carries only the
 * status code, the success flag and either error text or an exception, since the call returns no
 * body.
 */
package br.gov.tordetra.smartcert.ui.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import br.gov.tordetra.smartcert.SmartCert;
import br.gov.tordetra.smartcert.models.EmailVerificationCodeDTO;
import br.gov.tordetra.smartcert.ws.CertificateWS;
import br.gov.tordetra.smartcert.ws.RestService;

import java.io.IOException;

import retrofit2.Response;

public class SendEmailVerificationCodeTask extends AsyncTask<Object, String, TaskResult<Void>> {

    private Context context;

    public SendEmailVerificationCodeTask(Context context) {
        this.context = context;
    }

    @Override
    protected TaskResult<Void> doInBackground(Object... params) {
        // Parameters are positional: a Long reference number, then the code DTO. A missing or
        // wrongly typed argument throws here, outside the try.
        Long referenceNumber = (Long) params[0];
        EmailVerificationCodeDTO emailVerificationCode = (EmailVerificationCodeDTO) params[1];

        CertificateWS certificateWS = new RestService(context).createCertificateWS();

        TaskResult<Void> result = new TaskResult<>();
        try {
            Response<Void> response = certificateWS.sendEmailVerificationCode(
                    SmartCert.device().getId(),
                    referenceNumber,
                    emailVerificationCode).execute();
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
