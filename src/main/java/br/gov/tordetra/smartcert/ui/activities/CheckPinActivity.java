/*
 * Re-confirms the PIN of certificates marked as needing a PIN check, one at a time from a
 * horizontal list. The list holds either the single certificate from the "certificadoId" extra or
 * all those returned by Certificate.listWithPinCheckRequired(). Confirm stores the PIN and calls
 * performSecureWSTask("CHECK_PIN"); the receiver on that action runs performCheckPin. On success
 * the check flag is cleared and saved, and if the certificate uses fingerprint its token is
 * re-issued. The certificate then leaves the pending list, which closes the screen with RESULT_OK
 * once it is empty. The selected certificate, the PIN and the pending list are shared between
 * these steps.
 */
package br.gov.tordetra.smartcert.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.models.AccessTokenDTO;
import br.gov.tordetra.smartcert.models.Certificate;
import br.gov.tordetra.smartcert.preferences.Preferences;
import br.gov.tordetra.smartcert.refreshers.Results;
import br.gov.tordetra.smartcert.security.GenerateKeyOAuth;
import br.gov.tordetra.smartcert.security.ObfuscateKeyInstallation;
import br.gov.tordetra.smartcert.ui.adapters.SimpleCertificatesAdapter;
import br.gov.tordetra.smartcert.ui.asynctasks.AddTokenCertificateTask;
import br.gov.tordetra.smartcert.ui.asynctasks.CheckPinTask;
import br.gov.tordetra.smartcert.ui.asynctasks.TaskResult;
import br.gov.tordetra.smartcert.ui.dialogs.SendRecoveryEmailDialog;
import br.gov.tordetra.smartcert.ui.utils.RecyclerClickListener;
import br.gov.tordetra.smartcert.ui.utils.RecyclerTouchListener;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CheckPinActivity extends BaseActivity {

	private TextInputLayout pinTextInputLayout;
	private TextInputEditText pinText;

	private TextView forgotPinTextView;
	private LinearLayout forgotPinLinearLayout;

	private Button confirmButton;
	private Button backButton;

	private SimpleCertificatesAdapter adapter;
	/**
	 * The list handed to the adapter; manageCertificateList removes entries from it and then
	 * notifies the adapter.
	 */
	private List<Certificate> pendingCertificates;
	/**
	 * The selected certificate, or null when the list is empty; submitForm refuses to run while it
	 * is null.
	 */
	private Certificate certificate;
	/**
	 * Set in onConfirm and read later by performCheckPin and applyFingerprint, after the broadcast
	 * arrives.
	 */
	private String pin;
	private BroadcastReceiver checkPinReceiver;
	private RecyclerView listCertificates;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_check_pin);

		Bundle extras = getIntent().getExtras();
		// If there is no extra or the id matches no row, pendingCertificates stays null and
		// prepareRecyclerView falls back to the pending-check query.
		if (extras != null) {
			Certificate certificate = Certificate.findById(Certificate.class, extras.getLong("certificadoId"));
			if (certificate != null) {
				pendingCertificates = new ArrayList<>();
				pendingCertificates.add(certificate);
			}
		}

		listCertificates = findViewById(R.id.listCertificates);
		pinTextInputLayout = findViewById(R.id.pinTextInputLayout);
		pinText = findViewById(R.id.etPIN);
		forgotPinLinearLayout = findViewById(R.id.forgotPinLinearLayout);
		forgotPinTextView = findViewById(R.id.forgotPinTextView);
		backButton = findViewById(R.id.btnCancel);
		confirmButton = findViewById(R.id.btnConfirm);

		prepareRecyclerView();

		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				submitForm();
			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		this.setUpBroadcastReceiver();
		// The rows are redrawn every time the screen comes back to the foreground.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unregistering in onPause means PIN-check results arriving while paused are dropped.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(checkPinReceiver);
	}

	@Override
	protected void setUpBroadcastReceiver() {
		this.checkPinReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Results result = (Results) intent.getSerializableExtra("RESULT");
				// Only OK moves on to the PIN check; UPDATE_VERSION shows the update prompt and
				// anything else shows the generic error.
				switch (result) {
				case UPDATE_VERSION:
					showUpdate();
					break;
				case OK:
					performCheckPin();
					break;
				default:
					showError();
					break;
				}
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(checkPinReceiver, new IntentFilter("CHECK_PIN"));
	}

	private void onConfirm(String pin) {
		// The PIN must be stored before the secure task starts, because the receiver's path reads
		// this field rather than the text box.
		this.pin = pin;
		this.performSecureWSTask("CHECK_PIN");
	}

	private void submitForm() {

		// With no pending certificate left there is nothing to check the PIN of.
		if (!validatePin() || this.certificate == null) {
			return;
		}

		onConfirm(this.pinText.getText().toString());
	}

	/**
	 * Validate the field of pin
	 */
	private boolean validatePin() {

		// The same rules apply as elsewhere: they are checked only while the layout is visible,
		// the empty check trims, and the length check counts raw characters against
		// PIN_MIN_LENGTH.
		if (this.pinTextInputLayout.getVisibility() == View.VISIBLE && this.pinText.getText().toString().trim().isEmpty()) {
			this.pinTextInputLayout.setError(getString(R.string.message_error_pin_empty));
			pinText.requestFocus();
			return false;
		}

		if (this.pinTextInputLayout.getVisibility() == View.VISIBLE && this.pinText.getText().length() < Certificate.Emission.PIN_MIN_LENGTH) {
			this.pinTextInputLayout.setError(getString(R.string.message_error_pin_length));
			pinText.requestFocus();
			return false;
		}

		this.pinTextInputLayout.setErrorEnabled(false);
		return true;
	}

	private void prepareRecyclerView() {
		LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
		this.listCertificates.setItemAnimator(new DefaultItemAnimator());
		this.listCertificates.setLayoutManager(layoutManager);
		// Keeping zero recycled views of type 0 means rows are never taken from the shared pool
		// and are always newly created.
		this.listCertificates.getRecycledViewPool().setMaxRecycledViews(0, 0);

		if (pendingCertificates == null) this.pendingCertificates = Certificate.listWithPinCheckRequired();

		adapter = new SimpleCertificatesAdapter(this, pendingCertificates);
		// With an empty list nothing is selected, certificate stays null and the forgot-PIN link
		// is not touched.
		if (adapter.getItemCount() > 0) {
			adapter.selectItem(0);
			certificate = adapter.getCertificate(0);
			this.manageForgotPinAction();
		}

		listCertificates.setAdapter(adapter);

		// Tapping a row makes it the certificate that confirm will check, and updates the
		// forgot-PIN link to match it.
		listCertificates.addOnItemTouchListener(new RecyclerTouchListener(this.getApplication(), listCertificates, new RecyclerClickListener() {
			@Override
			public void onClick(View view, int position) {
				try {
					certificate = adapter.getCertificate(position);
					adapter.selectItem(position);
					manageForgotPinAction();
				} catch (ClassCastException e) {
					// sem acao
				}
			}

			@Override
			public void onLongClick(View view, int position) {
			}
		}));
	}

	private void manageForgotPinAction() {
		if (certificate != null) {
			// The row is reloaded from the database so the email and fingerprint flags are current
			// rather than taken from the list instance.
			Certificate cert = Certificate.findById(Certificate.class, certificate.getId());

			// With an email the link opens the recovery email dialog. With fingerprint but no
			// email it opens the email setup by fingerprint screen. With neither it is hidden.
			if (cert.hasEmail() || cert.fingerprint) {
				this.forgotPinTextView.setVisibility(View.VISIBLE);

				if (cert.hasEmail()) {
					this.forgotPinTextView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							showForgotPinDialog();
						}
					});
				} else {
					this.forgotPinTextView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							defineEmailThroughBioAction();
						}
					});
				}
			} else {
				this.forgotPinTextView.setVisibility(View.INVISIBLE);
			}
		} else {
			this.forgotPinTextView.setVisibility(View.INVISIBLE);
		}
	}

	public void showForgotPinDialog() {
		if (this.certificate != null) {
			// The certificate is reloaded by id, so the dialog receives the stored state.
			Certificate cert = Certificate.findById(Certificate.class, this.certificate.getId());

			new SendRecoveryEmailDialog(this, cert);
		}
	}

	public void defineEmailThroughBioAction() {
		if (this.certificate != null) {
			Intent activityIntent = new Intent(this, DefineEmailByBioActivity.class);
			// The setup screen receives the selected certificate through the same "certificadoId"
			// extra this screen reads.
			activityIntent.putExtra("certificadoId", this.certificate.getId());

			startActivity(activityIntent);
		}
	}

	private void performCheckPin() {
		final ObfuscateKeyInstallation cryptographer = new ObfuscateKeyInstallation(this);
		GenerateKeyOAuth generateKeyOAuth = new GenerateKeyOAuth();
		String installationKey = cryptographer.unmaskKeyInstallation(this.certificate);
		// The challenge is built the same way as in applyFingerprint, from the stored PIN and the
		// unmasked installation key.
		String desafio = generateKeyOAuth.generateHash(this.pin, installationKey);

		HashMap<String, String> params = new HashMap<>();
		params.put("desafio", desafio);
		params.put("pin", this.pin);
		params.put("instalacao", this.certificate.installation);

		new CheckPinTask(this) {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showAguarde(getString(R.string.checking_pin));
			}

			@Override
			protected void onPostExecute(TaskResult<Void> taskResult) {
				if (taskResult.isSuccessful()) {
					// The check flag is cleared and saved before the optional fingerprint step, so
					// the PIN check stays recorded even if the token request then fails.
					CheckPinActivity.this.certificate.checagemPinNecessaria = false;
					CheckPinActivity.this.certificate.save();

					// For a certificate already using fingerprint, a new token is requested with
					// the same PIN, and list handling moves into that task's callback.
					if(CheckPinActivity.this.certificate.fingerprint){
						CheckPinActivity.this.applyFingerprint();
					}
					else{
						CheckPinActivity.this.showCerto(CheckPinActivity.this.getString(R.string.check_pin_success));
						// The dialog action does nothing; removing the certificate from the list
						// happens immediately on the next line.
						CheckPinActivity.this.setCertoAction(new Runnable() {
							@Override
							public void run() {
							}
						});
						manageCertificateList(CheckPinActivity.this.certificate);
					}
				} else {
					showError(taskResult);
				}
			}
		}.execute(params);
	}

	private void applyFingerprint() {
		final ObfuscateKeyInstallation cryptographer = new ObfuscateKeyInstallation(this);
		GenerateKeyOAuth generateKeyOAuth = new GenerateKeyOAuth();
		String installationKey = cryptographer.unmaskKeyInstallation(certificate);
		String desafio = generateKeyOAuth.generateHash(this.pin, installationKey);

		HashMap<String, String> params = new HashMap<>();
		params.put("desafio", desafio);
		params.put("pin", this.pin);
		params.put("instalacao", certificate.installation);

		new AddTokenCertificateTask(this) {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showAguarde(getString(R.string.applying_fingerprint));
			}

			@Override
			protected void onPostExecute(TaskResult<AccessTokenDTO> taskResult) {
				if (taskResult.isSuccessful()) {
					String accessToken = taskResult.getResult().accessToken;
					final Preferences preferences = Preferences.instance(CheckPinActivity.this);
					String encryptedToken = cryptographer.cryptTokenCertificate(certificate.installation, accessToken);
					preferences.setTokenCertificate(certificate.installation, encryptedToken);
					certificate.fingerprint = true;
					certificate.save();
					// The message is the PIN-check success, since the token refresh is a side step
					// of the check.
					showCerto(CheckPinActivity.this.getString(R.string.check_pin_success));
					CheckPinActivity.this.setCertoAction(new Runnable() {
						@Override
						public void run() {
						}
					});
					manageCertificateList(CheckPinActivity.this.certificate);
				} else {
					// When the token request fails, only this instance's flag is cleared and no
					// save follows. The PIN check itself already succeeded, so the success message
					// is still shown and the certificate still leaves the list.
					certificate.fingerprint = false;
					showCerto(CheckPinActivity.this.getString(R.string.check_pin_success));
					CheckPinActivity.this.setCertoAction(new Runnable() { public void run() { } });
					manageCertificateList(CheckPinActivity.this.certificate);
				}
			}
		}.execute(params);
	}

	private void manageCertificateList(Certificate cert) {
		// For example, with three pending certificates a confirmed one leaves two. The PIN field
		// is then cleared and the first remaining certificate is selected.
		pendingCertificates.remove(cert);

		// When the last pending certificate has been checked, the screen closes with RESULT_OK.
		if (pendingCertificates.size() == 0) {
			setResult(RESULT_OK, new Intent());
			CheckPinActivity.this.finish();
		} else {
			pinText.setText("");
			adapter.notifyDataSetChanged();

			// Adjust the position and select the first
			if (adapter.getItemCount() > 0) {
				adapter.selectItem(0);
				certificate = adapter.getCertificate(0);
				manageForgotPinAction();
			}
		}
	}
}
