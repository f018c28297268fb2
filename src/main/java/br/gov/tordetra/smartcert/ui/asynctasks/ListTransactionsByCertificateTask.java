package br.gov.tordetra.smartcert.ui.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import br.gov.tordetra.smartcert.SmartCert;
import br.gov.tordetra.smartcert.models.Trans;
import br.gov.tordetra.smartcert.ws.RestService;
import br.gov.tordetra.smartcert.ws.TransactionWS;

import java.io.IOException;
import java.util.List;

import retrofit2.Response;

/**
 * Lists the transactions of one certificate for the current device.
 */
public class ListTransactionsByCertificateTask extends AsyncTask<Long, String, TaskResult<List<Trans>>> {

    private Context context;

    public ListTransactionsByCertificateTask(Context context) {
        this.context = context;
    }

    @Override
    protected TaskResult<List<Trans>> doInBackground(Long... params) {
        TransactionWS transactionWS = new RestService(context).createTransactionWS();

        TaskResult<List<Trans>> result = new TaskResult<>();

        try {
            // Needs two Longs. params[0] is the certificate id and params[1] is the second
            // argument. With fewer params the indexing throws, and the IOException handler does
            // not catch it.
            Response<List<Trans>> response = transactionWS
                    .listByCertificate(SmartCert.device().getId(), params[0], params[1]).execute();
            result.setStatusCode(response.code());
            result.setSuccessful(response.isSuccessful());
            result.setResult(response.body());
            // Headers are kept as well, unlike the other list tasks, so callers can read values
            // from them.
            result.setHeaders(response.headers());
            if (!response.isSuccessful()) {
                result.setError(response.errorBody().string());
            }
        } catch (IOException e) {
            result.setSuccessful(false);
            result.setException(e);
        }
        return result;
    }
}
