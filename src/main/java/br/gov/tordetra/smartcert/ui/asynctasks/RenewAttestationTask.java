/*
 * Sends a challenge string to the server to renew the current device's attestation from a
 * background thread, and returns the AtestadoAteDTO together with the status code and response
 * headers in a TaskResult. The class defines no callbacks, so the caller obtains the result
 * itself.
 */
package br.gov.tordetra.smartcert.ui.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import br.gov.tordetra.smartcert.SmartCert;
import br.gov.tordetra.smartcert.models.AtestadoAteDTO;
import br.gov.tordetra.smartcert.models.AttestationDTO;
import br.gov.tordetra.smartcert.models.Device;
import br.gov.tordetra.smartcert.ws.DeviceWS;
import br.gov.tordetra.smartcert.ws.RestService;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import retrofit2.Response;

public class RenewAttestationTask extends AsyncTask<String, Void, TaskResult<AtestadoAteDTO>> {

	private Context context;

	public RenewAttestationTask(Context context) {
		this.context = context;
	}

	@Override
	protected TaskResult<AtestadoAteDTO> doInBackground(String... params) {
		// download attestation
		Device device = SmartCert.device();
		// The first parameter is the challenge; it is wrapped in AttestationDTO as the request
		// body.
		String challenge = params[0];

		TaskResult<AtestadoAteDTO> taskResult = new TaskResult<AtestadoAteDTO>();
		DeviceWS deviceWS = new RestService(context).createDeviceWS();

		try {
			AttestationDTO body = new AttestationDTO(challenge);

			Response<AtestadoAteDTO> attestationResponse = deviceWS.renewAttestation(device.getId(), body).execute();
			taskResult.setSuccessful(attestationResponse.isSuccessful());
			taskResult.setStatusCode(attestationResponse.code());
			// Response headers are kept in the result so the caller can inspect them as well as
			// the body.
			taskResult.setHeaders(attestationResponse.headers());

			if (attestationResponse.isSuccessful()) {
				taskResult.setResult(attestationResponse.body());
			} else {
				taskResult.setError(attestationResponse.errorBody().string());
			}
		} catch (IOException | TimeoutException e) {
			taskResult.setSuccessful(false);
			taskResult.setException(e);
		}

		return taskResult;
	}
}
