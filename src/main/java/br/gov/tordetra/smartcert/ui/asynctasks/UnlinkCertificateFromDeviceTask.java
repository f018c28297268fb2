/*
 * Unlinks certificates from devices through the device web service, making one call per Unlink
 * argument in order. Each Unlink chooses between the access-token endpoint and the regular unlink
 * endpoint. The loop stops at the first rejected reply or thrown exception, so the Boolean result
 * reflects the last call attempted.
 */
package br.gov.tordetra.smartcert.ui.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import br.gov.tordetra.smartcert.SmartCert;
import br.gov.tordetra.smartcert.models.Device;
import br.gov.tordetra.smartcert.models.Unlink;
import br.gov.tordetra.smartcert.ws.DeviceWS;
import br.gov.tordetra.smartcert.ws.RestService;

import retrofit2.Response;

public class UnlinkCertificateFromDeviceTask extends AsyncTask<Unlink, String, TaskResult<Boolean>> {

    private Context context;

    public UnlinkCertificateFromDeviceTask(Context context) {
        this.context = context;
    }

    @Override
    protected TaskResult<Boolean> doInBackground(Unlink... params) {
        DeviceWS deviceWS = new RestService(context).createDeviceWS();
        Device me = SmartCert.device();
        TaskResult<Boolean> result = new TaskResult<>();

        // With no arguments the loop is skipped, so the result stays null while isSuccessful keeps
        // its default of true.
        for (Unlink unlink : params) {
            try {
                Response<Void> response;

                if (unlink.isAccessToken) {
                    response = deviceWS.unlinkAccessToken(me.getId(), unlink.certificate, unlink.device, unlink.secret).execute();
                } else {
                    response = deviceWS.unlink(me.getId(), unlink.certificate, unlink.device, unlink.secret).execute();
                }

                result.setResult(response.isSuccessful());

                if (! response.isSuccessful()) {
                    result.setError(response.errorBody().string());
                    break;
                }

            } catch (Exception e) {
                // Any exception, not only IOException, sets the result to false and stops the
                // loop. The exception itself is not stored.
                result.setResult(false);
                break;
            }
        }

        return result;
    }
}
