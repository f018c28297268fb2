/*
 * Deletes one registered computer of the current device on the server from a background thread and
 * returns only the HTTP status and any error body. The class defines no callbacks, so the caller
 * obtains the returned TaskResult itself, and any Exception during the call becomes a failed
 * result.
 */
package br.gov.tordetra.smartcert.ui.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import br.gov.tordetra.smartcert.SmartCert;
import br.gov.tordetra.smartcert.models.Computer;
import br.gov.tordetra.smartcert.ws.ComputerWS;
import br.gov.tordetra.smartcert.ws.RestService;

import retrofit2.Response;

public class RevokeComputerTask extends AsyncTask<Computer, String, TaskResult<Void>> {

    /**
     * Held strongly for the task's lifetime; used only to build the RestService.
     */
    private Context context;

    public RevokeComputerTask(Context context) {
        this.context = context;
    }

    @Override
    protected TaskResult<Void> doInBackground(Computer... computers) {
        TaskResult<Void> result = new TaskResult<Void>();

        ComputerWS computerWS = new RestService(context).createComputerWS();

        try {
            // Uses the stored device id and the first computer's id; a null device or empty
            // argument array throws here and is caught below.
            Response<Void> response = computerWS.delete(SmartCert.device().getId(), computers[0].getId()).execute();
            result.setStatusCode(response.code());
            result.setSuccessful(response.isSuccessful());

            // Nothing is returned on a successful delete, so the result is explicitly null.
            result.setResult(null);

            if (!response.isSuccessful()) {
                result.setError(response.errorBody().string());
            }
        } catch (Exception e) {
            result.setException(e);
            result.setSuccessful(false);
        }

        return result;
    }

}
