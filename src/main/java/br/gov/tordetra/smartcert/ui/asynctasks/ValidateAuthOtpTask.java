/*
 * Validates an authentication OTP with the pre-registration web service and reports progress to a
 * delegate. The delegate is held through a WeakReference so the task does not keep it alive.
 * onPreExecute, onCancelled and onPostExecute run on the main thread and call will-start,
 * did-cancel or did-complete only if the delegate still exists. doInBackground makes the blocking
 * call and stores the status, then either the body on success or the parsed error after logging
 * and reporting it.
 */
package br.gov.tordetra.smartcert.ui.asynctasks;

import android.os.AsyncTask;

import br.gov.tordetra.smartcert.Environment;
import br.gov.tordetra.smartcert.SmartCert;
import br.gov.tordetra.smartcert.models.ValidateOtpRequestDTO;
import br.gov.tordetra.smartcert.models.ValidateOtpResponseDTO;
import br.gov.tordetra.smartcert.ws.DeviceBeforeRegistrationWS;

import java.lang.ref.WeakReference;

import retrofit2.Response;

public class ValidateAuthOtpTask extends AsyncTask<ValidateOtpRequestDTO, String, TaskResult<ValidateOtpResponseDTO>> {

    private WeakReference<ValidateAuthOtpTaskDelegate> delegateWeakReference;

    public ValidateAuthOtpTask(final ValidateAuthOtpTaskDelegate delegate) {
        super();
        this.delegateWeakReference = new WeakReference<>(delegate);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (delegateWeakReference != null) {
            final ValidateAuthOtpTaskDelegate delegate = delegateWeakReference.get();

            if (delegate != null) {
                delegate.validateAuthOtpTaskWillStart();
            }
        }
    }

    @Override
    protected TaskResult<ValidateOtpResponseDTO> doInBackground(final ValidateOtpRequestDTO... params) {
        final TaskResult<ValidateOtpResponseDTO> result = new TaskResult<>();
        final ValidateOtpRequestDTO requestDTO = params[0];
        // No device id is sent, and the web service comes from SmartCert instead of a RestService
        // built for this call.
        final DeviceBeforeRegistrationWS deviceBeforeRegistrationWS = SmartCert.getDeviceBeforeRegistrationWS();

        try {
            final Response<ValidateOtpResponseDTO> response = deviceBeforeRegistrationWS.validateOtp(requestDTO).execute();

            result.setStatusCode(response.code());
            result.setSuccessful(response.isSuccessful());

            if (result.isSuccessful()) {
                result.setResult(response.body());
            } else {
                final String errorMessage = response.errorBody().string();
                // The raw error text is logged and reported, along with the request's reference
                // number, the status and the original HTTP request, before it is parsed. This
                // keeps the text even when it is not valid JSON.
                Environment.serproidLog("ValidateAuthOtpTask_doInBackground_error: " + errorMessage);
                Environment.reportError(requestDTO.getReferenceNumber(), response.code(), response.raw().request(), errorMessage);
                result.setError(errorMessage);
            }
        } catch (Exception e) {
            // Any exception is caught and returned as a failed result, so the delegate still
            // receives did-complete.
            result.setSuccessful(false);
            result.setException(e);
        }

        return result;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        if (delegateWeakReference != null) {
            final ValidateAuthOtpTaskDelegate delegate = delegateWeakReference.get();

            if (delegate != null) {
                delegate.validateAuthOtpTaskDidCancel();
            }
        }
    }

    @Override
    protected void onPostExecute(final TaskResult<ValidateOtpResponseDTO> validateOtpResponseDTOTaskResult) {
        super.onPostExecute(validateOtpResponseDTOTaskResult);

        // Skipping delivery when cancelled keeps the delegate from receiving both did-cancel and
        // did-complete.
        if ((delegateWeakReference != null) && !isCancelled()) {
            final ValidateAuthOtpTaskDelegate delegate = delegateWeakReference.get();

            if (delegate != null) {
                delegate.validateAuthOtpTaskDidComplete(validateOtpResponseDTOTaskResult);
            }
        }
    }

    /**
     * should be implemented to receive the callback of this async task server call
     */
    public interface ValidateAuthOtpTaskDelegate {
        void validateAuthOtpTaskWillStart();

        void validateAuthOtpTaskDidCancel();

        void validateAuthOtpTaskDidComplete(final TaskResult<ValidateOtpResponseDTO> validateOtpResponseDTOTaskResult);
    }
}
