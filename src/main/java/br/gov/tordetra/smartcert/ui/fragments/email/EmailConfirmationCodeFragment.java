/*
 * Collects a four-character email confirmation code and submits it with a hash keyed by the
 * certificate's installation key. The host first supplies the email and request id, through setup
 * or through setEmail plus setEditEmailRequestId. submitForm validates and then calls
 * performSecureWSTask with "SEND_EMAIL_VERIFICATION_CODE"; the receiver registered for that string
 * on resume calls sendEmailVerificationCode when it gets OK. That method runs
 * SendEmailVerificationCodeTask and, on success, stores the email on the certificate as its
 * recovery address. Outcomes reach the delegate through the success popup action, the cancel
 * button or an error popup action.
 */
package br.gov.tordetra.smartcert.ui.fragments.email;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.models.Certificate;
import br.gov.tordetra.smartcert.models.EmailVerificationCodeDTO;
import br.gov.tordetra.smartcert.refreshers.Results;
import br.gov.tordetra.smartcert.security.GenerateKeyOAuth;
import br.gov.tordetra.smartcert.security.ObfuscateKeyInstallation;
import br.gov.tordetra.smartcert.ui.asynctasks.SendEmailVerificationCodeTask;
import br.gov.tordetra.smartcert.ui.asynctasks.TaskResult;
import br.gov.tordetra.smartcert.ui.fragments.BaseFragment;
import br.gov.tordetra.smartcert.ui.utils.DelayedTextWatcher;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public class EmailConfirmationCodeFragment extends BaseFragment {

	/**
	 * Callbacks to the host. onGetCertificateId picks the certificate whose key and record are
	 * used, and the other two report the outcome.
	 */
	public interface EmailConfirmationCodeDelegate {
		long onGetCertificateId();
		void onConfirmationCodeSuccess();
		void onConfirmationCodeCanceled();
	}

	/**
	 * Set by newInstance. Button handlers and result paths dereference it, so it must be non-null
	 * before the view is used.
	 */
	public EmailConfirmationCodeDelegate delegate;
	private BroadcastReceiver sendVerificationCodeBroadcastReceiver;
	private TextInputEditText etCodigoConfirmacao;
	private String email;
	private String editEmailRequestId;
	private TextInputLayout codigoConfirmacaoTextInputLayout;
	private TextView confirmationCodeExplanationTextView;

	/**
	 * Requests the soft keyboard whenever the field gains focus, including when a validation
	 * failure moves focus back to it.
	 */
	private android.view.View.OnFocusChangeListener showKeyboardFocusChangeListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
			}
		}
	};

	public static EmailConfirmationCodeFragment newInstance(final EmailConfirmationCodeDelegate delegate) {
		EmailConfirmationCodeFragment fragment = new EmailConfirmationCodeFragment();
		fragment.delegate = delegate;
		return fragment;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_email_confirmation_code, container, false);

		setupPopups(view);

		// Registered as the action of the success popup shown by showCerto; the delegate learns of
		// success only through it.
		setCertoAction(new Runnable() {
			@Override
			public void run() {
				delegate.onConfirmationCodeSuccess();
			}
		});

		confirmationCodeExplanationTextView = view.findViewById(R.id.confirmationCodeExplanationTextView);

		Button btnConfirm = view.findViewById(R.id.btnConfirmEmail);
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				submitForm();
			}
		});

		Button btnCancel = view.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				delegate.onConfirmationCodeCanceled();
			}
		});

		etCodigoConfirmacao = view.findViewById(R.id.etCodigoConfirmacao);
		codigoConfirmacaoTextInputLayout = view.findViewById(R.id.codigoConfirmacaoTextInputLayout);
		// Revalidates through DelayedTextWatcher as the user types, showing or clearing the length
		// error.
		etCodigoConfirmacao.addTextChangedListener(new DelayedTextWatcher(getActivity(), new Runnable() {
			@Override
			public void run() {
				validateVerificationCode();
			}
		}));
		etCodigoConfirmacao.setOnFocusChangeListener(showKeyboardFocusChangeListener);

		return view;
	}

	/**
	 * Only stores the values; unlike setEmail it leaves the explanation text unchanged.
	 */
	public void setup(String email, String editEmailRequestId) {
		this.email = email;
		this.editEmailRequestId = editEmailRequestId;
	}

	public void submitForm() {
		if (!validateVerificationCode()) {
			return;
		}
		hideKeyboard();

		// The send itself happens in sendEmailVerificationCode, once the receiver for this action
		// gets OK.
		performSecureWSTask("SEND_EMAIL_VERIFICATION_CODE");

	}

	public boolean validateVerificationCode() {
		// Exactly four characters pass. With "123" or "12345" it sets the error and refocuses the
		// field, which also raises the keyboard; with "1234" it clears the error.
		if (etCodigoConfirmacao.getText().toString().length() != 4) {
			codigoConfirmacaoTextInputLayout.setError(getString(R.string.message_error_verification_code_length));
			etCodigoConfirmacao.requestFocus();
			return false;
		} else {
			codigoConfirmacaoTextInputLayout.setErrorEnabled(false);
		}
		return true;
	}

	public void requestCodeFocus() {
		etCodigoConfirmacao.requestFocus();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered on every resume and unregistered in onPause, so results that arrive while
		// paused are not handled.
		setUpBroadcastReceiver();
	}

	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(sendVerificationCodeBroadcastReceiver);
		hideKeyboard();
	}

	@Override
	protected void setUpBroadcastReceiver() {
		sendVerificationCodeBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Results result = (Results) intent.getSerializableExtra("RESULT");
				String message;
				switch (result) {
					case UPDATE_VERSION:
						showUpdate();
						break;
					case OK:
						sendEmailVerificationCode();
						break;
					default:
						message = context.getResources().getString(R.string.error_verification_code);
						showError(message);
						break;
				}
			}
		};
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(sendVerificationCodeBroadcastReceiver, new IntentFilter("SEND_EMAIL_VERIFICATION_CODE"));
	}


	public void sendEmailVerificationCode() {

		final GenerateKeyOAuth generateKeyOAuth = new GenerateKeyOAuth();
		final ObfuscateKeyInstallation obfuscateKeyInstallation = new ObfuscateKeyInstallation(getContext());
		// The certificate is read once, and this same object is updated and saved after a
		// successful send.
		final Certificate certificate = Certificate.findById(Certificate.class, Long.valueOf(delegate.onGetCertificateId()));
		String keyInstallation = obfuscateKeyInstallation.unmaskKeyInstallation(certificate);
		final EmailVerificationCodeDTO dto = new EmailVerificationCodeDTO();
		dto.idSolicitacao = editEmailRequestId;
		dto.email = email;
		dto.codigoVerificacao = etCodigoConfirmacao.getText().toString().trim();
		// The trimmed code is hashed with the installation key returned by unmaskKeyInstallation,
		// and the DTO carries both the code and the hash.
		dto.hmacCodigoVerificacao = generateKeyOAuth.generateHash(dto.codigoVerificacao, keyInstallation);
		new SendEmailVerificationCodeTask(getContext()) {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showAguarde(getString(R.string.message_sending_verification_code));
			}

			@Override
			protected void onPostExecute(final TaskResult<Void> result) {
				super.onPostExecute(result);
				if (result.isSuccessful()) {
					showCerto(getString(R.string.email_verification_success));
					// Written only on success, so a rejected code leaves the stored recovery email
					// as it was.
					certificate.emailRecuperacao = dto.email;
					certificate.save();
				} else {
					// The default action for any failure cancels the flow. The 401 branch replaces
					// it, so an invalid code returns to the main view instead.
					setErrorAction(new Runnable() {
						@Override
						public void run() {
							delegate.onConfirmationCodeCanceled();
						}
					});

					if (result.getStatusCode() == 401) {
						setErrorAction(new Runnable() {
							@Override
							public void run() {
								showPrincipal();
							}
						});
						showError(getString(R.string.INVALID_VERIFICATION));
					} else if (result.getStatusCode() == 412) {
						showError(result.getErrorMessage(getActivity()));
					} else {
						showError();
					}
				}
			}
		}.execute(Long.valueOf(delegate.onGetCertificateId()), dto);
	}


	public void setEmail(String email) {
		this.email = email;
		// Inserts the email into the format string and renders the result as HTML. It writes to
		// the text view, so onCreateView must have run first.
		String s = String.format(getResources().getString(R.string.codigo_confirmacao_explanation), email);
		confirmationCodeExplanationTextView.setText(Html.fromHtml(s));
	}

	public void setEditEmailRequestId(String editEmailRequestId) {
		this.editEmailRequestId = editEmailRequestId;
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(etCodigoConfirmacao.getWindowToken(), 0);
	}

}
