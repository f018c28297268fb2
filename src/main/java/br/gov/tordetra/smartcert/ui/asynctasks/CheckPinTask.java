/*
 * Checks a PIN against the server for the current device without returning any data. It builds a
 * TokenCertificadoJSON from the map's "desafio", "pin" and "instalacao" entries, the same way
 * AddTokenCertificateTask does, and posts it with checkPin. A 2xx status means the check passed.
 * Any other status stores the error body text, and any exception yields an unsuccessful result.
 */
package br.gov.tordetra.smartcert.ui.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import br.gov.tordetra.smartcert.SmartCert;
import br.gov.tordetra.smartcert.models.Device;
import br.gov.tordetra.smartcert.models.TokenCertificadoJSON;
import br.gov.tordetra.smartcert.ws.CertificateWS;
import br.gov.tordetra.smartcert.ws.RestService;

import java.util.HashMap;

import retrofit2.Response;

public class CheckPinTask extends AsyncTask<HashMap<String, String>, String, TaskResult<Void>>{

    private Context context;

    public CheckPinTask(Context context) {
        this.context = context;
    }

    @Override
    protected TaskResult<Void> doInBackground(HashMap<String, String>... params) {
        TaskResult<Void> result = new TaskResult<>();
        HashMap<String, String> tokenFields = params[0];

        CertificateWS certificateWS = new RestService(context).createCertificateWS();
        Device device = SmartCert.device();

        try{

            // Absent keys give null fields, which are sent as they are; nothing is validated
            // locally before the call.
            TokenCertificadoJSON token = new TokenCertificadoJSON();
            token.challenge = tokenFields.get("desafio");
            token.pin = tokenFields.get("pin");
            token.installation = tokenFields.get("instalacao");

            Response<Void> tokenCertificadoResponse =
                    certificateWS.checkPin(device.getId(), token).execute();

            result.setStatusCode(tokenCertificadoResponse.code());
            result.setSuccessful(tokenCertificadoResponse.isSuccessful());

            // TaskResult<Void> holds no value, so on a completed call the success flag and the
            // status code are the whole answer.
            if(!result.isSuccessful())
                result.setError(tokenCertificadoResponse.errorBody().string());

        }catch (Exception e){
            // The handler catches Exception, so runtime errors such as a NullPointerException also
            // become a failed result.
            result.setSuccessful(false);
            result.setException(e);
        }

        return result;
    }
}
