/*
 * Fetches the details of a third-party authentication request for the current device and returns
 * them as an Authentication. The body is stored as the result before success is checked. For a
 * non-2xx reply Retrofit gives a null body, so the result is null and the error body text is
 * stored instead.
 */
package br.gov.tordetra.smartcert.ui.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import br.gov.tordetra.smartcert.SmartCert;
import br.gov.tordetra.smartcert.models.Authentication;
import br.gov.tordetra.smartcert.ws.AuthenticationWS;
import br.gov.tordetra.smartcert.ws.RestService;

import java.io.IOException;

import retrofit2.Response;

public class AuthRequestThirdPartDetailsTask extends AsyncTask<Authentication, String, TaskResult<Authentication>> {

    private Context context;

    public AuthRequestThirdPartDetailsTask(Context context) {
        this.context = context;
    }

    @Override
    protected TaskResult<Authentication> doInBackground(Authentication... params) {

        // Only the id of the passed Authentication is sent to the server.
        Authentication auth = params[0];
        AuthenticationWS authenticationWS = new RestService(context).createAuthenticationWS();
        TaskResult<Authentication> result = new TaskResult<>();
        try {
            Response<Authentication> response = authenticationWS.getThirdPartDetails(SmartCert.device().getId(), auth.getId()).execute();
            result.setSuccessful(response.isSuccessful());
            result.setStatusCode(response.code());
            result.setResult(response.body());

            // The error body is read only when the status is not 2xx. An IOException while reading
            // it is handled by the same catch as a network failure.
            if(!result.isSuccessful())
                result.setError(response.errorBody().string());

        } catch (IOException e) {
            result.setSuccessful(false);
            result.setException(e);
        }
        return result;
    }
}
