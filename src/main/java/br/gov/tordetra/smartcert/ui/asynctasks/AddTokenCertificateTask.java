/*
 * Builds a TokenCertificadoJSON from a string map and posts it for the current device, returning
 * the AccessTokenDTO the service answers with. The map's "desafio", "pin" and "instalacao" entries
 * fill challenge, pin and installation. A 2xx reply makes the body the result; any other reply
 * stores the error body text.
 */
package br.gov.tordetra.smartcert.ui.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import br.gov.tordetra.smartcert.SmartCert;
import br.gov.tordetra.smartcert.models.AccessTokenDTO;
import br.gov.tordetra.smartcert.models.Device;
import br.gov.tordetra.smartcert.models.TokenCertificadoJSON;
import br.gov.tordetra.smartcert.ws.CertificateWS;
import br.gov.tordetra.smartcert.ws.RestService;

import java.util.HashMap;

import retrofit2.Response;

public class AddTokenCertificateTask extends AsyncTask<HashMap<String, String>, String, TaskResult<AccessTokenDTO>>{

    private Context context;

    public AddTokenCertificateTask(Context context) {
        this.context = context;
    }

    @Override
    protected TaskResult<AccessTokenDTO> doInBackground(HashMap<String, String>... params) {
        TaskResult<AccessTokenDTO> result = new TaskResult<>();
        HashMap<String, String> tokenFields = params[0];

        CertificateWS certificateWS = new RestService(context).createCertificateWS();
        // SmartCert.device() is read once, and its id goes with the request.
        Device device = SmartCert.device();

        try{

            // A key missing from the map leaves the matching field null, because HashMap.get
            // returns null for absent keys.
            TokenCertificadoJSON token = new TokenCertificadoJSON();
            token.challenge = tokenFields.get("desafio");
            token.pin = tokenFields.get("pin");
            token.installation = tokenFields.get("instalacao");

            Response<AccessTokenDTO> tokenCertificadoResponse =
                    certificateWS.tokenCertificate(device.getId(), token).execute();

            result.setStatusCode(tokenCertificadoResponse.code());
            result.setSuccessful(tokenCertificadoResponse.isSuccessful());

            if(result.isSuccessful()){
                result.setResult(tokenCertificadoResponse.body());
            }
            else {
                result.setError(tokenCertificadoResponse.errorBody().string());
            }

        }catch (Exception e){
            // The handler catches Exception, not just IOException, so runtime errors such as a
            // NullPointerException also end in a failed result that carries the exception.
            result.setSuccessful(false);
            result.setException(e);
        }

        return result;
    }
}
