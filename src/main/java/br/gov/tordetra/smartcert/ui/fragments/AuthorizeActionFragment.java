package br.gov.tordetra.smartcert.ui.fragments;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import br.gov.tordetra.smartcert.Environment;
import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.models.Certificate;
import br.gov.tordetra.smartcert.preferences.Preferences;
import br.gov.tordetra.smartcert.security.ObfuscateKeyInstallation;
import br.gov.tordetra.smartcert.ui.activities.AuthorizationActivity;
import br.gov.tordetra.smartcert.ui.activities.SignStep3Activity;
import br.gov.tordetra.smartcert.ui.dialogs.SendRecoveryEmailDialog;
import br.gov.tordetra.smartcert.ui.fragments.sign.SignMainFragment;
import br.gov.tordetra.smartcert.ui.utils.DelayedTextWatcher;
import br.gov.tordetra.smartcert.ui.utils.FingerprintHandler;
import br.gov.tordetra.smartcert.utils.Strings;

import com.google.android.material.textfield.TextInputLayout;

/**
 * Approval panel using a PIN or fingerprint. The result goes to the host activity or parent
 * fragment that implements Listener.
 */
public class AuthorizeActionFragment extends Fragment implements FingerprintHandler.Callback {

	// Parâmetros para serem passados como argumento ao fragment para personalizar o comportamento.
	public static final String AUTHORIZE_ABORTED = "AUTHORIZE_ABORTED";
	public static final String BTN_APPROVE_TEXT = "BTN_APPROVE_TEXT";
	public static final String BTN_DISAPPROVE_TEXT = "BTN_DISAPPROVE_TEXT";
    public static final String DISAPPROVE_SHOULD_ASK_PIN = "DISAPPROVE_SHOULD_ASK_PIN";
	public static final String ARGUMENT_PIN = "ARGUMENT_PIN";

	private EditText etPIN;
	private Button btnApprove;
	private Button btnApproveFingerprint;
	private Button btnDisapprove;
	private LinearLayout forgotPinLinearLayout;
	private TextView forgotPinTextView;
	private TextInputLayout pinTextInputLayout;
    private boolean disapproveShouldAskPIN = true;

	/**
	 * Set by the buttons and read only in onFingerprintAuthenticationSuccess, after the biometric
	 * dialog ends.
	 */
	private boolean approve = false;

	private FingerprintHandler fingerprintHandler;

    /**
	 * Classes que utilizam este fragment como componente deve adicionar esta interface para receber o
	 * retorno da aprovação ou desaprovação da mesma.
	 */
	public interface Listener {
		void onApprove(String pin);
		void onDisapprove(String pin);
	}

