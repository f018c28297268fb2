/*
 * Revokes signature sessions on the server from a background thread, sending each request's secret
 * either as an access token or as a PIN, depending on its flag. Requests are sent one at a time in
 * the order given. One shared result is overwritten after each request, so it reflects the last
 * request attempted.
 */
package br.gov.tordetra.smartcert.ui.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import br.gov.tordetra.smartcert.SmartCert;
import br.gov.tordetra.smartcert.models.SessionRevocationRequest;
import br.gov.tordetra.smartcert.ws.RestService;
import br.gov.tordetra.smartcert.ws.SessionWS;

import retrofit2.Response;

public class RevokeSignatureSessionsTask extends AsyncTask<SessionRevocationRequest, String, TaskResult<Boolean>> {

    private Context context;

    public RevokeSignatureSessionsTask(Context context) {
        this.context = context;
    }

    @Override
    protected TaskResult<Boolean> doInBackground(SessionRevocationRequest... sessions) {

        SessionWS sessionWS = new RestService(context).createSessionWS();
        Long deviceId = SmartCert.device().getId();
        TaskResult<Boolean> result = new TaskResult<>();

        // With requests [ok, fail, ok], the loop stops at the second and returns false with its
        // error text, and the third is never sent. With no requests, the result is returned
        // untouched.
        for (SessionRevocationRequest session: sessions) {
            try {
                Response<Void> response = null;
                if (session.isAccessToken) {
                    response = sessionWS.revokeSessionWithAccessToken(deviceId, session.sessionId, session.secret).execute();
                } else {
                    response = sessionWS.revokeSessionWithPin(deviceId, session.sessionId, session.secret).execute();
                }
                result.setResult(response.isSuccessful());
                if (response.isSuccessful()) {
                    continue;
                } else {
                    result.setError(response.errorBody().string());
                    break;
                }
            } catch (Exception e) {
                // A thrown exception records false with no error text and also stops the remaining
                // revocations.
                result.setResult(false);
                break;
            }
        }
        return result;
    }
}
