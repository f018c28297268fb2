/*
 * Sends a request voucher to the pre-registration web service and turns the answer into a
 * VoucherStatus that says whether a certificate request is already tied to the voucher. A weakly
 * held delegate is told at the start, then receives the TaskResult on the main thread or a cancel
 * notice. doInBackground makes one blocking call and fills the result with the status code and
 * either the mapped status or the error text.
 */
package br.gov.tordetra.smartcert.ui.asynctasks;

import android.os.AsyncTask;

import br.gov.tordetra.smartcert.SmartCert;
import br.gov.tordetra.smartcert.models.RequestVoucherDTO;
import br.gov.tordetra.smartcert.models.RequestVoucherInfoDTO;
import br.gov.tordetra.smartcert.ws.DeviceBeforeRegistrationWS;

import java.lang.ref.WeakReference;

import retrofit2.Response;

public class SendRequestVoucherTask extends AsyncTask<RequestVoucherDTO, String, TaskResult<SendRequestVoucherTask.VoucherStatus>> {

    private WeakReference<SendRequestVoucherTaskDelegate> delegateWeakReference;

    public enum VoucherStatus {
        HAS_CERTIFICATE_REQUEST,
        HAS_NOT_CERTIFICATE_REQUEST,
        NOT_VALID
    }

    public interface SendRequestVoucherTaskDelegate {
        void sendRequestVoucherTaskWillStart();
        void sendRequestVoucherTaskDidComplete(TaskResult<VoucherStatus> result);
        void sendRequestVoucherTaskDidCancel();
    }

    public SendRequestVoucherTask(SendRequestVoucherTaskDelegate delegate) {
        this.delegateWeakReference = new WeakReference<>(delegate);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (this.delegateWeakReference != null) {
            SendRequestVoucherTaskDelegate delegate = this.delegateWeakReference.get();
            if (delegate != null) {
                delegate.sendRequestVoucherTaskWillStart();
            }
        }
    }

    @Override
    protected TaskResult<VoucherStatus> doInBackground(RequestVoucherDTO... requests) {
        TaskResult<VoucherStatus> result = new TaskResult<>();

        // Only the first voucher is sent; an empty call throws outside the try.
        RequestVoucherDTO request = requests[0];

        DeviceBeforeRegistrationWS deviceBeforeRegistrationWS = SmartCert.getDeviceBeforeRegistrationWS();

        try {
            Response<RequestVoucherInfoDTO> response = deviceBeforeRegistrationWS.sendRequestVoucher(request).execute();

            result.setStatusCode(response.code());
            result.setSuccessful(response.isSuccessful());

            if (result.isSuccessful()) {

                // A 2xx response maps to HAS_CERTIFICATE_REQUEST when the body's
                // voucher-with-request flag is true, and otherwise to HAS_NOT_CERTIFICATE_REQUEST.
                // A 2xx response with no body throws here, and the catch turns it into a failed
                // result after the success flag was already set to true.
                if( response.body().isVoucherWithRequest() ) {
                    result.setResult(VoucherStatus.HAS_CERTIFICATE_REQUEST);
                } else {
                    result.setResult(VoucherStatus.HAS_NOT_CERTIFICATE_REQUEST);
                }

            } else {
                // On failure the status result stays unset, and the caller gets the raw error text
                // instead.
                result.setError(response.errorBody().string());
            }

        } catch (Exception e) {
            result.setSuccessful(false);
            result.setException(e);
        }
        return result;
    }

    @Override
    protected void onPostExecute(TaskResult<VoucherStatus> result) {
        super.onPostExecute(result);

        // A cancelled task or a missing reference produces no completion callback.
        if (this.delegateWeakReference == null || this.isCancelled()) {
            return;
        }

        SendRequestVoucherTaskDelegate delegate = this.delegateWeakReference.get();
        if (delegate != null) {
            delegate.sendRequestVoucherTaskDidComplete(result);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (this.delegateWeakReference != null) {
            SendRequestVoucherTaskDelegate delegate = this.delegateWeakReference.get();
            if (delegate != null) {
                delegate.sendRequestVoucherTaskDidCancel();
            }
        }
    }
}
