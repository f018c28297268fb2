/*
 * Exchanges a PIN, a challenge and an installation id for an access token for the current device,
 * on a background thread, and wraps the AccessTokenDTO in a TaskResult. The AsyncTask lifecycle
 * sets the order: a weakly held delegate is told the task will start, the blocking call runs, and
 * then the delegate receives completion or cancellation on the main thread. Any exception,
 * including a missing device, is stored in the result and does not escape.
 */
package br.gov.tordetra.smartcert.ui.asynctasks;

import android.os.AsyncTask;

import br.gov.tordetra.smartcert.SmartCert;
import br.gov.tordetra.smartcert.models.AccessTokenDTO;
import br.gov.tordetra.smartcert.models.Device;
import br.gov.tordetra.smartcert.models.PinChallengeDTO;
import br.gov.tordetra.smartcert.models.TokenCertificadoJSON;
import br.gov.tordetra.smartcert.ws.CertificateWS;
import br.gov.tordetra.smartcert.ws.RestService;

import java.lang.ref.WeakReference;

import retrofit2.Response;

public class RetrieveCertificateTokenTask extends AsyncTask<PinChallengeDTO, String, TaskResult<AccessTokenDTO>> {

    public interface RetrieveCertificateTokenTaskDelegate {
        void retrieveCertificateTokenTaskWillStart();

        void retrieveCertificateTokenTaskDidComplete(TaskResult<AccessTokenDTO> result);

        void retrieveCertificateTokenTaskDidCancel();
    }

    /**
     * Weak, so a pending task does not keep its caller alive; callbacks are skipped once the
     * delegate is collected.
     */
    private WeakReference<RetrieveCertificateTokenTaskDelegate> delegateWeakReference;

    public RetrieveCertificateTokenTask(RetrieveCertificateTokenTaskDelegate delegate) {
        delegateWeakReference = new WeakReference<>(delegate);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (delegateWeakReference != null) {
            final RetrieveCertificateTokenTaskDelegate delegate = delegateWeakReference.get();
            if (delegate != null) {
                delegate.retrieveCertificateTokenTaskWillStart();
            }
        }
    }

    @Override
    protected TaskResult<AccessTokenDTO> doInBackground(PinChallengeDTO... challengePinDTO) {
        TaskResult<AccessTokenDTO> taskResult = new TaskResult<>();

        // Only the first argument is used; execute needs at least one PinChallengeDTO.
        PinChallengeDTO challengePinDtoToSend = challengePinDTO[0];

        CertificateWS certificateWS = new RestService(SmartCert.getSerproIDContext()).createCertificateWS();
        // The device is read outside the try, but getId is called inside it, so a null device
        // becomes a failed result with the caught exception.
        Device device = SmartCert.device();

        try {
            // The challenge, PIN and installation id are copied into the JSON body object that the
            // service sends.
            TokenCertificadoJSON tokenCertificadoJSON = new TokenCertificadoJSON();
            tokenCertificadoJSON.challenge = challengePinDtoToSend.getChallenge();
            tokenCertificadoJSON.pin = challengePinDtoToSend.getPin();
            tokenCertificadoJSON.installation = challengePinDtoToSend.getInstallationId();
            Response<AccessTokenDTO> responseToken = certificateWS.tokenCertificate(device.getId(), tokenCertificadoJSON).execute();

            taskResult.setStatusCode(responseToken.code());
            taskResult.setSuccessful(responseToken.isSuccessful());
            // Only a 2xx response stores the token; otherwise the raw error body text becomes the
            // error.
            if (taskResult.isSuccessful()) {
                taskResult.setResult(responseToken.body());
            } else {
                taskResult.setError(responseToken.errorBody().string());
            }
        } catch (Exception e) {
            taskResult.setSuccessful(false);
            taskResult.setException(e);
        }

        return taskResult;
    }

    @Override
    protected void onPostExecute(TaskResult<AccessTokenDTO> taskResult) {
        super.onPostExecute(taskResult);

        // A cancelled task never reports completion; cancellation goes through onCancelled.
        if (delegateWeakReference != null && !isCancelled()) {
            final RetrieveCertificateTokenTaskDelegate delegate = delegateWeakReference.get();
            if (delegate != null) {
                delegate.retrieveCertificateTokenTaskDidComplete(taskResult);
            }
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // On the main thread after cancel(), the delegate receives DidCancel in place of
        // DidComplete.
        if (delegateWeakReference != null) {
            final RetrieveCertificateTokenTaskDelegate delegate = delegateWeakReference.get();
            if (delegate != null) {
                delegate.retrieveCertificateTokenTaskDidCancel();
            }
        }
    }
}
