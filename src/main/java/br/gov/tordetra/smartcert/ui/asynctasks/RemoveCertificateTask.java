/*
 * Deletes one certificate of the current device on the server from a background thread and returns
 * only the HTTP status and any error body, with no payload. The class defines no callbacks, so the
 * caller has to obtain the returned TaskResult itself.
 */
package br.gov.tordetra.smartcert.ui.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import br.gov.tordetra.smartcert.SmartCert;
import br.gov.tordetra.smartcert.models.Certificate;
import br.gov.tordetra.smartcert.ws.CertificateWS;
import br.gov.tordetra.smartcert.ws.RestService;

import java.io.IOException;

import retrofit2.Response;

public class RemoveCertificateTask extends AsyncTask<Certificate, String, TaskResult<Void>> {

	/**
	 * Held strongly for the task's lifetime; used only to build the RestService.
	 */
	private Context context;

	public RemoveCertificateTask(Context context) {
		this.context = context;
	}

	@Override
	protected TaskResult<Void> doInBackground(Certificate... certificates) {
		TaskResult<Void> result = new TaskResult<Void>();

		Certificate certificate = certificates[0];

		CertificateWS certificateWS = new RestService(context).createCertificateWS();

		try {
			// Takes the device id from SmartCert and the certificate id from the first argument;
			// only IOException is turned into a failed result below, and other exceptions
			// propagate.
			Response<Void> response = certificateWS.remove(SmartCert.device().getId(), certificate.getId()).execute();
			result.setStatusCode(response.code());
			result.setSuccessful(response.isSuccessful());

			// A successful delete carries no result, so only failures record the error body text.
			if (!response.isSuccessful()) {
				result.setError(response.errorBody().string());
			}
		} catch (IOException e) {
			result.setSuccessful(false);
			result.setException(e);
		}

		return result;
	}

}
