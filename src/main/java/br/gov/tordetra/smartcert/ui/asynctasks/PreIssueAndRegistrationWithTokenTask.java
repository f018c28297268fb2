/*
 * Runs one blocking network call on a background thread that sends a device registration payload
 * with a JWT authorization header and wraps the server's voucher response in a TaskResult.
 * AsyncTask sets the order of steps: onPreExecute tells the delegate the work will start,
 * doInBackground makes the call, and then either onPostExecute or onCancelled reports back on the
 * main thread. The delegate is held only weakly, so each callback is skipped once the delegate has
 * been collected. Exceptions from the call are caught and stored in the result together with any
 * HTTP error body, so the caller always gets a TaskResult.
 */
package br.gov.tordetra.smartcert.ui.asynctasks;

import android.os.AsyncTask;

import br.gov.tordetra.smartcert.Environment;
import br.gov.tordetra.smartcert.SmartCert;
import br.gov.tordetra.smartcert.models.CadastroDispositivoComCertificadoPedidoVoucherDTO;
import br.gov.tordetra.smartcert.models.DispositivoCadastroDTO;
import br.gov.tordetra.smartcert.models.PreIssuanceAndRegistrationWithTokenDTO;
import br.gov.tordetra.smartcert.ws.DeviceBeforeRegistrationWS;
import br.gov.tordetra.smartcert.ws.RestService;

import java.lang.ref.WeakReference;

import retrofit2.Response;

public class PreIssueAndRegistrationWithTokenTask extends AsyncTask<PreIssuanceAndRegistrationWithTokenDTO, String, TaskResult<CadastroDispositivoComCertificadoPedidoVoucherDTO>> {

    /**
     * Callbacks the caller implements; AsyncTask invokes them on the main thread, with either
     * DidComplete or DidCancel following WillStart.
     */
    public interface PreIssueAndRegistrationWithTokenTaskDelegate {

        void preIssueAndRegistrationWithTokenTaskWillStart();

        void preIssueAndRegistrationWithTokenTaskDidComplete(TaskResult<CadastroDispositivoComCertificadoPedidoVoucherDTO> result);

        void preIssueAndRegistrationWithTokenTaskDidCancel();
    }

    /**
     * Weak so that a pending task does not keep its caller alive; the caller must keep its own
     * strong reference, or no callbacks arrive.
     */
    private WeakReference<PreIssueAndRegistrationWithTokenTaskDelegate> delegateWeakReference;

    public PreIssueAndRegistrationWithTokenTask(PreIssueAndRegistrationWithTokenTaskDelegate delegate) {
        delegateWeakReference = new WeakReference<PreIssueAndRegistrationWithTokenTaskDelegate>(delegate);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (delegateWeakReference != null) {
            final PreIssueAndRegistrationWithTokenTaskDelegate delegate = delegateWeakReference.get();
            if (delegate != null) {
                delegate.preIssueAndRegistrationWithTokenTaskWillStart();
            }
        }
    }

    @Override
    protected TaskResult<CadastroDispositivoComCertificadoPedidoVoucherDTO> doInBackground(PreIssuanceAndRegistrationWithTokenDTO... preIssuanceAndRegistrationWithTokenDTO) {

        Environment.serproidLog("PreIssueAndRegistrationWithTokenTask_doInBackground");
        TaskResult<CadastroDispositivoComCertificadoPedidoVoucherDTO> taskResult = new TaskResult<CadastroDispositivoComCertificadoPedidoVoucherDTO>();

        // Only the first argument is used, so execute must be given at least one DTO; an empty
        // array fails here, before the try block.
        PreIssuanceAndRegistrationWithTokenDTO preIssuanceAndRegistrationWithTokenDtoToSend = preIssuanceAndRegistrationWithTokenDTO[0];
        // The header value is the prefix "JWT " plus the token, for example a token "abc" gives
        // "JWT abc".
        String bearerToken = "JWT " + preIssuanceAndRegistrationWithTokenDtoToSend.getJwt();

        final DispositivoCadastroDTO deviceForSingleUseRegistrationDTO = preIssuanceAndRegistrationWithTokenDtoToSend.getDispositivoCadastroDTO();

        DeviceBeforeRegistrationWS deviceBeforeRegistrationWS = new RestService(SmartCert.getSerproIDContext()).createDeviceBeforeRegistration();

        try {
            // execute() is synchronous, which is why this must run in doInBackground; it blocks
            // until a response arrives or an exception is thrown.
            Response<CadastroDispositivoComCertificadoPedidoVoucherDTO> responseSingleUseRegister = deviceBeforeRegistrationWS.preIssueAndRegistrationWithToken(deviceForSingleUseRegistrationDTO, bearerToken).execute();

            taskResult.setStatusCode(responseSingleUseRegister.code());
            taskResult.setSuccessful(responseSingleUseRegister.isSuccessful());

            // Retrofit counts only 2xx codes as successful; only then is the parsed body stored,
            // otherwise the raw error body text is stored instead.
            if (taskResult.isSuccessful()) {
                taskResult.setResult(responseSingleUseRegister.body());
            } else {
                taskResult.setError(responseSingleUseRegister.errorBody().string());
            }
        } catch (Exception e) {
            taskResult.setSuccessful(false);
            taskResult.setException(e);
        }

        return taskResult;

    }

    @Override
    protected void onPostExecute(TaskResult<CadastroDispositivoComCertificadoPedidoVoucherDTO> taskResult) {
        super.onPostExecute(taskResult);

        // The isCancelled check keeps a cancelled task from reporting completion; cancellation is
        // reported through onCancelled instead.
        if (delegateWeakReference != null && !isCancelled()) {
            final PreIssueAndRegistrationWithTokenTaskDelegate delegate = delegateWeakReference.get();
            if (delegate != null) {
                delegate.preIssueAndRegistrationWithTokenTaskDidComplete(taskResult);
            }
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        Environment.serproidLog("PreIssueAndRegistrationWithTokenTask_onCancelled");
        // Runs on the main thread after cancel(); the delegate gets DidCancel in place of
        // DidComplete.
        if (delegateWeakReference != null) {
            final PreIssueAndRegistrationWithTokenTaskDelegate delegate = delegateWeakReference.get();
            if (delegate != null) {
                delegate.preIssueAndRegistrationWithTokenTaskDidCancel();
            }
        }

    }
}
