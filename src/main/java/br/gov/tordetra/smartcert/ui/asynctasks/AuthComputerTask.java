/*
 * Asks the server to authorize the given Computer for the current device and returns the Computer
 * found inside the Authorization reply. The success flag and status code are copied from the
 * response. A failed call stores the error body text, and any exception becomes an unsuccessful
 * result.
 */
package br.gov.tordetra.smartcert.ui.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import br.gov.tordetra.smartcert.SmartCert;
import br.gov.tordetra.smartcert.models.Authorization;
import br.gov.tordetra.smartcert.models.Computer;
import br.gov.tordetra.smartcert.ws.ComputerWS;
import br.gov.tordetra.smartcert.ws.RestService;

import retrofit2.Response;

public class AuthComputerTask extends AsyncTask<Computer, String, TaskResult<Computer>>{

    private Context context;

    public AuthComputerTask(Context context) {
        this.context = context;
    }

    @Override
    protected TaskResult<Computer> doInBackground(Computer... params) {


        ComputerWS computerWS = new RestService(context).createComputerWS();

        TaskResult<Computer> result = new TaskResult<>();

        try
        {

            // The reply is an Authorization, but only its computer field is kept as the task
            // result.
            Response<Authorization> responseAuth = computerWS.authorize(SmartCert.device().getId(), params[0]).execute();

            result.setSuccessful(responseAuth.isSuccessful());
            result.setStatusCode(responseAuth.code());
            if(result.isSuccessful())
                result.setResult(responseAuth.body().computer);
            else
                result.setError(responseAuth.errorBody().string());

        }catch (Exception e){

            // The handler catches Exception, so runtime errors end here as well as network
            // failures.
            result.setSuccessful(false);
            result.setException(e);
        }

        return result;
    }
}
