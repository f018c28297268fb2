/*
 * Fetches the certificates of the current device on a worker thread and hands the TaskResult to a
 * delegate kept through a WeakReference. Start, completion and cancellation each go to their own
 * delegate method, and each is dropped when the delegate is gone. Unlike ListCertificateTask, it
 * uses the shared CertificateWS from SmartCert instead of building a RestService, and it logs and
 * reports error responses before returning them.
 */
package br.gov.tordetra.smartcert.ui.asynctasks;

import android.os.AsyncTask;

import br.gov.tordetra.smartcert.Environment;
import br.gov.tordetra.smartcert.SmartCert;
import br.gov.tordetra.smartcert.models.Certificate;
import br.gov.tordetra.smartcert.ws.CertificateWS;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

import retrofit2.Response;

public class ListCertTask extends AsyncTask<Void, String, TaskResult<List<Certificate>>> {

    private WeakReference<ListCertTaskDelegate> delegateWeakReference;

    public ListCertTask(ListCertTaskDelegate delegate) {
        this.delegateWeakReference = new WeakReference<>(delegate);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (this.delegateWeakReference != null) {
            ListCertTaskDelegate delegate = this.delegateWeakReference.get();
            if (delegate != null) {
                delegate.listCertTaskWillStart();
            }
        }
    }

    @Override
    protected TaskResult<List<Certificate>> doInBackground(Void... nulls) {
        TaskResult<List<Certificate>> result = new TaskResult<List<Certificate>>();

        // With the shared service no Context is needed. The device id is read once and used both
        // for the request and for the error report below.
        CertificateWS certificateWSToUse = SmartCert.getCertificateWS();
        Long idDeviceToUse = SmartCert.device().getId();

        try {
            Response<List<Certificate>> response = certificateWSToUse.list(idDeviceToUse).execute();

            // The success flag is set before the branch below, which reads it back through
            // isSuccessful to choose between storing the body and storing the error.
            result.setSuccessful(response.isSuccessful());
            result.setStatusCode(response.code());

            if (result.isSuccessful()) {
                result.setResult(response.body());
            } else {
                String responseBodyString = response.errorBody().string();

                Environment.serproidLog("ListCertTask_doInBackground_error: " + responseBodyString);

                Environment.reportError(idDeviceToUse,
                        response.code(),
                        response.raw().request(),
                        responseBodyString);

                result.setError(responseBodyString);
            }

        } catch (IOException e) {
            // Only IOException is caught; this covers both the network call and reading the error
            // body. Any other exception escapes doInBackground.
            result.setSuccessful(false);
            result.setException(e);
        }
        return result;
    }

    @Override
    protected void onPostExecute(TaskResult<List<Certificate>> taskResult) {
        super.onPostExecute(taskResult);
        // Cancellation suppresses delivery here, and onCancelled calls listCertTaskDidCancel
        // instead.
        if (this.delegateWeakReference != null && !isCancelled()) {
            ListCertTaskDelegate delegate = this.delegateWeakReference.get();
            if (delegate != null) {
                delegate.listCertTaskDidComplete(taskResult);
            }
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (this.delegateWeakReference != null) {
            ListCertTaskDelegate delegate = this.delegateWeakReference.get();
            if (delegate != null) {
                delegate.listCertTaskDidCancel();
            }
        }
    }

    public interface ListCertTaskDelegate {
        void listCertTaskWillStart();
        void listCertTaskDidComplete(TaskResult<List<Certificate>> taskResult);
        void listCertTaskDidCancel();
    }

}
