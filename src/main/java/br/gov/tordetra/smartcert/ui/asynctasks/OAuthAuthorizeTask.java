/*
 * Submits a browser credential for OAuth authorization on a worker thread. The result string is
 * the redirect URI that the server puts in the x-client-redirect-uri header. The credential's
 * runtime type picks the endpoint: a BrowserCredentialPin goes to sendInfoToAuthorize, and
 * anything else is cast to BrowserCredentialAccessToken for sendInfoToAuthorizeAccessToken.
 */
package br.gov.tordetra.smartcert.ui.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import br.gov.tordetra.smartcert.SmartCert;
import br.gov.tordetra.smartcert.models.BrowserCredential;
import br.gov.tordetra.smartcert.models.Device;
import br.gov.tordetra.smartcert.ws.OAuthWS;
import br.gov.tordetra.smartcert.ws.RestService;

import java.io.IOException;

import retrofit2.Response;

public class OAuthAuthorizeTask extends AsyncTask<BrowserCredential, Void, TaskResult<String>> {

    private Context context;

    public OAuthAuthorizeTask(Context context) {
        this.context = context;
    }

    @Override
    protected TaskResult<String> doInBackground(BrowserCredential... browserCredentials) {
        BrowserCredential browserCredential = browserCredentials[0];
        Device device = SmartCert.device();

        TaskResult<String> result = new TaskResult<>();
        final OAuthWS oAuthWS = new RestService(context).createOAuthWS();
        try {
            Response<String> response;

            if (browserCredential instanceof BrowserCredential.BrowserCredentialPin) {
                response = oAuthWS.sendInfoToAuthorize(
                        device.getId(),
                        (BrowserCredential.BrowserCredentialPin)browserCredential
                ).execute();
            } else {
                response = oAuthWS.sendInfoToAuthorizeAccessToken(
                        device.getId(),
                        (BrowserCredential.BrowserCredentialAccessToken)browserCredential
                ).execute();
            }

            result.setStatusCode(response.code());
            result.setSuccessful(response.isSuccessful());
            if (response.isSuccessful()) {
                // The response body is not used; only the header value is. OkHttp's Headers.get
                // returns null when that header is absent, so a 2xx response can still produce a
                // null result.
                result.setResult(response.headers().get("x-client-redirect-uri"));
            } else {
                result.setError(response.errorBody().string());
            }
        } catch (IOException e) {
            result.setSuccessful(false);
            result.setException(e);
        }
        return result;
    }


}
