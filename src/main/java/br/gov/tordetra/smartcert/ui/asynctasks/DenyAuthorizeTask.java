/*
 * Tells the server that the user refused an OAuth authorization for the current device; the token
 * passed as the first argument identifies the authorization. The reply has no body, so a 2xx
 * status is the whole success signal. Any other code stores the error body text. An IOException
 * stores the exception together with a local Error carrying code "500" and a localized general
 * message.
 */
package br.gov.tordetra.smartcert.ui.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.SmartCert;
import br.gov.tordetra.smartcert.models.Device;
import br.gov.tordetra.smartcert.models.Error;
import br.gov.tordetra.smartcert.ws.OAuthWS;
import br.gov.tordetra.smartcert.ws.RestService;

import java.io.IOException;

import retrofit2.Response;

public class DenyAuthorizeTask extends AsyncTask<String, Void, TaskResult<Void>> {

    Context context;

    public DenyAuthorizeTask(Context context) {
        this.context = context;
    }

    @Override
    protected TaskResult<Void> doInBackground(String... oauthToken) {

        Device device = SmartCert.device();
        OAuthWS oauthWS = new RestService(context).createOAuthWS();
        TaskResult<Void> result = new TaskResult<>();
        // Only the first string is used; calling execute with no argument throws
        // ArrayIndexOutOfBoundsException.
        String token = oauthToken[0];

        try {

            // The token goes first and the device id second in this call.
            Response<Void> tokenResponse = oauthWS.denyAuthorize(token, device.getId()).execute();
            result.setStatusCode(tokenResponse.code());
            result.setSuccessful(tokenResponse.isSuccessful());

            if (!result.isSuccessful())
                result.setError(tokenResponse.errorBody().string());

        } catch (IOException e) {

            // No response was received on this path, so the status code stays unset and this Error
            // gives the caller something to display.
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
