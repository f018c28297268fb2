/*
 * Sends facial biometric data for a certificate request to the certificate web service and returns
 * the pre-issuance authorization it grants. The input DTO supplies the device id, the reference
 * number and the face data. doInBackground makes one blocking call, logs the names of the headers
 * actually sent, and fills a TaskResult with the status code and either the body or the error
 * text. Start, completion and cancellation are reported to a delegate held weakly, and only while
 * it is still reachable.
 */
package br.gov.tordetra.smartcert.ui.asynctasks;

import android.os.AsyncTask;

import br.gov.tordetra.smartcert.Environment;
import br.gov.tordetra.smartcert.SmartCert;
import br.gov.tordetra.smartcert.models.BiometricValidationDataDTO;
import br.gov.tordetra.smartcert.models.FacialBiometricsDTO;
import br.gov.tordetra.smartcert.models.PreIssuanceAuthorizationDTO;
import br.gov.tordetra.smartcert.ws.CertificateWS;

import java.lang.ref.WeakReference;

import kotlin.Pair;

import okhttp3.Headers;

import retrofit2.Response;

public class SendBiometricDataTask extends AsyncTask<BiometricValidationDataDTO, String, TaskResult<PreIssuanceAuthorizationDTO>> {

    private WeakReference<SendBiometricDataTaskDelegate> delegateWeakReference;

    public interface SendBiometricDataTaskDelegate {
        void sendBiometricDataTaskWillStart();
        void sendBiometricDataTaskDidComplete(TaskResult<PreIssuanceAuthorizationDTO> result);
        void sendBiometricDataTaskDidCancel();
    }

    public SendBiometricDataTask(SendBiometricDataTaskDelegate delegate) {
        this.delegateWeakReference = new WeakReference<>(delegate);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (this.delegateWeakReference != null) {
            SendBiometricDataTaskDelegate delegate = this.delegateWeakReference.get();
            if (delegate != null) {
                delegate.sendBiometricDataTaskWillStart();
            }
        }
    }

    @Override
    protected TaskResult<PreIssuanceAuthorizationDTO> doInBackground(BiometricValidationDataDTO... data) {
    TaskResult<PreIssuanceAuthorizationDTO> result = new TaskResult<>();

    // Only the first element is used; an empty call throws here, before the try, and so never
    // becomes a failed TaskResult.
    BiometricValidationDataDTO biometricData = data[0];

    Long deviceID = biometricData.getDeviceID();
    Long referenceNumber = biometricData.getReferenceNumber();
    FacialBiometricsDTO facialBiometricData = biometricData.getFacialBiometrics();

    CertificateWS certificateWS = SmartCert.getCertificateWS();

    try {
            // The same device id and reference number go into this call and, on failure, into the
            // error report, so both refer to one request.
            Response<PreIssuanceAuthorizationDTO> response = certificateWS.validateBiometricData(facialBiometricData, deviceID, referenceNumber).execute();

            // response.raw().request() is the request OkHttp actually sent, so the logged header
            // names include any added by interceptors.
            Headers headers = response.raw().request().headers();
            Environment.serproidLog("Request Headers: ");
            // okhttp3.Headers iterates as kotlin Pair values, so component1 is the header name. Only
            // the name is logged: values such as the authorization token must not reach the log.
            for (Pair<? extends String, ? extends String> header : headers) {
                String headerLog = "Request Header - " + header.component1();
                Environment.serproidLog(headerLog);
            }

            // Header logging happens before the status is checked, so it runs for failed responses
            // too.
            result.setStatusCode(response.code());
            result.setSuccessful(response.isSuccessful());

            if (result.isSuccessful()) {
                result.setResult(response.body());
            } else {
                // The error body can be consumed only once, so its text is read a single time and
                // shared by the log, the report and the result.
                String errorMessage = response.errorBody().string();
                Environment.serproidLog("SendBiometricData_doInBackground_requestError: "+errorMessage);
                Environment.reportError(referenceNumber, response.code(), response.raw().request(), errorMessage);
                result.setError(errorMessage);
            }

        } catch (Exception e) {
            // Covers network failures and errors while reading the body; in the network case no
            // status code has been stored yet.
            result.setSuccessful(false);
            result.setException(e);
        }
        return result;
    }

    @Override
    protected void onPostExecute(TaskResult<PreIssuanceAuthorizationDTO> result) {
        // Logged ahead of the delegate checks, so the entry appears even when no delegate is
        // reachable.
        Environment.serproidLog("SendBiometricDataTask_onPostExecute");
        super.onPostExecute(result);

        // No completion callback is made for a cancelled task or a missing reference; cancellation
        // is reported through onCancelled instead.
        if (this.delegateWeakReference == null || this.isCancelled()) {
            return;
        }

        SendBiometricDataTaskDelegate delegate = this.delegateWeakReference.get();
        if (delegate != null) {
            delegate.sendBiometricDataTaskDidComplete(result);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (this.delegateWeakReference != null) {
            SendBiometricDataTaskDelegate delegate = this.delegateWeakReference.get();
            if (delegate != null) {
                delegate.sendBiometricDataTaskDidCancel();
            }
        }
    }
}
