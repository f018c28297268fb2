/*
 * Looks up, for the current device, the information tied to a browser token before the user
 * authorizes it. On any response it records the success flag, the status code and the headers. The
 * body becomes the result on success, or the error body text is stored on failure. An IOException
 * yields a locally built Error with code "500" and a localized general message next to the
 * exception, with no status code set.
 */
package br.gov.tordetra.smartcert.ui.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.SmartCert;
import br.gov.tordetra.smartcert.models.AuthorizeBrowserJSON;
import br.gov.tordetra.smartcert.models.Device;
import br.gov.tordetra.smartcert.models.Error;
import br.gov.tordetra.smartcert.ws.OAuthWS;
import br.gov.tordetra.smartcert.ws.RestService;

import java.io.IOException;

import retrofit2.Response;

public class AuthorizeInfoBrowserTask extends AsyncTask<String, Void, TaskResult<AuthorizeBrowserJSON>> {

    private Context context;

    public AuthorizeInfoBrowserTask(Context context) {
        this.context = context;
    }

    @Override
    protected TaskResult<AuthorizeBrowserJSON> doInBackground(String... params) {

        OAuthWS oauthWS = new RestService(context).createOAuthWS();
        Device device = SmartCert.device();
        // The first string argument is the browser token; any further arguments are not read.
        String browserToken = params[0];
        TaskResult<AuthorizeBrowserJSON> result = new TaskResult<>();

        try {
            // The token comes first and the device id second, the reverse of the device-first
            // order used by the certificate and computer calls.
            Response<AuthorizeBrowserJSON> getInfo = oauthWS.getInfoBrowserAuthorize(browserToken, device.getId()).execute();
            result.setSuccessful(getInfo.isSuccessful());
            result.setStatusCode(getInfo.code());
            // Headers are copied whatever the status, so they are available after a failed call
            // too.
            result.setHeaders(getInfo.headers());
            if (getInfo.isSuccessful()) {
                result.setResult(getInfo.body());
            } else {
                result.setError(getInfo.errorBody().string());
            }

        } catch (IOException e) {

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
