/*
 * Asks the user to confirm sending a PIN recovery e-mail and, on confirmation, runs a two-stage
 * send. The constructor builds a spinner progress dialog, registers a local broadcast receiver for
 * the "SEND_RECOVERY_EMAIL" action and shows the confirmation alert. Pressing send shows the
 * spinner and starts the attestation request. Its broadcast result either starts
 * SendRecoveryEmailTask or ends with a toast. The receiver is unregistered on cancel, on the first
 * result or when the activity is destroyed, so it handles at most one result per dialog.
 */
package br.gov.tordetra.smartcert.ui.dialogs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.Html;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.models.Certificate;
import br.gov.tordetra.smartcert.refreshers.Results;
import br.gov.tordetra.smartcert.security.AttestationManager;
import br.gov.tordetra.smartcert.ui.asynctasks.SendRecoveryEmailTask;
import br.gov.tordetra.smartcert.ui.asynctasks.TaskResult;

public class SendRecoveryEmailDialog {

	/**
	 * The activity must also be a LifecycleOwner, because setupBroadcastReceiver casts it to one
	 * to watch for ON_DESTROY.
	 */
	private Activity activity;
	private String recoveryEmail;
	/**
	 * Kept until the attestation result arrives, then passed to SendRecoveryEmailTask as its only
	 * argument.
	 */
	private Long certificateId;
	private AttestationManager attestationManager;
	private BroadcastReceiver sendRecoveryEmailBroadcastReceiver;
	private ProgressDialog progressDialog;
	final AlertDialog.Builder dialogBuilder;

	/**
	 * Takes the recovery address and id from the certificate; a null certificate fails here before
	 * any dialog is shown.
	 */
	public SendRecoveryEmailDialog(Activity activity, Certificate certificate) {

		this (
			activity,
			certificate.emailRecuperacao,
			certificate.getId()
		);
	}

	public SendRecoveryEmailDialog(Activity activity, String recoveryEmail, Long certificateId) {

		this.activity = activity;
		this.recoveryEmail = recoveryEmail;
		this.certificateId = certificateId;

		// The spinner is built up front so the click and receiver handlers can show and dismiss
		// the same instance.
		createProgressDialog();

		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener () {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					showProgressDialog();
					performSecureWSTask();
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					// Cancelling drops the receiver, since no attestation was started and no
					// result will be awaited.
					LocalBroadcastManager.getInstance(activity).unregisterReceiver(sendRecoveryEmailBroadcastReceiver);
					break;
				}
			}
		};

		// Registration happens before the alert is shown, so the receiver is in place before the
		// user can start the attestation request.
		setupBroadcastReceiver();

		attestationManager = new AttestationManager(activity);

		// The address is wrapped in bold tags, substituted into the confirmation text with
		// String.format, then rendered by Html.fromHtml.
		String emailString = "<b>" + this.recoveryEmail + "</b>";

		dialogBuilder = new AlertDialog.Builder(activity);
		dialogBuilder.setMessage(
			Html.fromHtml(
				String.format(
					activity.getResources().getString(R.string.forgot_pin_confirmation),
					emailString
				)
			)
		);
		dialogBuilder.setPositiveButton("Enviar", clickListener)
			.setNegativeButton("Cancelar", clickListener);
		// Back-press or an outside tap cancels without a button click, so the receiver is released
		// here as well.
		dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
					LocalBroadcastManager.getInstance(activity).unregisterReceiver(sendRecoveryEmailBroadcastReceiver);
			}
		});
		dialogBuilder.setTitle(activity.getResources().getString(R.string.recovery_pin_title));
		dialogBuilder.create().show();
	}

	private void setupBroadcastReceiver() {

		sendRecoveryEmailBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				Results results = (Results) intent
						.getSerializableExtra("RESULT");
                // Unregistering first means a repeated broadcast with the same action is ignored;
                // each dialog handles a single result.
                LocalBroadcastManager.getInstance(activity).unregisterReceiver(sendRecoveryEmailBroadcastReceiver);
				switch (results) {
				case UPDATE_VERSION:
					dismissProgressDialog();
					showUpdate();
					break;
                // The spinner stays up on this branch; SendRecoveryEmailTask dismisses it when it
                // finishes.
                case OK:
                    sendRecoveryEmail();
                    break;
				default:
					dismissProgressDialog();
					showError();
					break;
				}
			}
		};

		LocalBroadcastManager.getInstance(activity).registerReceiver (
			sendRecoveryEmailBroadcastReceiver,
			new IntentFilter("SEND_RECOVERY_EMAIL")
		);
		// Released when the screen is destroyed (e.g. turned), so a dead screen neither stays
		// referenced nor reacts to a later result.
		((LifecycleOwner) activity).getLifecycle().addObserver(new LifecycleEventObserver() {
			@Override
			public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
				if (event == Lifecycle.Event.ON_DESTROY) {
					LocalBroadcastManager.getInstance(activity).unregisterReceiver(sendRecoveryEmailBroadcastReceiver);
				}
			}
		});
	}

	private void showError() {

		String errorMessage = activity.getResources().getString(R.string.error_recovery_email);
		Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
	}

	private void showUpdate() {

		String updateAppMessage = activity.getResources().getString(R.string.VERSAO_APP_INCOMPATIVEL);
		Toast.makeText(activity, updateAppMessage, Toast.LENGTH_LONG).show();
	}

	private void sendRecoveryEmail() {

        // The anonymous subclass runs its result handling after the base onPostExecute, then
        // always dismisses the spinner before choosing the success or error toast.
        new SendRecoveryEmailTask(activity) {

            @Override
            protected void onPostExecute (TaskResult<Void> result) {

                super.onPostExecute(result);
                dismissProgressDialog();

                if (result.isSuccessful()) {
                    showSuccess();
                } else {
                    showError();
                }
            }

        }.execute(certificateId);
    }

	private void showProgressDialog() {

		progressDialog.show();
	}

	private void dismissProgressDialog() {

		progressDialog.dismiss();
	}

	private void showSuccess() {

		String message = activity.getResources().getString(R.string.email_sent);
		Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * The action string must match the receiver's IntentFilter, because the attestation result
	 * comes back as a broadcast with that action.
	 */
	public void performSecureWSTask() {

		attestationManager.performSecureWSTask("SEND_RECOVERY_EMAIL");
	}

	private void createProgressDialog() {

		this.progressDialog = new ProgressDialog(activity);
		this.progressDialog.setTitle(activity.getResources().getString(R.string.progress_default_title));
		this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		this.progressDialog.setMessage(activity.getResources().getString(R.string.message_sending_email));
		this.progressDialog.setIndeterminate(true);
	}
}
