/*
 * Registers a device credential with the server on a background thread, sending the
 * credential-with-device payload and a reference number, and returns only the mobile device part
 * of the response in a TaskResult. A weakly held delegate is notified before the work starts and
 * then with completion or cancellation on the main thread, so callbacks stop once the delegate is
 * collected. A non-2xx error body is read once and used both for Environment.reportError and for
 * the result, and exceptions become a failed result.
 */
package br.gov.tordetra.smartcert.ui.asynctasks;

import android.os.AsyncTask;

import br.gov.tordetra.smartcert.Environment;
import br.gov.tordetra.smartcert.SmartCert;
import br.gov.tordetra.smartcert.models.CredencialComDispositivoDTO;
import br.gov.tordetra.smartcert.models.DispositivoMobileDTO;
import br.gov.tordetra.smartcert.models.RegistrationWithTokenRequestDTO;
import br.gov.tordetra.smartcert.models.ResgistrationWithTokenResponseDTO;
import br.gov.tordetra.smartcert.ws.DeviceBeforeRegistrationWS;
import br.gov.tordetra.smartcert.ws.RestService;

import java.lang.ref.WeakReference;

import retrofit2.Response;

public class RegistrationWithTokenTask extends AsyncTask<RegistrationWithTokenRequestDTO, String, TaskResult<DispositivoMobileDTO>> {

    public interface RegistrationWithTokenTaskDelegate {
        void registrationWithTokenTaskWillStart();

        void registrationWithTokenTaskDidComplete(TaskResult<DispositivoMobileDTO> result);

        void registrationWithTokenTaskDidCancel();
    }

    /**
     * Weak, so the caller must keep its own reference for callbacks to arrive.
     */
    private WeakReference<RegistrationWithTokenTaskDelegate> delegateWeakReference;

    public RegistrationWithTokenTask(RegistrationWithTokenTaskDelegate delegate) {
        delegateWeakReference = new WeakReference<>(delegate);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (delegateWeakReference != null) {
            final RegistrationWithTokenTaskDelegate delegate = delegateWeakReference.get();
            if (delegate != null) {
                delegate.registrationWithTokenTaskWillStart();
            }
        }
    }

    @Override
    protected TaskResult<DispositivoMobileDTO> doInBackground(RegistrationWithTokenRequestDTO... registrationWithTokenRequestDTO) {

        Environment.serproidLog("RegistrationWithTokenTask_doInBackground");
        TaskResult<DispositivoMobileDTO> taskResult = new TaskResult<>();

        // Only the first argument is read; execute must be passed at least one request DTO.
        RegistrationWithTokenRequestDTO registrationWithTokenRequestDTOToSend = registrationWithTokenRequestDTO[0];
        Long referenceNumber = registrationWithTokenRequestDTOToSend.getReferenceNumber();
        CredencialComDispositivoDTO credencialComDispositivoDTO = registrationWithTokenRequestDTOToSend.getCredencialComDispositivoDTO();
        DeviceBeforeRegistrationWS deviceBeforeRegistrationWS = new RestService(SmartCert.getSerproIDContext()).createDeviceBeforeRegistration();

        try {
            // The response type differs from the task's result type; the success branch below
            // extracts the device from the wrapper.
            Response<ResgistrationWithTokenResponseDTO> responseSingleUseRegister = deviceBeforeRegistrationWS.registrationWithToken(credencialComDispositivoDTO, referenceNumber).execute();

            taskResult.setStatusCode(responseSingleUseRegister.code());
            taskResult.setSuccessful(responseSingleUseRegister.isSuccessful());

            if (taskResult.isSuccessful()) {
                // Only the nested mobile device is kept and the rest of the wrapper is dropped; a
                // null body would throw here and end up as a failed result in the catch.
                taskResult.setResult(responseSingleUseRegister.body().getMobileDevice());
            } else {
                // Read once into a local, because the error body stream cannot be read a second
                // time for the report.
                String errorMessage = responseSingleUseRegister.errorBody().string();
                Environment.reportError(referenceNumber, responseSingleUseRegister.code(), responseSingleUseRegister.raw().request(), errorMessage);
                taskResult.setError(errorMessage);
            }
        } catch (Exception e) {
            taskResult.setSuccessful(false);
            taskResult.setException(e);
        }

        return taskResult;
    }

    @Override
    protected void onPostExecute(TaskResult<DispositivoMobileDTO> taskResult) {
        super.onPostExecute(taskResult);

        // The isCancelled guard ensures a cancelled task reports only through onCancelled.
        if (delegateWeakReference != null && !isCancelled()) {
            final RegistrationWithTokenTaskDelegate delegate = delegateWeakReference.get();
            if (delegate != null) {
                delegate.registrationWithTokenTaskDidComplete(taskResult);
            }
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        Environment.serproidLog("PreIssueAndRegistrationWithTokenTask_onCancelled");
        // Main-thread cancellation path; the delegate gets DidCancel in place of DidComplete.
        if (delegateWeakReference != null) {
            final RegistrationWithTokenTaskDelegate delegate = delegateWeakReference.get();
            if (delegate != null) {
                delegate.registrationWithTokenTaskDidCancel();
            }
        }
    }
}
