/*
 * Asks the server to pre-issue a certificate for the current device on a background thread,
 * posting the request DTO with its reference number and the stored device id, and wraps the
 * returned PreEmissaoDTO in a TaskResult. A weakly held delegate is notified in the same order as
 * the sibling tasks: WillStart first, then DidComplete or DidCancel on the main thread. The
 * request headers are logged with Authorization masked, and a non-2xx response is passed to
 * Environment.reportError with the reference number, status, request and error body. When no
 * device is stored, no call is made and the result carries an exception that asks the user to
 * reinstall.
 */
package br.gov.tordetra.smartcert.ui.asynctasks;

import android.os.AsyncTask;

import br.gov.tordetra.smartcert.Environment;
import br.gov.tordetra.smartcert.SmartCert;
import br.gov.tordetra.smartcert.models.Device;
import br.gov.tordetra.smartcert.models.PreEmissaoDTO;
import br.gov.tordetra.smartcert.models.PreIssuanceWithTokenDTO;
import br.gov.tordetra.smartcert.ws.CertificateWS;
import br.gov.tordetra.smartcert.ws.RestService;

import java.lang.ref.WeakReference;

import kotlin.Pair;

import okhttp3.Headers;

import retrofit2.Response;

public class PreIssueWithTokenTask extends AsyncTask<PreIssuanceWithTokenDTO, String, TaskResult<PreEmissaoDTO>> {

    public interface PreIssueWithTokenTaskDelegate {
        void preIssueWithTokenTaskWillStart();

        void preIssueWithTokenTaskDidComplete(TaskResult<PreEmissaoDTO> result);

        void preIssueWithTokenTaskDidCancel();
    }

    /**
     * Weak reference, so a finished caller is not kept alive; every callback is dropped once the
     * delegate has been collected.
     */
    private WeakReference<PreIssueWithTokenTaskDelegate> delegateWeakReference;

    public PreIssueWithTokenTask(PreIssueWithTokenTaskDelegate delegate) {
        delegateWeakReference = new WeakReference<>(delegate);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (delegateWeakReference != null) {
            final PreIssueWithTokenTaskDelegate delegate = delegateWeakReference.get();
            if (delegate != null) {
                delegate.preIssueWithTokenTaskWillStart();
            }
        }
    }

    @Override
    protected TaskResult<PreEmissaoDTO> doInBackground(PreIssuanceWithTokenDTO... preIssuanceWithTokenDTO) {

        Environment.serproidLog("PreIssueWithTokenTask_doInBackground");
        TaskResult<PreEmissaoDTO> taskResult = new TaskResult<>();

        // Only the first argument is used; the same DTO supplies both the reference number and the
        // request body.
        PreIssuanceWithTokenDTO preEmissionWithTokenDto = preIssuanceWithTokenDTO[0];
        Long referenceNumber = preEmissionWithTokenDto.getReferenceNumber();
        CertificateWS certificateWS = new RestService(SmartCert.getSerproIDContext()).createCertificateWS();
        // A null device skips the call completely and falls through to the failed result with the
        // reinstall message.
        Device device = SmartCert.device();
        if(device != null) {
            Long idDevice = device.getId();
            try {
                Response<PreEmissaoDTO> responsePreEmissionWithToken = certificateWS.preIssueWithToken(idDevice, referenceNumber, preEmissionWithTokenDto).execute();
                // The headers are taken from the request attached to the raw OkHttp response, so
                // they show what was sent for this call.
                Headers headers = responsePreEmissionWithToken.raw().request().headers();

                Environment.serproidLog("PreIssueWithTokenTask_Request Headers: ");
                // OkHttp Headers iterates as kotlin Pair of name and value; the raw Pair type is
                // why both components are cast to String.
                for (Pair pair : headers) {
                    String headerName = (String) pair.component1();
                    // Credentials are masked so they never reach the log
                    String headerValue = "Authorization".equalsIgnoreCase(headerName) ? "***" : (String) pair.component2();
                    Environment.serproidLog("PreIssueWithTokenTask_Request Header - " + headerName + " : " + headerValue);
                }
                taskResult.setStatusCode(responsePreEmissionWithToken.code());
                taskResult.setSuccessful(responsePreEmissionWithToken.isSuccessful());

                if (taskResult.isSuccessful()) {
                    taskResult.setResult(responsePreEmissionWithToken.body());
                } else {
                    // A ResponseBody can be read only once, so the string is kept and the same
                    // value goes to the error report and to the result.
                    String errorMessage = responsePreEmissionWithToken.errorBody().string();
                    Environment.reportError(referenceNumber, responsePreEmissionWithToken.code(), responsePreEmissionWithToken.raw().request(), errorMessage);
                    taskResult.setError(errorMessage);
                }
            } catch (Exception e) {
                taskResult.setSuccessful(false);
                taskResult.setException(e);
            }
            // Returns here whenever a device exists, whatever the outcome of the call; the lines
            // below handle only the missing-device case.
            return taskResult;
        }
        Environment.serproidLog("O Device id é nulo!!!");
        taskResult.setSuccessful(false);
        taskResult.setException(new Exception("Erro na instalação do SerproID! Por favor, remova o aplicativo e reinstale-o."));
        return taskResult;
    }


    @Override
    protected void onPostExecute(TaskResult<PreEmissaoDTO> taskResult) {
        super.onPostExecute(taskResult);

        // Completion is suppressed for cancelled tasks; those are reported only through
        // onCancelled.
        if (delegateWeakReference != null && !isCancelled()) {
            final PreIssueWithTokenTaskDelegate delegate = delegateWeakReference.get();
            if (delegate != null) {
                delegate.preIssueWithTokenTaskDidComplete(taskResult);
            }
        }
    }


    @Override
    protected void onCancelled() {
        super.onCancelled();

        Environment.serproidLog("PreIssueWithTokenTask_onCancelled");
        // Called on the main thread after cancel(); the delegate gets DidCancel and never
        // DidComplete.
        if (delegateWeakReference != null) {
            final PreIssueWithTokenTaskDelegate delegate = delegateWeakReference.get();
            if (delegate != null) {
                delegate.preIssueWithTokenTaskDidCancel();
            }
        }

    }
}