	private Listener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_authorize_action, container, false);

		// The activity takes precedence over the parent fragment. Later code needs one of them to
		// implement Listener.
		if (getActivity() != null && getActivity() instanceof Listener) {
			listener = (Listener) getActivity();
		}
		else if (getParentFragment() != null && getParentFragment() instanceof Listener) {
			listener = (Listener) getParentFragment();
		}

		// Campo de senha PIN.
		etPIN = (EditText) view.findViewById(R.id.etPIN);

		// Layout do campo PIN.
		pinTextInputLayout = (TextInputLayout) view.findViewById(R.id.pinTextInputLayout);

		/**
		 * Layout que engloba o link 'esqueci minha senha'
		 */
		forgotPinLinearLayout = (LinearLayout) view.findViewById(R.id.forgotPinLinearLayout);

		/**
		 * Link do 'esqueci minha senha'.
		 */
		forgotPinTextView = (TextView) view.findViewById(R.id.forgotPinTextView);

		// Botão para aprovação.
		btnApprove = (Button) view.findViewById(R.id.btnApprove);

		// Botão para aprovação com fingerprint.
		btnApproveFingerprint = (Button) view.findViewById(R.id.btnApproveFingerprint);

		// Botão para desaprovação.
		btnDisapprove = (Button) view.findViewById(R.id.btnDisapprove);

		// Requires arguments to be set. An aborted request skips all normal setup: no button
		// actions, fingerprint, forgot-PIN link or PIN watcher.
		if (!Strings.isNullOrEmpty(getArguments().getString(AUTHORIZE_ABORTED))) {

			this.handleAuthorizeAborted();
		}
		else {

			// Se algum texto para o botão de aprovar for passado como argumento,
			// ele será alterado, para ambos os botões de aprovar (via PIN ou via Fingerprint)
			if (!Strings.isNullOrEmpty(getArguments().getString(BTN_APPROVE_TEXT))) {
				btnApprove.setText(getArguments().getString(BTN_APPROVE_TEXT));
				btnApproveFingerprint.setText(getArguments().getString(BTN_APPROVE_TEXT));
			}

			// Se algum texto para o botão de desaprovar for passado como argumento, ele será alterado.
			if (!Strings.isNullOrEmpty(getArguments().getString(BTN_DISAPPROVE_TEXT))) {
				btnDisapprove.setText(getArguments().getString(BTN_DISAPPROVE_TEXT));
			}

            // Indica se a desaprovação deve pedir o PIN
            disapproveShouldAskPIN = getArguments().getBoolean(DISAPPROVE_SHOULD_ASK_PIN, false);

			// Definição de ações de cada botão
			setupButtons();

			// Configura a autenticação via biometria
			configureFingerPrintHandler();

			forgotPinTextView.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// Constroi uma mensagem de confirmação de envio de e-mail com pin
						showForgotPinDialog();
					}
				}
			);
			// The forgot-PIN link shows only when the certificate has a recovery e-mail.
			if(showForgotPinLink())
				forgotPinTextView.setVisibility(View.VISIBLE);

			// Re-validates as the PIN changes, so the error appears or clears while typing.
			etPIN.addTextChangedListener(
				new DelayedTextWatcher(
					AuthorizeActionFragment.this.getActivity(),
					new Runnable() {
						@Override
						public void run() {

							validatePin();
						}
					}
				)
			);
		}

		return view;
    }

	/**
	 * alterações na interface para caso a autenticação seja abortada
	 */
	public void handleAuthorizeAborted() {

		// Only a close button remains, and it finishes the activity.
		this.btnApproveFingerprint.setVisibility(View.GONE);
		this.btnDisapprove.setVisibility(View.GONE);
		this.btnApprove.setText(R.string.button_close);
		this.btnApprove.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					AuthorizeActionFragment.this.getActivity().finish();
				}
			}
		);
		// INVISIBLE keeps the link's space in the layout, unlike GONE.
		this.forgotPinTextView.setVisibility(View.INVISIBLE);
		this.pinTextInputLayout.setVisibility(View.GONE);
	}

	/**
	 * Mostra a caixa de confirmação de envio de e-mail com PIN.
	 */
	public void showForgotPinDialog() {

		Certificate certificate = null;

		// AuthorizationActivity and SignStep3Activity supply the certificate directly. Otherwise the
		// listener is a Fragment whose parent is a SignMainFragment.
		if (listener instanceof AuthorizationActivity) {
			certificate = ((AuthorizationActivity) listener).getCertificate();
		}
		else {
			// Espera-se que o listener seja SignStep3Activity ou filho de SignMainFragment
			certificate = listener instanceof SignStep3Activity ? ((SignStep3Activity) listener).getCertificate() : ((SignMainFragment) ((Fragment) listener).getParentFragment()).getCertificate();
		}

		// Apenas iniciando o dialog de envio de recuperação, não utiliza o objeto,
		// mas tem que instanciar o objeto
		new SendRecoveryEmailDialog (
			AuthorizeActionFragment.this.getActivity(),
			certificate
		);
	}

	/**
	 * Verifica se o certificado da aplicação possui o e-mail de recuperação.
	 */
	public boolean showForgotPinLink() {

		Certificate certificate = null;

		if (listener instanceof AuthorizationActivity) {
			certificate = ((AuthorizationActivity) listener).getCertificate();
		}
		else {
			// Espera-se que o listener seja SignStep3Activity ou filho de SignMainFragment
			certificate = listener instanceof SignStep3Activity ? ((SignStep3Activity) listener).getCertificate() : ((SignMainFragment) ((Fragment) listener).getParentFragment()).getCertificate();
		}

		// No certificate yet (signing before one is chosen) hides the link, like one with no e-mail.
		if (certificate != null && certificate.hasEmail())
			return true;

		return false;
	}

	private void configureFingerPrintHandler() {

		// Fingerprint is used only on API 23 and above. Below that, fingerprintHandler stays null
		// and the PIN controls stay as laid out.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			fingerprintHandler = new FingerprintHandler(AuthorizeActionFragment.this.getActivity(), this);

			Certificate certificate = null;

			if (listener instanceof AuthorizationActivity) {
				certificate = ((AuthorizationActivity) listener).getCertificate();
			}
			else {
				// Espera-se que o listener seja SignStep3Activity ou filho de SignMainFragment
				certificate = listener instanceof SignStep3Activity ? ((SignStep3Activity) listener).getCertificate() : ((SignMainFragment) ((Fragment) listener).getParentFragment()).getCertificate();
			}

			// With no certificate the error is reported and the PIN layout is left unchanged.
			if (certificate == null) {
				Environment.reportError (
					this.getClass().getSimpleName(),
					"configureFingerPrintHandler()",
					"certificate is null"
				);
				return;
			}

			// Needs both device support and the certificate's opt-in. The null check avoids
			// unboxing a null Boolean.
			if (
				fingerprintHandler.isBioAuthAvailable()
				&& certificate.fingerprint != null
				&& certificate.fingerprint
			) {
				//remover layout com input de pin e texto de 'esqueci o pin'
				pinTextInputLayout.setVisibility(View.GONE);
				forgotPinLinearLayout.setVisibility(View.GONE);
				//remover botão para aprovar com pin
				btnApprove.setVisibility(View.GONE);
				//mostrar botão para aprovar com fingerprint
				btnApproveFingerprint.setVisibility(View.VISIBLE);

				//logica para caso o usuário decida não usar biometria
				fingerprintHandler.setOnAskInformPinRunnable(
					new Runnable() {
						@Override
						public void run() {

							// Reativa o pin e os botões para aprovar com pin e link de esqueci o pin
							pinTextInputLayout.setVisibility(View.VISIBLE);
							btnApprove.setVisibility(View.VISIBLE);
							forgotPinLinearLayout.setVisibility(View.VISIBLE);
							// Esconde o botão para aprovar com fingerprint
							btnApproveFingerprint.setVisibility(View.GONE);
							etPIN.requestFocus();

							// Posted so the keyboard is requested after the field has been shown
							// and focused.
							etPIN.post(new Runnable() {
								public void run() {
									InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
									imm.showSoftInput(etPIN, InputMethodManager.SHOW_IMPLICIT);
								}
							});
						}
					}
				);
			}
		}
	}

	@Override
	public void onPause() {

		super.onPause();
		// Keeps the keyboard from staying open after the fragment leaves the screen.
		hideKeyboard();
	}

	private void hideKeyboard() {

		InputMethodManager keyboard = (InputMethodManager) AuthorizeActionFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		keyboard.hideSoftInputFromWindow(etPIN.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	private void setupButtons() {

		btnApproveFingerprint.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					//Abre a leitura biometrica
					fingerprintHandler.showFingerprintDialog();
					// Set after opening the reader. It is read only later, in the success
					// callback.
					AuthorizeActionFragment.this.approve = true;
				}
			}
		);

		btnApprove.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Marca que o pedido é de aprovação.
					AuthorizeActionFragment.this.approve = true;
					// Valida o PIN.
					if (!validatePin()) {
						return;
					}

					hideKeyboard();

					// Envia o PIN para o listener.
					listener.onApprove(etPIN.getText().toString());
				}
			}
		);

		btnDisapprove.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Marca que o pedido é de desaprovação
					AuthorizeActionFragment.this.approve = false;

					// Disapproval always sends a null PIN, without validating it.
					listener.onDisapprove(null);
				}
			}
		);
	}

	/**
	 * Runs only while the PIN field is visible; a hidden field always passes. "1234567" fails the
	 * length check, and eight spaces fail the empty check first. "1234567 " (eight characters)
	 * passes, because length counts untrimmed text.
	 */
	private boolean validatePin() {

		if (
			pinTextInputLayout.getVisibility() == View.VISIBLE
			&& etPIN.getText().toString().trim().isEmpty()
		) {
			pinTextInputLayout.setError(getString(R.string.message_error_pin_empty));
			etPIN.requestFocus();
			return false;
		}

		if (
			pinTextInputLayout.getVisibility() == View.VISIBLE
			&& etPIN.getText().length() < Certificate.Emission.PIN_MIN_LENGTH
		) {
			pinTextInputLayout.setError(getString(R.string.message_error_pin_length));
			etPIN.requestFocus();
			return false;
		}

		// Disabling the error also removes its message.
		pinTextInputLayout.setErrorEnabled(false);
		return true;
	}

	@Override
	public void onFingerprintAuthenticationSuccess() {

		// Decrypts the stored token for the certificate's installation and passes it along with
		// the approve flag.
		if (listener instanceof AuthorizationActivity) {
			AuthorizationActivity authActivity = ((AuthorizationActivity) listener);

			Certificate certificate = authActivity.getCertificate();

			String tokenCertificateEncrypted = Preferences.instance(getContext()).getTokenCertificate(certificate.installation);

			ObfuscateKeyInstallation obfuscatingKey = new ObfuscateKeyInstallation(getContext());

			String decryptedToken = obfuscatingKey.decryptTokenCertificate(certificate.installation, tokenCertificateEncrypted);

			authActivity.onApproveFingerprint(decryptedToken, this.approve);
		}
		else {

            //espera-se que o listener seja SignStep3Activity ou filho de SignMainFragment
			Certificate certificate = listener instanceof SignStep3Activity ? ((SignStep3Activity) listener).getCertificate() : ((SignMainFragment) ((Fragment) listener).getParentFragment()).getCertificate();

			String tokenCertificateEncrypted = Preferences.instance(getContext()).getTokenCertificate(certificate.installation);

			ObfuscateKeyInstallation obfuscatingKey = new ObfuscateKeyInstallation(getContext());

			String decryptedToken = obfuscatingKey.decryptTokenCertificate(certificate.installation, tokenCertificateEncrypted);

			// The signing paths always sign with the token, whatever the approve flag holds.
			if (listener instanceof SignStep3Activity) ((SignStep3Activity) listener).setOnSign(decryptedToken, true);
			else ((SignMainFragment) ((Fragment) listener).getParentFragment()).onSign(decryptedToken, true);
		}
	}
}
