/*
 * Answers a third-party request for the current device by picking one of six endpoints from three
 * facts. These are whether auth.type equals "autenticacao_aplicativo", whether auth.authorized is
 * set, and whether the answer is an AnswerThirdPartPin. Approvals send the answer object, while
 * denials send auth.otp instead. The Boolean result stays false, and the outcome travels in the
 * success flag, the status code and, on failure, the error body text.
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

public class AuthRequestThirdPartTask extends AsyncTask<Authentication, String, TaskResult<Boolean>> {

    private Context context;

    public AuthRequestThirdPartTask(Context context) {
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

            // equals is called on the literal, so a null type does not throw; it falls through to
            // the signing branch.
            if("autenticacao_aplicativo".equals(auth.type)) {

                if(auth.authorized) {

                    // A non-PIN answer is cast to AnswerThirdPartAccessToken. Any other subtype
                    // would throw ClassCastException, which the IOException handler does not
                    // catch.
                    if(auth.answerThirdPart instanceof Authentication.AnswerThirdPartPin)
                        response = authenticationWS.authorizeThirdPart(SmartCert.device().getId(), auth.getId(), (Authentication.AnswerThirdPartPin) auth.answerThirdPart).execute();
                    else
                        response = authenticationWS.authorizeThirdPartAccessToken(SmartCert.device().getId(), auth.getId(), (Authentication.AnswerThirdPartAccessToken) auth.answerThirdPart).execute();
                }
                else {
                    // A denial needs no answer object, only the request id and auth.otp.
                    response = authenticationWS.denyAuthThirdPart(SmartCert.device().getId(), auth.getId(), auth.otp).execute();
                }

            }else{

                // Any type other than the literal, including null, is treated as a signing request
                // and goes to the Sign endpoints.
                if (auth.authorized) {

                    if(auth.answerThirdPart instanceof Authentication.AnswerThirdPartPin)
                        response = authenticationWS.authorizeSignThirdPart(SmartCert.device().getId(), auth.getId(), (Authentication.AnswerThirdPartPin) auth.answerThirdPart).execute();
                    else
                        response = authenticationWS.authorizeSignThirdPartAccessToken(SmartCert.device().getId(), auth.getId(), (Authentication.AnswerThirdPartAccessToken) auth.answerThirdPart).execute();

                } else {
                    // Like the authentication denial, this sends auth.otp in place of an answer.
                    response = authenticationWS.denySignThirdPart(SmartCert.device().getId(), auth.getId(), auth.otp).execute();
                }
            }

            // Every branch assigns response, so it is non-null here unless an exception has
            // already left the try block.
            result.setSuccessful(response.isSuccessful());
            result.setStatusCode(response.code());

            if(!result.isSuccessful())
                result.setError(response.errorBody().string());

        } catch (IOException e) {
            result.setSuccessful(false);
            result.setException(e);
        }
        return result;
    }
}
