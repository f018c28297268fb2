/*
 * Asks the pre-registration web service to send an authentication one-time code by email and
 * reports the outcome to a delegate. The delegate is told before the call starts. The blocking
 * call then runs in doInBackground and fills a TaskResult with the status code and either the body
 * or the error text. After that, either the completion callback or the cancel callback fires on
 * the main thread. A delegate that has already been collected is simply not called.
 */
package br.gov.tordetra.smartcert.ui.asynctasks;

import android.os.AsyncTask;

import br.gov.tordetra.smartcert.Environment;
import br.gov.tordetra.smartcert.SmartCert;
import br.gov.tordetra.smartcert.models.SendAuthOtpRequestDTO;
import br.gov.tordetra.smartcert.models.SendAuthOtpResponseDTO;
import br.gov.tordetra.smartcert.ws.DeviceBeforeRegistrationWS;

import java.lang.ref.WeakReference;

import retrofit2.Response;

public class SendAuthOtpByEmailTask extends AsyncTask<SendAuthOtpRequestDTO, String, TaskResult<SendAuthOtpResponseDTO>>  {

    /**
     * Held weakly so a running task does not keep a closed screen alive; every callback re-reads
     * it and skips the call when it is gone.
     */
    private WeakReference<SendAuthOtpByEmailTaskDelegate> delegateWeakReference;

    public interface SendAuthOtpByEmailTaskDelegate {
        void sendAuthOtpByEmailTaskWillStart();
        void sendAuthOtpByEmailTaskDidComplete(TaskResult<SendAuthOtpResponseDTO> result);
        void sendAuthOtpByEmailTaskDidCancel();
    }

    public SendAuthOtpByEmailTask(SendAuthOtpByEmailTaskDelegate delegate) {
        this.delegateWeakReference = new WeakReference<>(delegate);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (this.delegateWeakReference != null) {
            SendAuthOtpByEmailTaskDelegate delegate = this.delegateWeakReference.get();
            if (delegate != null) {
                delegate.sendAuthOtpByEmailTaskWillStart();
            }
        }
    }

    @Override
    protected TaskResult<SendAuthOtpResponseDTO> doInBackground(SendAuthOtpRequestDTO... requests) {
        TaskResult<SendAuthOtpResponseDTO> result = new TaskResult<>();

        // At least one request is required: this index sits outside the try, so an empty call
        // throws instead of returning a failed result. Extra requests are ignored.
        SendAuthOtpRequestDTO request = requests[0];

        DeviceBeforeRegistrationWS deviceBeforeRegistrationWS = SmartCert.getDeviceBeforeRegistrationWS();

        try {
            Response<SendAuthOtpResponseDTO> response = deviceBeforeRegistrationWS.sendOtpEmail(request).execute();

            // Stored for both outcomes, so a caller can tell, for example, a 400 from a 500 even
            // when no body was parsed.
            result.setStatusCode(response.code());
            result.setSuccessful(response.isSuccessful());

            if (result.isSuccessful()) {
                result.setResult(response.body());
            } else {
                // An OkHttp error body can be read only once, so the text is kept in one variable
                // and reused for the log, the error report and the result.
                String errorMessage = response.errorBody().string();
                Environment.serproidLog("SendAuthenticationEmailOtpTask_doInBackground_error: "+errorMessage);
                Environment.reportError(request.getReferenceNumber(), response.code(), response.raw().request(), errorMessage);
                result.setError(errorMessage);
            }

        } catch (Exception e) {
            // Network failures land here before any status code is stored; an error while reading
            // the error body lands here after it was stored.
            result.setSuccessful(false);
            result.setException(e);
        }
        return result;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (this.delegateWeakReference != null) {
            SendAuthOtpByEmailTaskDelegate delegate = this.delegateWeakReference.get();
            if (delegate != null) {
                delegate.sendAuthOtpByEmailTaskDidCancel();
            }
        }
    }

    @Override
    protected void onPostExecute(TaskResult<SendAuthOtpResponseDTO> result) {
        super.onPostExecute(result);

        if (this.delegateWeakReference == null || this.isCancelled()) {
            return;
        }

        SendAuthOtpByEmailTaskDelegate delegate = this.delegateWeakReference.get();
        if (delegate != null) {
            delegate.sendAuthOtpByEmailTaskDidComplete(result);
        }
    }
}
