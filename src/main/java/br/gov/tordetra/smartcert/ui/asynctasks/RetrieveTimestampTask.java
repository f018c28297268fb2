/*
 * Fetches the server's current time on a background thread and, on the main thread, stores it in
 * Preferences as the last timestamp and reports an outcome to a callback. Both the Context and the
 * callback are held weakly. If the Context is gone, no request is made, and onPostExecute does
 * nothing when it finds the Context gone. When a failure occurs and the callback is gone, the
 * error message is shown in a Toast instead.
 */
package br.gov.tordetra.smartcert.ui.asynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.models.AgoraDTO;
import br.gov.tordetra.smartcert.preferences.Preferences;
import br.gov.tordetra.smartcert.refreshers.Results;
import br.gov.tordetra.smartcert.ws.DeviceWS;
import br.gov.tordetra.smartcert.ws.RestService;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.TimeoutException;

import retrofit2.Response;

public class RetrieveTimestampTask extends AsyncTask<Void, Void, TaskResult<AgoraDTO>> {

	public interface RetrieveTimestampCallback {
		/**
		 * Receives OK with a null message on success, otherwise UPDATE_VERSION or
		 * COMMUNICATION_PROBLEM together with a message.
		 */
		void onRetrieveFinished(Results result, String errorMessage);
	}

	/**
	 * Both references are weak so the task does not keep a screen or listener alive; either may be
	 * null by the time the task finishes.
	 */
	private WeakReference<Context> contextWeakReference;
	private WeakReference<RetrieveTimestampCallback> callbackWeakReference;

	public RetrieveTimestampTask(Context context, RetrieveTimestampCallback callback) {
		contextWeakReference = new WeakReference<Context>(context);
		callbackWeakReference = new WeakReference<RetrieveTimestampCallback>(callback);
	}

	@Override
	protected TaskResult<AgoraDTO> doInBackground(Void... params) {
		Context context = contextWeakReference.get();
		final TaskResult<AgoraDTO> taskResult = new TaskResult<AgoraDTO>();
		// Without a Context no RestService can be built, so the task fails early with no status,
		// error or exception set.
		if (context == null) {
			taskResult.setSuccessful(false);
			return taskResult;
		}

		DeviceWS deviceWS = new RestService(context).createDeviceWS();

		try {
			Response<AgoraDTO> dateResponse = deviceWS.requestTimestamp().execute();
			taskResult.setSuccessful(dateResponse.isSuccessful());
			taskResult.setStatusCode(dateResponse.code());
			taskResult.setHeaders(dateResponse.headers());
			if (dateResponse.isSuccessful()) {
				taskResult.setResult(dateResponse.body());
			} else {
				taskResult.setError(dateResponse.errorBody().string());
			}
		} catch (IOException | TimeoutException e) {
			taskResult.setSuccessful(false);
			taskResult.setException(e);
		}

		return taskResult;
	}

	@Override
	protected void onPostExecute(TaskResult<AgoraDTO> taskResult) {
		Context context = contextWeakReference.get();
		RetrieveTimestampCallback callback = callbackWeakReference.get();
		if (context != null) {
			if (taskResult.isSuccessful()) {
				// A successful result is expected to carry a body, and its time value is stored as
				// the last timestamp before the callback runs.
				Long date = taskResult.getResult().getAgora();

				Preferences.instance(context).setLastTimeStamp(date);

				if (callback != null) {
					callback.onRetrieveFinished(Results.OK, null);
				}
			} else {
				// Starts from the generic error string and replaces it only when the result
				// provides a non-null message of its own.
				String errorMessage = context.getString(R.string.text_general_error);
				if (taskResult.hasErrors()) {
					String result = taskResult.getErrorMessage(context);
					if (result != null) {
						errorMessage = result;
					}
				}

				if (callback != null) {
					// 406 signals that the app version must be updated
					if (taskResult.getStatusCode() == 406) {
						// For example, a 406 response gives UPDATE_VERSION, while 500 or 404 gives
						// COMMUNICATION_PROBLEM.
						callback.onRetrieveFinished(Results.UPDATE_VERSION, errorMessage);
					} else {
						callback.onRetrieveFinished(Results.COMMUNICATION_PROBLEM, errorMessage);
					}
				} else {
					// With no callback left, the user still sees the error as a short Toast.
					Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
