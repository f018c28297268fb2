/*
 * Issues a certificate from a token-based request and reports its progress to a delegate held
 * through a WeakReference. onPreExecute announces the start, and doInBackground runs the
 * synchronous issueWithToken call with the DTO's reference number and the current device id.
 * onPostExecute or onCancelled then tells the delegate the outcome, and each callback does nothing
 * once the delegate has been collected. A successful certificate passes through
 * maskKeyInstallation before it is returned, and a failed response is reported to Environment and
 * logged with its body.
 */
package br.gov.tordetra.smartcert.ui.asynctasks;

import android.os.AsyncTask;

import br.gov.tordetra.smartcert.Environment;
import br.gov.tordetra.smartcert.SmartCert;
import br.gov.tordetra.smartcert.models.Certificate;
import br.gov.tordetra.smartcert.models.IssuanceWithTokenDTO;
import br.gov.tordetra.smartcert.security.ObfuscateKeyInstallation;
import br.gov.tordetra.smartcert.ws.CertificateWS;
import br.gov.tordetra.smartcert.ws.RestService;

import java.lang.ref.WeakReference;

import retrofit2.Response;

public class IssueWithTokenTask extends AsyncTask<IssuanceWithTokenDTO, String, TaskResult<Certificate>> {

    /**
     * Held weakly so the delegate can be garbage collected while the request is still in flight.
     * Every callback therefore checks get() for null.
     */
    private WeakReference<IssueWithTokenTaskDelegate> delegateWeakReference;

    public IssueWithTokenTask(IssueWithTokenTaskDelegate delegate) {
        this.delegateWeakReference = new WeakReference<>(delegate);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (this.delegateWeakReference != null) {
            IssueWithTokenTaskDelegate delegate = this.delegateWeakReference.get();
            if (delegate != null) {
                delegate.issueWithTokenTaskWillStart();
            }
        }
    }

    @Override
    protected TaskResult<Certificate> doInBackground(IssuanceWithTokenDTO... params) {
        TaskResult<Certificate> result = new TaskResult<>();

        IssuanceWithTokenDTO dto = params[0];
        Long referenceNumber = dto.getReferenceNumber();
        // The service is built from the context returned by SmartCert, so the constructor takes
        // only the delegate and no Context.
        CertificateWS certificateWS = new RestService(SmartCert.getSerproIDContext()).createCertificateWS();
        Long idDeviceToUse = SmartCert.device().getId();
        Response<Certificate> response = null;

        try {
            response = certificateWS.issueWithToken(idDeviceToUse, referenceNumber, dto).execute();

            result.setStatusCode(response.code());
            result.setSuccessful(response.isSuccessful());

            if (result.isSuccessful()) {
                // The body goes through maskKeyInstallation before it becomes the result, so the
                // delegate only ever receives the certificate after that step. Anything thrown
                // there ends in the catch below as a failed result.
                Certificate resultCertificate = response.body();
                // Ofuscando o certificados emitidos ao finalizar a instalação de um certificado
                new ObfuscateKeyInstallation(SmartCert.getSerproIDContext()).maskKeyInstallation(resultCertificate);

                result.setResult(resultCertificate);

            } else {
                String responseBodyString = response.errorBody().string();
                // The failure report is keyed by the request's reference number, not by the device
                // id, and carries the HTTP code, the raw request and the error body.
                Environment.reportError(referenceNumber,
                        response.code(),
                        response.raw().request(),
                        responseBodyString);
                Environment.serproidLog("IssueWithTokenTask_doInBackground_error: " + responseBodyString);

                result.setError(responseBodyString);
            }

        } catch (Exception e) {
            // Catches every Exception, not only IOException, so a runtime failure in the masking
            // step also becomes an unsuccessful result instead of escaping the worker thread.
            Environment.serproidLog("IssueWithTokenTask_doInBackground_Exception: " + e.getMessage());

            result.setSuccessful(false);
            result.setException(e);
        }
        return result;
    }

    @Override
    protected void onPostExecute(TaskResult<Certificate> certificateTaskResult) {
        super.onPostExecute(certificateTaskResult);
        // A cancelled task does not hand over its result; the delegate is told through onCancelled
        // instead.
        if (this.delegateWeakReference != null && !isCancelled()) {
            IssueWithTokenTaskDelegate delegate = this.delegateWeakReference.get();
            if (delegate != null) {
                delegate.issueWithTokenTaskDidComplete(certificateTaskResult);
            }
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (this.delegateWeakReference != null) {
            IssueWithTokenTaskDelegate delegate = this.delegateWeakReference.get();
            if (delegate != null) {
                delegate.issueWithTokenTaskDidCancel();
            }
        }
    }

    public interface IssueWithTokenTaskDelegate {
        void issueWithTokenTaskWillStart();
        void issueWithTokenTaskDidComplete(TaskResult<Certificate> certificateTaskResult);
        void issueWithTokenTaskDidCancel();
    }

}
