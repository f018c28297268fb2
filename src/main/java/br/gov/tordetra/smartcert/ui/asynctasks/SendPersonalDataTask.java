/*
 * Submits the user's personal data to the pre-registration web service and returns the list of
 * certificate requests it answers with. A weakly held delegate hears when the call starts and then
 * gets the TaskResult on the main thread, or a cancel notice instead. doInBackground makes one
 * blocking call and stores the status code with either the body or the error text.
 */
package br.gov.tordetra.smartcert.ui.asynctasks;

import android.os.AsyncTask;

import br.gov.tordetra.smartcert.Environment;
import br.gov.tordetra.smartcert.SmartCert;
import br.gov.tordetra.smartcert.models.CertificateRequestsDTO;
import br.gov.tordetra.smartcert.models.PersonalDataDTO;
import br.gov.tordetra.smartcert.ws.DeviceBeforeRegistrationWS;

import java.lang.ref.WeakReference;

import retrofit2.Response;

public class SendPersonalDataTask extends AsyncTask<PersonalDataDTO, String, TaskResult<CertificateRequestsDTO>>  {

    private WeakReference<SendPersonalDataTaskDelegate> delegateWeakReference;

    public interface SendPersonalDataTaskDelegate {
        void sendPersonalDataTaskWillStart();
        void sendPersonalDataTaskDidComplete(TaskResult<CertificateRequestsDTO> result);
        void sendPersonalDataTaskDidCancel();
    }

    public SendPersonalDataTask(SendPersonalDataTaskDelegate delegate) {
        this.delegateWeakReference = new WeakReference<>(delegate);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (this.delegateWeakReference != null) {
            SendPersonalDataTaskDelegate delegate = this.delegateWeakReference.get();
            if (delegate != null) {
                delegate.sendPersonalDataTaskWillStart();
            }
        }
    }

    @Override
    protected TaskResult<CertificateRequestsDTO> doInBackground(PersonalDataDTO... requests) {
        TaskResult<CertificateRequestsDTO> result = new TaskResult<>();

        // Only the first DTO is sent; calling with none throws before the try rather than
        // returning a failed result.
        PersonalDataDTO request = requests[0];

        DeviceBeforeRegistrationWS deviceBeforeRegistrationWS = SmartCert.getDeviceBeforeRegistrationWS();

        try {
            Response<CertificateRequestsDTO> response = deviceBeforeRegistrationWS.listRequests(request).execute();

            result.setStatusCode(response.code());
            // Status code and success flag are set for every response that arrives, so the
            // delegate can branch on them before reading the result or the error.
            result.setSuccessful(response.isSuccessful());

            if (result.isSuccessful()) {
                result.setResult(response.body());
            } else {
                String errorMessage = response.errorBody().string();
                // The failure is logged locally only; unlike the OTP tasks, no error report is
                // sent here.
                Environment.serproidLog("SendPersonalDataTask_doInBackground_error: "+errorMessage);
                result.setError(errorMessage);
            }

        } catch (Exception e) {
            // A network or body-reading exception is stored as the exception rather than as error
            // text, so the delegate must check both.
            result.setSuccessful(false);
            result.setException(e);
        }
        return result;
    }

    @Override
    protected void onPostExecute(TaskResult<CertificateRequestsDTO> result) {
        super.onPostExecute(result);

        if (this.delegateWeakReference == null || this.isCancelled()) {
            return;
        }

        SendPersonalDataTaskDelegate delegate = this.delegateWeakReference.get();
        if (delegate != null) {
            delegate.sendPersonalDataTaskDidComplete(result);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (this.delegateWeakReference != null) {
            SendPersonalDataTaskDelegate delegate = this.delegateWeakReference.get();
            if (delegate != null) {
                delegate.sendPersonalDataTaskDidCancel();
            }
        }
    }
}
