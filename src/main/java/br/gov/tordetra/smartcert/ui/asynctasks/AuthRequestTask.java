/*
 * Sends the user's answer to an authentication request for the current device. The answer's
 * runtime type picks the endpoint: an AnswerPin goes to authorize, and anything else is cast to
 * AnswerAccessToken and goes to authorizeAccessToken. The Boolean result stays false in every
 * case, so success is reported only through the flag and the status code.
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

public class AuthRequestTask extends AsyncTask<Authentication, String, TaskResult<Boolean>> {

    private Context context;

    public AuthRequestTask(Context context) {
        this.context = context;
    }

    @Override
    protected TaskResult<Boolean> doInBackground(Authentication... params) {

        Authentication auth = params[0];
        AuthenticationWS authenticationWS = new RestService(context).createAuthenticationWS();
        TaskResult<Boolean> result = new TaskResult<>();
        result.setResult(false);
        try {
            Response<Void> response = null;
            // An answer that is not an AnswerPin must be an AnswerAccessToken. Otherwise the cast
            // throws ClassCastException, which the IOException handler does not catch.
            if(auth.answer instanceof Authentication.AnswerPin)
                response = authenticationWS.authorize(SmartCert.device().getId(), auth.getId(), (Authentication.AnswerPin) auth.answer).execute();
            else
                response = authenticationWS.authorizeAccessToken(SmartCert.device().getId(), auth.getId(), (Authentication.AnswerAccessToken) auth.answer).execute();

            result.setSuccessful(response.isSuccessful());
            result.setStatusCode(response.code());

            // The response type is Void, so only a failed call has anything to read: its error
            // body text.
            if(!result.isSuccessful())
                result.setError(response.errorBody().string());

        } catch (IOException e) {
            result.setSuccessful(false);
            result.setException(e);
        }
        return result;
    }
}
