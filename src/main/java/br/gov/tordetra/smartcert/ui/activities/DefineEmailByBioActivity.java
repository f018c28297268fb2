/*
 * Runs a three-step screen that sets a recovery e-mail for a stored certificate. The current step
 * lives in defineEmailStatus, and updateUI draws the screen from it. In INFORM_EMAIL the address
 * is typed twice, and a fingerprint dialog must succeed before performSecureWSTask is called with
 * an action string that matches one of three local broadcast receivers. Each receiver's OK result
 * starts the next background task: EditEmailTask moves to INFORM_CODE,
 * SendEmailVerificationCodeTask checks the code and saves the address, and SendRecoveryEmailTask
 * ends the screen.
 */
package br.gov.tordetra.smartcert.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.models.Certificate;
import br.gov.tordetra.smartcert.models.EditEmailDTO;
import br.gov.tordetra.smartcert.models.EmailVerificationCodeDTO;
import br.gov.tordetra.smartcert.preferences.Preferences;
import br.gov.tordetra.smartcert.refreshers.Results;
import br.gov.tordetra.smartcert.security.GenerateKeyOAuth;
import br.gov.tordetra.smartcert.security.ObfuscateKeyInstallation;
import br.gov.tordetra.smartcert.ui.asynctasks.EditEmailTask;
import br.gov.tordetra.smartcert.ui.asynctasks.SendEmailVerificationCodeTask;
import br.gov.tordetra.smartcert.ui.asynctasks.SendRecoveryEmailTask;
import br.gov.tordetra.smartcert.ui.asynctasks.TaskResult;
import br.gov.tordetra.smartcert.ui.utils.FingerprintHandler;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Implements FingerprintHandler.Callback so that onFingerprintAuthenticationSuccess receives the
 * result of the dialog that onSendEmail opens.
 */
public class DefineEmailByBioActivity extends BaseActivity implements FingerprintHandler.Callback {

    /**
     * There is one receiver per step. Each is rebuilt and registered on every onResume and
     * unregistered in onPause, so they react only while the screen is in the foreground.
     */
    private BroadcastReceiver sendEmailBradcastReceiver;
    private BroadcastReceiver sendVerificationCodeBroadcastReceiver;
    private BroadcastReceiver sendRecoveryEmailBroadcastReceiver;

    private TextView screenDescriptionTextView;
    private TextInputLayout emailTextInputLayout;
    private TextInputEditText emailEditText;
    private TextInputLayout confirmEmailTextInputLayout;
    private TextInputEditText confirmEmailEditText;

    private TextInputLayout verificationCodeTextInputLayout;
    private TextInputEditText verificationCodeEditText;
    private Button defineWithBioButton;
    private Button confirmButton;
    private Button cancelButton;

    /**
     * Set by validateVerificationCode, then sent by sendVerificationCode both as plain text and as
     * an HMAC.
     */
    private String verificationCode;
    /**
     * Set only by validateConfirmationEmailMatch when both fields agree. defineCertificateEmail
     * and sendVerificationCode return early while it is null.
     */
    private String email;
    /**
     * Request id returned by a successful EditEmailTask. sendVerificationCode does nothing until
     * it is set.
     */
    private String editEmailRequestId;

    private Certificate certificate;

    /**
     * updateUI chooses which fields and buttons to show from this value, so change it and then
     * call updateUI to redraw.
     */
    private DefineEmailStatus defineEmailStatus;
    private FingerprintHandler fingerprintHandler;
    /**
     * Stays true until the first onResume after onCreate consumes it, so the X.509 suggestion
     * opens at most once per created instance.
     */
    private Boolean showCertificateEmailSuggest;

    /**
     * The steps run in this order. Cancel from INFORM_CODE returns to INFORM_EMAIL, and cancel
     * from the other two steps leaves the screen.
     */
    private enum DefineEmailStatus {
        INFORM_EMAIL,
        INFORM_CODE,
        SUCCCESS_DONE
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_define_email_by_bio);

