/*
 * Requests, for the current device, the information needed before an app is authorized, passing
 * the caller's string map as extras. On any response it records the success flag, the status code
 * and the response headers. The body becomes the result on success, and the error body text is
 * stored otherwise. On IOException it stores a locally built Error with code "500" and a localized
 * general message next to the exception, so the caller has an error to show even without a server
 * reply.
 */
package br.gov.tordetra.smartcert.ui.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.SmartCert;
import br.gov.tordetra.smartcert.models.AuthorizeAppJSON;
import br.gov.tordetra.smartcert.models.Device;
import br.gov.tordetra.smartcert.models.Error;
import br.gov.tordetra.smartcert.ws.OAuthWS;
import br.gov.tordetra.smartcert.ws.RestService;

import java.io.IOException;
import java.util.Map;

import retrofit2.Response;

public class AuthorizeInfoAppTask extends AsyncTask<Map<String, String>, Void, TaskResult<AuthorizeAppJSON>> {

    private Context context;

    public AuthorizeInfoAppTask(Context context) {
        this.context = context;
    }

    @Override
    protected TaskResult<AuthorizeAppJSON> doInBackground(Map<String, String>... params) {

        Device device = SmartCert.device();
        // The map from the first argument is sent as it is, with no keys added or checked here.
        Map<String, String> extras = params[0];
        OAuthWS oauthWS = new RestService(context).createOAuthWS();
        TaskResult<AuthorizeAppJSON> result = new TaskResult<>();

        try {
            Response<AuthorizeAppJSON> getInfo = oauthWS.getInfoAppAuthorize(device.getId(), extras).execute();
            result.setSuccessful(getInfo.isSuccessful());
            result.setStatusCode(getInfo.code());
            // Headers are kept for both outcomes, so the caller can read them after a failure too.
            result.setHeaders(getInfo.headers());
            if (getInfo.isSuccessful()) {
                result.setResult(getInfo.body());
            } else {
                result.setError(getInfo.errorBody().string());
            }

        } catch (IOException e) {

            Error error = new Error();
            // The code is the string "500", set without any server status; the numeric status code
            // is not set on this path.
            error.code = "500";
            error.message = context.getString(R.string.text_general_error);

            result.setSuccessful(false);
            result.setException(e);
            result.setError(error);
        }

        return result;
    }
}
