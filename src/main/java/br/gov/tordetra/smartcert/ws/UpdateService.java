/*
 * Runs a local certificate migration from a starting activity. init looks for a certificate that
 * lacks ni or installation, or whose key is missing from the Android key store. If it finds one,
 * it shows a progress dialog, sets window flags, registers a local receiver and asks
 * AttestationManager to run the list task. On an OK broadcast, either the certificate list is
 * re-downloaded and a key task runs per certificate, or ni values are refreshed. The ni path and a
 * fully finished key path end with restore and an app relaunch, while failures show an error and
 * restore. All state is static, so one run at a time is supported.
 */
package br.gov.tordetra.smartcert.ws;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.models.Certificate;
import br.gov.tordetra.smartcert.refreshers.Results;
import br.gov.tordetra.smartcert.security.AttestationManager;
import br.gov.tordetra.smartcert.security.ObfuscateKeyInstallation;
import br.gov.tordetra.smartcert.ui.asynctasks.CreateCertificateKeyTask;
import br.gov.tordetra.smartcert.ui.asynctasks.ListCertificateTask;
import br.gov.tordetra.smartcert.ui.asynctasks.TaskResult;
import br.gov.tordetra.smartcert.ui.dialogs.UpdateDialog;
import br.gov.tordetra.smartcert.ui.utils.ErrorHandler;

import java.util.ArrayList;
import java.util.List;

public class UpdateService {

	public static final String PUSH_UPDATE_INSTALLATION = "instalacao";
	public static final String PUSH_UPDATE_KEY = "chave";

	/**
	 * Number of certificates whose key tasks were started; each task's callback reads it to
	 * compute progress.
	 */
	private static Integer size = 0;
	private static AppCompatActivity currentActivity = null;
	private static AttestationManager attestationManager;
	private static UpdateDialog dialog;
	private static BroadcastReceiver receiverCertificates = null;

	public static void init(AppCompatActivity activity) {
		Certificate.listAll(Certificate.class);
		currentActivity = activity;
		attestationManager = new AttestationManager(currentActivity);

		// When no update is needed nothing is shown or registered, so dialog and receiver stay
		// unset and restore must not be reached on this path.
		if (hasUpdate()) {
			dialog = new UpdateDialog();
			dialog.show(activity.getFragmentManager(), "updateService");
			// Progress stages: 0.25 once started, 0.5 after the server list is saved, then 0.5 to
			// 1.0 as key tasks finish.
			dialog.setProgress(0.25f);

			// Window flags kept while the update runs, cleared again in restore()
			activity.getWindow().addFlags(6817750);

			setupBroadcastReceiver();
			startService();
		}
	}

	private static boolean hasUpdate() {
		return hasUpdateNi() || hasUpdateInstallationAndKey();
	}

	private static boolean hasUpdateNi() {
		List<Certificate> certificates = Certificate.listAll(Certificate.class);
		for (Certificate certificate : certificates) {
			// One certificate without ni is enough; an empty table gives false.
			if (certificate.ni == null) {
				return true;
			}
		}
		return false;
	}

	private static boolean hasUpdateInstallationAndKey() {
		List<Certificate> certificates = Certificate.listAll(Certificate.class);
		ObfuscateKeyInstallation obfuscateKeyInstallation = new ObfuscateKeyInstallation(currentActivity);
		boolean hasUpdate = false;
		for (Certificate certificate : certificates) {
			// Stops at the first certificate lacking an installation or whose key entry is absent
			// from the Android key store; an empty table gives false.
			if (certificate.installation == null) {
				hasUpdate = true;
				break;
			} else  {
				boolean hasEntryAndroidKeyStore = obfuscateKeyInstallation.hasEntryAndroidKeyStore(certificate);
				if (hasEntryAndroidKeyStore == false) {
					hasUpdate = true;
					break;
				}
			}
		}
		return hasUpdate;
	}

	private static void updateInstallationCertificate() {
		new ListCertificateTask(currentActivity) {
			protected void onPostExecute(TaskResult<List<Certificate>> result) {
				List<Certificate> certificates = new ArrayList<>();
				// On failure the list stays empty, so local rows are kept, no further step runs,
				// the error is shown and the screen is restored.
				if (result.isSuccessful()) {
					certificates = result.getResult();
					// The whole local table is replaced by the server list, with the new rows
					// saved in one transaction.
					Certificate.deleteAll(Certificate.class);
					Certificate.saveInTx(certificates);
				} else {
					ErrorHandler.handle(currentActivity, result);
				}

				// A successful but empty server list also ends here, in restore without a
				// relaunch.
				if (certificates.size() > 0) {
					dialog.setProgress(0.5f);
					updateCharadeCertificate(certificates);
				} else {
					restore();
				}
			}
		}.execute();
	}