        defineEmailStatus = DefineEmailStatus.INFORM_EMAIL;
        screenDescriptionTextView = findViewById(R.id.screenDescriptionTextView);
        emailTextInputLayout = findViewById( R.id.emailTextInputLayout );
        emailEditText = findViewById(R.id.etEmail);

        confirmEmailTextInputLayout = findViewById( R.id.confirmEmailTextInputLayout );
        confirmEmailEditText = findViewById( R.id.etConfirmEmail );


        verificationCodeTextInputLayout = findViewById(R.id.codigoConfirmacaoTextInputLayout);
        verificationCodeEditText = findViewById(R.id.etCodigoConfirmacao);

        defineWithBioButton = findViewById(R.id.btnApproveFingerprint);
        confirmButton = findViewById(R.id.btnApprove);
        cancelButton = findViewById(R.id.btnDisapprove);

        // The fingerprint button starts the e-mail step. The confirm button is visible only in
        // INFORM_CODE and submits the code.
        defineWithBioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSendEmail();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSendVerificationCode();
            }
        });

        // Loaded from storage using the id in the launching intent's certificadoId extra. Most
        // later steps return early if it is null.
        certificate = Certificate.findById(Certificate.class, getIntent().getExtras().getLong("certificadoId"));
        // Must run after the certificate is loaded, because it returns without creating a handler
        // when certificate is null.
        configureFingerPrintHandler();
        showCertificateEmailSuggest = true;
        // Rendered once here, not on every resume, so the e-mail that onActivityResult fills in
        // from the suggestion stays. In INFORM_EMAIL this clears both email fields.
        updateUI();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Builds and registers the three receivers, pairing with the unregister calls in onPause.
        setUpBroadcastReceiver();

        if(showCertificateEmailSuggest) {
            showCertificateEmailSuggest = false;
            showSuggestX509Email();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Broadcasts that arrive while the screen is paused are not handled here.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(sendEmailBradcastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(sendVerificationCodeBroadcastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(sendRecoveryEmailBroadcastReceiver);
        hideKeyboard();
    }


    /**
     * Redraws the widgets for defineEmailStatus. It also re-binds the cancel button: in
     * INFORM_CODE cancel steps back to INFORM_EMAIL, and in the other steps it returns RESULT_OK
     * and finishes.
     */
    private void updateUI() {
        switch (defineEmailStatus) {
            case INFORM_EMAIL:
                String definirEmaiDescription = getString(R.string.define_email_by_bio_description);
                screenDescriptionTextView.setText(definirEmaiDescription);
                // Because the fields are cleared here, going back from INFORM_CODE with cancel
                // makes the user type the address again.
                emailEditText.getText().clear();
                emailEditText.setEnabled(true);

                confirmEmailTextInputLayout.setVisibility(View.VISIBLE);
                confirmEmailEditText.setVisibility(View.VISIBLE);
                confirmEmailEditText.getText().clear();

                verificationCodeTextInputLayout.setVisibility(View.GONE);
                verificationCodeEditText.setVisibility(View.GONE);

                // Shown only where configureFingerPrintHandler shows it.
                defineWithBioButton.setVisibility(fingerprintHandler != null && fingerprintHandler.isBioAuthAvailable()
                        && Boolean.TRUE.equals(certificate.fingerprint) ? View.VISIBLE : View.GONE);
                confirmButton.setVisibility(View.GONE);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        backToPreviousActivity();
                    }
                });
                emailEditText.requestFocus();
                break;
            case INFORM_CODE:
                // The description is formatted with the e-mail that validateConfirmationEmailMatch
                // stored.
                String verificarCodigoDescription = getString(R.string.send_code_by_bio_description, email);
                screenDescriptionTextView.setText(verificarCodigoDescription);
                emailEditText.setText(email);
                emailEditText.setEnabled(false);
                confirmEmailTextInputLayout.setVisibility(View.GONE);
                confirmEmailEditText.setVisibility(View.GONE);

                verificationCodeTextInputLayout.setVisibility(View.VISIBLE);
                verificationCodeEditText.setVisibility(View.VISIBLE);
                // Starts each visit to INFORM_CODE with an empty, editable code field.
                verificationCodeEditText.getText().clear();
                verificationCodeEditText.setEnabled(true);

                defineWithBioButton.setVisibility(View.GONE);
                confirmButton.setVisibility(View.VISIBLE);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        backToInformEmailStatus();
                    }
                });
                verificationCodeEditText.requestFocus();
                break;
            // Uses the INFORM_CODE layout, but read-only and without the confirm button.
            // sendVerificationCode sets this state without calling updateUI, so it is drawn only
            // when the recovery-email receiver reports a failure.
            case SUCCCESS_DONE:
                String successDoneDescription = getString(R.string.send_code_by_bio_description, email);
                screenDescriptionTextView.setText(successDoneDescription);
                emailEditText.setText(email);
                emailEditText.setEnabled(false);
                confirmEmailTextInputLayout.setVisibility(View.GONE);
                confirmEmailEditText.setVisibility(View.GONE);

                verificationCodeTextInputLayout.setVisibility(View.VISIBLE);
                verificationCodeEditText.setVisibility(View.VISIBLE);
                verificationCodeEditText.setEnabled(false);

                defineWithBioButton.setVisibility(View.GONE);
                confirmButton.setVisibility(View.GONE);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        backToPreviousActivity();
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Request code that onActivityResult checks to recognise the suggestion screen's reply.
     */
    private static final int SHOW_SUGGEST_X509_EMAIL = 52709;
    private void showSuggestX509Email() {
        // The suggestion opens only when the certificate has a non-empty emailX509. Otherwise the
        // form stays blank.
        if(certificate != null && certificate.emailX509 != null && !certificate.emailX509.isEmpty()) {
            Intent intent = new Intent(this, SuggestX509EmailActivity.class);
            intent.putExtra("emailX509", certificate.emailX509);
            startActivityForResult(intent, SHOW_SUGGEST_X509_EMAIL);
        }
    }

    private void backToPreviousActivity() {
        // Returns RESULT_OK for cancel too, so the caller gets the same result code whether or not
        // the e-mail changed.
        setResult(RESULT_OK, new Intent());
        finish();
    }


    private void backToInformEmailStatus() {
        defineEmailStatus = DefineEmailStatus.INFORM_EMAIL;
        updateUI();

    }

    /**
     * The order of checks matters. The two format checks run first, so the match check only
     * compares valid addresses. The match check then stores email, which defineCertificateEmail
     * reads after the fingerprint succeeds.
     */
    private void onSendEmail() {
        if (!validateEmail())
            return;

        if (!validateConfirmationEmail())
            return;

        if (!validateConfirmationEmailMatch())
            return;

        hideKeyboard();
        // fingerprintHandler is non-null here, because the button that leads to this call is shown
        // only when the handler exists.
        fingerprintHandler.showFingerprintDialog();

    }

    private void onSendVerificationCode() {
        if (!validateVerificationCode())
            return;

        hideKeyboard();
        // This action string equals the filter of sendVerificationCodeBroadcastReceiver, whose OK
        // case calls sendVerificationCode.
        performSecureWSTask("DEFINE_EMAIL_BY_BIO_INFORM_CODE");
    }

    private void onSendRecoveryEmail() {
        // Matches the filter of sendRecoveryEmailBroadcastReceiver, whose OK case runs
        // sendRecoveryEmail.
        performSecureWSTask("DEFINE_EMAIL_BY_BIO_SUCCESS_DONE");
    }

    /**
     * Trims the text before checking, so surrounding spaces are accepted. On failure it shows the
     * error and focuses the field; on success it clears the error state.
     */
    public boolean validateEmail() {
        String emailString = emailEditText.getText().toString().trim();
        if (emailString.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(emailString).matches()) {
            emailTextInputLayout.setError(getString(R.string.message_invalid_email));
            emailEditText.requestFocus();
            return false;
        } else {
            emailTextInputLayout.setErrorEnabled(false);
        }
        return true;
    }

    public boolean validateConfirmationEmail() {
        String emailString = confirmEmailEditText.getText().toString().trim();
        if (emailString.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(emailString).matches()) {
            confirmEmailTextInputLayout.setError(getString(R.string.message_invalid_email));
            confirmEmailEditText.requestFocus();
            return false;
        } else {
            confirmEmailTextInputLayout.setErrorEnabled(false);
        }
        return true;
    }

    public boolean validateConfirmationEmailMatch() {
        String emailString = emailEditText.getText().toString().trim();
        String confirmEmailString = confirmEmailEditText.getText().toString().trim();

        if (!emailString.isEmpty() && !confirmEmailString.isEmpty() && !emailString.equals(confirmEmailString)) {
            confirmEmailTextInputLayout.setError(getString(R.string.message_confirmation_email_does_not_match));
            return false;
        } else {
            confirmEmailTextInputLayout.setErrorEnabled(false);
            email = emailString;
            return true;
        }
    }

    /**
     * Accepts only a trimmed length of exactly four characters. For example, " 1234 " passes and
     * stores "1234", while "123" or "12345" shows the length error. The characters are not checked
     * to be digits.
     */
    public boolean validateVerificationCode() {
        if (verificationCodeEditText.getText().toString().trim().length() != 4) {
            verificationCodeTextInputLayout.setError(getString(R.string.message_error_verification_code_length));
            verificationCodeEditText.requestFocus();
            return false;
        } else {
            verificationCodeTextInputLayout.setErrorEnabled(false);
            verificationCode = verificationCodeEditText.getText().toString().trim();
        }
        return true;
    }


    /**
     * The token starts as cancelButton's and is then replaced by the token of the field shown in
     * the current step.
     */
    private void hideKeyboard() {
        IBinder windowToken = cancelButton.getWindowToken();
        switch (defineEmailStatus) {
            case INFORM_EMAIL:
                windowToken = confirmEmailEditText.getWindowToken();
                break;
            case INFORM_CODE:
                windowToken = verificationCodeEditText.getWindowToken();
                break;
            case SUCCCESS_DONE:
                windowToken = verificationCodeEditText.getWindowToken();
                break;
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow( windowToken, 0);
    }


    /**
     * Below Android M no handler is created, so fingerprintHandler stays null and the updateUI
     * call in onCreate hides the fingerprint button.
     */
    private void configureFingerPrintHandler() {
        if(certificate == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fingerprintHandler = new FingerprintHandler(this, this);
            // Re-reads the certificate from storage to check its fingerprint flag. The button is
            // shown only when biometrics are available and the flag is true.
            Certificate storedCertificate = Certificate.findById(Certificate.class, certificate.getId());
            if (fingerprintHandler.isBioAuthAvailable() && storedCertificate.fingerprint != null && storedCertificate.fingerprint) {
                defineWithBioButton.setVisibility(View.VISIBLE);
                fingerprintHandler.setOnAskInformPinRunnable(null);
            } else {
                defineWithBioButton.setVisibility(View.GONE);
                fingerprintHandler.setOnAskInformPinRunnable(null);
            }
        }
    }

    @Override
    protected void setUpBroadcastReceiver() {
        sendEmailBradcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each receiver reads a Results value from the RESULT extra. UPDATE_VERSION shows
                // the update prompt, OK advances the flow, and any other value shows an error
                // titled for that step.
                Results result = (Results) intent.getSerializableExtra("RESULT");
                switch (result) {
                    case UPDATE_VERSION: showUpdate(); break;
                    case OK: defineCertificateEmail(); break;
                    default:
                        String errorTitle = getString(R.string.error_email_update);
                        showError(errorTitle);
                        break;
                }
            }
        };

        sendVerificationCodeBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Results result = (Results) intent.getSerializableExtra("RESULT");
                switch (result) {
                    case UPDATE_VERSION: showUpdate(); break;
                    case OK: sendVerificationCode(); break;
                    default:
                        String errorTitle = getString(R.string.error_verification_code);
                        showError(errorTitle);
                }
            }
        };

        sendRecoveryEmailBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Results result = (Results) intent.getSerializableExtra("RESULT");
                switch (result) {
                    case UPDATE_VERSION: showUpdate(); break;
                    case OK: sendRecoveryEmail(); break;
                    default:
                        String errorTitle = getString(R.string.error_recovery_email);
                        showError(errorTitle);
                        // After a failure the screen is redrawn in the state that
                        // sendVerificationCode left, which is SUCCCESS_DONE when this step was
                        // reached through it.
                        updateUI();
                }
            }
        };

        // The action strings pair each receiver with a performSecureWSTask argument: INFORM_EMAIL
        // after fingerprint success, INFORM_CODE from the confirm button, and SUCCESS_DONE after
        // the code is accepted.
        LocalBroadcastManager.getInstance(this).registerReceiver(sendEmailBradcastReceiver, new IntentFilter("DEFINE_EMAIL_BY_BIO_INFORM_EMAIL"));
        LocalBroadcastManager.getInstance(this).registerReceiver(sendVerificationCodeBroadcastReceiver, new IntentFilter("DEFINE_EMAIL_BY_BIO_INFORM_CODE"));
        LocalBroadcastManager.getInstance(this).registerReceiver(sendRecoveryEmailBroadcastReceiver, new IntentFilter("DEFINE_EMAIL_BY_BIO_SUCCESS_DONE"));
    }


    @Override
    public void onFingerprintAuthenticationSuccess() {
        // Runs only after the dialog opened by onSendEmail succeeds. The OK result for this action
        // leads to defineCertificateEmail.
        performSecureWSTask("DEFINE_EMAIL_BY_BIO_INFORM_EMAIL");
    }


    public void defineCertificateEmail() {

        if(email == null) return;
        if(this.certificate == null) return;

        // Proceeds only while the fingerprint button is visible, which holds in INFORM_EMAIL when
        // biometrics are enabled for the certificate. In the later steps the button is GONE, so a
        // late OK does nothing.
        if (defineWithBioButton.getVisibility() == View.VISIBLE) {
            ObfuscateKeyInstallation obfuscateKeyInstallation = new ObfuscateKeyInstallation(this);
            Certificate storedCertificate = Certificate.findById(Certificate.class, certificate.getId());
            // The stored token for the certificate's installation is decrypted and sent as the
            // access token, together with the new address.
            final String tokenCertificate = Preferences.instance(this).getTokenCertificate(storedCertificate.installation);
            final String accessToken = obfuscateKeyInstallation.decryptTokenCertificate(storedCertificate.installation, tokenCertificate);
            EditEmailDTO.EditEmailAccessTokenDTO editEmailAccessTokenDTO = new EditEmailDTO.EditEmailAccessTokenDTO();
            editEmailAccessTokenDTO.email = email;
            editEmailAccessTokenDTO.accessToken = accessToken;
            new EditEmailTask(this) {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    showAguarde(getString(R.string.message_updating_email));
                }

                @Override
                protected void onPostExecute(TaskResult<EditEmailDTO.EditEmailResponseDTO> result) {
                    super.onPostExecute(result);
                    // Success stores the request id that sendVerificationCode requires and moves
                    // to INFORM_CODE. A 401 shows the invalid-PIN message, a 412 passes the result
                    // to showError, and any other failure shows a generic error; in every failure
                    // case the step stays INFORM_EMAIL.
                    if (result.isSuccessful()) {
                        showPrincipal();
                        editEmailRequestId = result.getResult().id;
                        defineEmailStatus = DefineEmailStatus.INFORM_CODE;
                        updateUI();
                    } else if(result.getStatusCode() == 401) {
                        showError(getString(R.string.INVALID_PIN));
                    } else if(result.getStatusCode() == 412) {
                        showError(result);
                    } else {
                        showError();
                    }
                }
            }.execute(certificate.getId(), editEmailAccessTokenDTO);
        }
    }

    public void sendVerificationCode() {
        if(certificate == null) return;
        if(email == null) return;
        if(editEmailRequestId == null) return;
        final EmailVerificationCodeDTO emailVerificationCodeDTO = new EmailVerificationCodeDTO();
        final GenerateKeyOAuth hmac = new GenerateKeyOAuth();
        ObfuscateKeyInstallation obfuscateKeyInstallation = new ObfuscateKeyInstallation(this);
        Certificate storedCertificate = Certificate.findById(Certificate.class, certificate.getId());
        String keyInstallation = obfuscateKeyInstallation.unmaskKeyInstallation(storedCertificate);
        emailVerificationCodeDTO.idSolicitacao = editEmailRequestId;
        emailVerificationCodeDTO.email = email;
        emailVerificationCodeDTO.codigoVerificacao = verificationCode;
        // The code is hashed with the installation key unmasked from the stored certificate, so
        // the request carries both the plain code and its HMAC.
        emailVerificationCodeDTO.hmacCodigoVerificacao = hmac.generateHash(emailVerificationCodeDTO.codigoVerificacao, keyInstallation);
        new SendEmailVerificationCodeTask(this) {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showAguarde(getString(R.string.message_sending_verification_code));
            }

            @Override
            protected void onPostExecute(TaskResult<Void> result) {
                super.onPostExecute(result);
                // On success the address is saved as the certificate's recovery e-mail before the
                // recovery step starts. The state becomes SUCCCESS_DONE without a redraw.
                if (result.isSuccessful()) {
                    showCerto(getString(R.string.email_verification_success));
                    certificate.emailRecuperacao = emailVerificationCodeDTO.email;
                    certificate.save();
                    defineEmailStatus = DefineEmailStatus.SUCCCESS_DONE;
                    onSendRecoveryEmail();
                } else if(result.getStatusCode() == 401) {
                    showError(getString(R.string.INVALID_VERIFICATION));
                } else if(result.getStatusCode() == 412) {
                    showError(result);
                } else {
                    showError();
                }
            }
        }.execute(certificate.getId(), emailVerificationCodeDTO);
    }

    private void sendRecoveryEmail() {
        new SendRecoveryEmailTask(this) {
            @Override
            protected void onPostExecute(TaskResult<Void> result) {
                super.onPostExecute(result);
                if (result.isSuccessful())
                    showSendRecoveryEmailSuccess();
                else
                    showSendRecoveryEmailError();
                // Finishes with RESULT_OK whether or not the recovery e-mail was sent; the toast
                // tells the user which happened.
                backToPreviousActivity();
            }
        }.execute(certificate.getId());
    }

    private void showSendRecoveryEmailError() {
        Toast.makeText(this, getString(R.string.error_recovery_email), Toast.LENGTH_LONG).show();
    }

    private void showSendRecoveryEmailSuccess() {
        Toast.makeText(this, getString(R.string.redefine_pin_email_sent), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a RESULT_OK reply to the suggestion request fills the form. Both fields get the
        // same value, so validateConfirmationEmailMatch passes for it.
        if(resultCode == RESULT_OK) {
            if(requestCode == SHOW_SUGGEST_X509_EMAIL) {
                String emailX509 = data.getStringExtra("emailX509");
                if(emailX509 != null) {
                    emailEditText.setText(emailX509);
                    confirmEmailEditText.setText(emailX509);
                }
            }
        }
    }

}
