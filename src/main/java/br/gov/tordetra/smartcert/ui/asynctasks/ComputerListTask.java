/*
 * Fetches the list of computers linked to the current device. The service is built from the
 * context given to the constructor. A 2xx reply makes the list the result. Other replies store the
 * error body text, and any exception yields an unsuccessful result carrying the exception.
 */
package br.gov.tordetra.smartcert.ui.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import br.gov.tordetra.smartcert.SmartCert;
import br.gov.tordetra.smartcert.models.Computer;
import br.gov.tordetra.smartcert.ws.ComputerWS;
import br.gov.tordetra.smartcert.ws.RestService;

import java.util.List;

import retrofit2.Response;

public class ComputerListTask extends AsyncTask<Context, String, TaskResult<List<Computer>>>{

    private Context context;

    public ComputerListTask(Context context) {
        this.context = context;
    }

    @Override
    protected TaskResult<List<Computer>> doInBackground(Context... params) {

        TaskResult<List<Computer>> result = new TaskResult<>();
        ComputerWS computerWS = new RestService(context).createComputerWS();

        try {

            // The request carries only the current device id.
            Response<List<Computer>> response = computerWS.list(SmartCert.device().getId()).execute();
            result.setSuccessful(response.isSuccessful());
            result.setStatusCode(response.code());

            // The list is taken only on success, so a failed call leaves the result unset.
            if(result.isSuccessful())
                result.setResult(response.body());
            else{
                result.setSuccessful(false);
                result.setError(response.errorBody().string());
            }

        }catch (Exception e){

            result.setSuccessful(false);
            result.setException(e);

        }

        return result;
    }
}