	private static void updateNi() {
		new ListCertificateTask(currentActivity) {
			protected void onPostExecute(TaskResult<List<Certificate>> result) {
				if (result.isSuccessful()) {
					List<Certificate> certificates = result.getResult();
					for (Certificate certificate : certificates) {
						// Rows are matched by installation, so a server certificate whose
						// installation is not stored locally changes nothing.
						Certificate.executeQuery("update certificate set ni=? where installation=?", certificate.ni, certificate.installation);
					}
				}

				// Runs whether or not the fetch succeeded, so the app relaunches even when no ni
				// value was written.
				restore();
				resetApplication();
			}
		}.execute();
	}

	private static void updateCharadeCertificate(List<Certificate> listCertificate) {
		// Example: with size 4, a task result of 2 gives 0.5/4*2+0.5 = 0.75, and a result of 4
		// gives 1.0 and triggers restore and relaunch; the code treats each result as the count of
		// certificates done.
		size = listCertificate.size();
		for (Certificate certificate : listCertificate) {
			// One task per certificate, all started from this loop, with callbacks arriving in
			// completion order.
			new CreateCertificateKeyTask(currentActivity) {
				protected void onPostExecute(TaskResult<Integer> result) {
					if (result.isSuccessful()) {
						Integer calcProgress = result.getResult();

						Float porcent = ((0.5f / size) * calcProgress) + 0.5f;
						dialog.setProgress(porcent);
						if (calcProgress >= size) {
							restore();
							resetApplication();
						}
					} else {
						ErrorHandler.handle(currentActivity, result);
						restore();
					}
				}
			}.execute(certificate);
		}
	}

	/**
	 * Looks up the certificate with the given installation, stores the new charade on it and hands
	 * it to maskKeyInstallation; with no match nothing happens.
	 */
	public static void updateCertificate(Context context, String installation, String charade) {
		List<Certificate> listCertificate = Certificate.findWithQuery(Certificate.class, "SELECT * FROM certificate WHERE installation = ?", installation);

		// Only the first row is used when several share the installation.
		Certificate certificate = listCertificate.isEmpty() ? null : listCertificate.get(0);

		if(certificate != null) {
			ObfuscateKeyInstallation obfuscateKeyInstallation = new ObfuscateKeyInstallation(context);
			certificate.charade = charade;
			obfuscateKeyInstallation.maskKeyInstallation(certificate);
		}
	}

	private static void setupBroadcastReceiver() {
		receiverCertificates = new BroadcastReceiver() {

			public void onReceive(Context context, Intent intent) {
				Results resultado = (Results) intent.getSerializableExtra("RESULT");

				switch (resultado) {
					// Any result other than OK shows the general error and restores the screen.
					default: {
						String errorMessage = currentActivity.getString(R.string.text_general_error);
						ErrorHandler.handle(currentActivity, errorMessage);
						restore();
					}
					break;

					case OK: {
						// The installation and key check is tested first, and the ni refresh runs
						// only when that check finds nothing.
						if (hasUpdateInstallationAndKey()) {
							updateInstallationCertificate();
						}else if(hasUpdateNi()){
							updateNi();
						}
					}
					break;
				}
			}
		};

		// This action must match the one passed to performSecureWSTask in startService.
		IntentFilter filtro = new IntentFilter("CERTIFICATES_LIST_UPDATE_SERVICE");
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(currentActivity);
		manager.registerReceiver(receiverCertificates, filtro);
	}

	private static void startService() {
		// init registers the receiver before this call, so the result broadcast has a listener.
		attestationManager.performSecureWSTask("CERTIFICATES_LIST_UPDATE_SERVICE");
	}

	private static void resetApplication() {
		// Relaunches the app's launch activity, asking to clear the current task so screens reload
		// with the updated data.
		Intent launchIntent = currentActivity.getBaseContext().getPackageManager().getLaunchIntentForPackage(currentActivity.getBaseContext().getPackageName());
		launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		currentActivity.startActivity(launchIntent);
	}

	private static void restore() {
		// Must clear the same flags that init added, and drop the receiver it registered.
		currentActivity.getWindow().clearFlags(6817750);
		// Drops the receiver so a later init can register a fresh one without duplicate
		// deliveries.
		LocalBroadcastManager.getInstance(currentActivity).unregisterReceiver(receiverCertificates);

		// dialog is set only when init found an update.
		dialog.dismiss();
	}
}
