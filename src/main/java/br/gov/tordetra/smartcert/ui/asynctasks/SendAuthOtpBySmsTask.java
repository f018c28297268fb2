/*
 * Requests that the pre-registration web service send an authentication one-time code by SMS and
 * passes the outcome to a delegate. onPreExecute signals the start. doInBackground makes one
 * blocking call and records the status code with either the response body or the error text.
 * onPostExecute delivers that result unless the task was cancelled, in which case onCancelled
 * notifies the delegate instead. Callbacks are skipped when the delegate has been collected.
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

public class SendAuthOtpBySmsTask extends AsyncTask<SendAuthOtpRequestDTO, String, TaskResult<SendAuthOtpResponseDTO>>  {

    /**
     * Weak so the task does not keep its screen from being collected; it is also checked for null
     * before each use.
     */
    private WeakReference<SendAuthOtpBySmsTaskDelegate> delegateWeakReference;

    public interface SendAuthOtpBySmsTaskDelegate {
        void sendAuthOtpBySmsTaskWillStart();
        void sendAuthOtpBySmsTaskDidComplete(TaskResult<SendAuthOtpResponseDTO> result);
        void sendAuthOtpBySmsTaskDidCancel();
    }

    public SendAuthOtpBySmsTask(SendAuthOtpBySmsTaskDelegate delegate) {
        this.delegateWeakReference = new WeakReference<>(delegate);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (this.delegateWeakReference != null) {
            SendAuthOtpBySmsTaskDelegate delegate = this.delegateWeakReference.get();
            if (delegate != null) {
                delegate.sendAuthOtpBySmsTaskWillStart();
            }
        }
    }

    @Override
    protected TaskResult<SendAuthOtpResponseDTO> doInBackground(SendAuthOtpRequestDTO... requests) {
        TaskResult<SendAuthOtpResponseDTO> result = new TaskResult<>();

        // Only the first request is sent. Calling execute with no arguments throws here, outside
        // the try, rather than yielding a failed TaskResult.
        SendAuthOtpRequestDTO request = requests[0];

        DeviceBeforeRegistrationWS deviceBeforeRegistrationWS = SmartCert.getDeviceBeforeRegistrationWS();

        try {
            Response<SendAuthOtpResponseDTO> response = deviceBeforeRegistrationWS.sendOtpSms(request).execute();

            result.setStatusCode(response.code());
            // The success flag sits beside the status code, and the body or error text is filled
            // from it, so the delegate reads one of the two depending on this flag.
            result.setSuccessful(response.isSuccessful());

            if (result.isSuccessful()) {
                result.setResult(response.body());
            } else {
                // The error body is consumed once here and the same text feeds the local log, the
                // error report and the result.
                String errorMessage = response.errorBody().string();
                Environment.serproidLog("SendAuthenticationSmsOtpTask_doInBackground_error: "+errorMessage);
                Environment.reportError(request.getReferenceNumber(), response.code(), response.raw().request(), errorMessage);
                result.setError(errorMessage);
            }

        } catch (Exception e) {
            result.setSuccessful(false);
            result.setException(e);
        }
        return result;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (this.delegateWeakReference != null) {
            SendAuthOtpBySmsTaskDelegate delegate = this.delegateWeakReference.get();
            if (delegate != null) {
                delegate.sendAuthOtpBySmsTaskDidCancel();
            }
        }
    }

    @Override
    protected void onPostExecute(TaskResult<SendAuthOtpResponseDTO> result) {
        super.onPostExecute(result);

        // Returns without a callback when the task is cancelled or no reference exists, so the
        // delegate receives completion only for a task that ran to its end.
        if (this.delegateWeakReference == null || this.isCancelled()) {
            return;
        }

        SendAuthOtpBySmsTaskDelegate delegate = this.delegateWeakReference.get();
        if (delegate != null) {
            delegate.sendAuthOtpBySmsTaskDidComplete(result);
        }
    }
}
