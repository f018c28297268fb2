/*
 * Asks the user to authorize revoking a signature session, showing the session and certificate
 * details and taking either a typed PIN or a fingerprint. onCreate reads the "certificate" and
 * "session" serializable extras and wires the buttons and the PIN watcher. setupUI then fills both
 * cards and decides whether the fingerprint path replaces the PIN form. Each confirmation path
 * ends with RESULT_OK and an intent carrying "secret" and an "isAccessToken" flag: false with the
 * typed PIN, true with the decrypted token stored for the certificate's installation. Cancel
 * finishes without setting a result, so the caller receives Android's default canceled result.
 */
package br.gov.tordetra.smartcert.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.models.Certificate;
import br.gov.tordetra.smartcert.models.Ni;
import br.gov.tordetra.smartcert.models.SessoesAssinaturaDTO;
import br.gov.tordetra.smartcert.preferences.Preferences;
import br.gov.tordetra.smartcert.security.ObfuscateKeyInstallation;
import br.gov.tordetra.smartcert.ui.dialogs.SendRecoveryEmailDialog;
import br.gov.tordetra.smartcert.ui.utils.DelayedTextWatcher;
import br.gov.tordetra.smartcert.ui.utils.FingerprintHandler;
import br.gov.tordetra.smartcert.utils.Dates;

import com.google.android.material.textfield.TextInputLayout;

import java.util.List;

/**
 * Implements FingerprintHandler.Callback so that a successful biometric check arrives in
 * onFingerprintAuthenticationSuccess and closes the screen with the stored token.
 */
public class RevokeSessionActivity extends AppCompatActivity implements FingerprintHandler.Callback{
    private TextInputLayout pinTextInputLayout;
    private EditText textPin;
    private TextView aplicationNameTextView;
    private TextView deviceNameTextView;
    private TextView authorizationDateTextView;
    private TextView expirationDateTextView;
    private View certificateCardView;
    private Button btnCancel;
    private Button btnConfirm;
    private Button btnConfirmFingerprint;
    private TextView forgotPinTextView;
    private LinearLayout forgotPinLinearLayout;
    /**
     * Session and certificate both come from the launching intent's extras and are read by
     * setupUI, so they must be assigned before it runs.
     */
    private SessoesAssinaturaDTO session;
    private Certificate certificate;
    /**
     * Created only on API 23 and above in configureFingerPrintHandler, so below that level it
     * stays null.
     */
    private FingerprintHandler fingerprintHandler;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_revoke_session);

        Bundle extras = getIntent().getExtras();

        this.aplicationNameTextView = findViewById(R.id.txtApplicationName);
        this.deviceNameTextView = findViewById(R.id.txtDeviceName);
        this.authorizationDateTextView = findViewById(R.id.txtAuthorizationDate);
        this.expirationDateTextView = findViewById(R.id.txtExpirationDate);
        this.certificateCardView = findViewById(R.id.card_view);

        this.pinTextInputLayout = findViewById(R.id.pinTextInputLayout);
        this.textPin = findViewById(R.id.etPIN);
        this.forgotPinLinearLayout = findViewById(R.id.forgotPinLinearLayout);
        this.forgotPinTextView = findViewById(R.id.forgotPinTextView);
        this.btnCancel = findViewById(R.id.btnCancel);
        this.btnConfirmFingerprint = findViewById(R.id.btnConfirmFingerprint);
        this.btnConfirm = findViewById(R.id.btnConfirm);
        // Both casts assume the caller put a Certificate under "certificate" and a
        // SessoesAssinaturaDTO under "session".
        this.certificate = (Certificate) extras.getSerializable("certificate") ;
        this.session  = (SessoesAssinaturaDTO) extras.getSerializable("session");

        this.btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConfirmWithPin();
            }
        });

        this.btnConfirmFingerprint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the biometric prompt; the result comes back either through the Callback
                // or through the PIN-fallback runnable set in configureFingerPrintHandler.
                fingerprintHandler.showFingerprintDialog();
            }
        });

        this.btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancel();
            }
        });

        this.forgotPinTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showForgotPinDialog();
            }
        });

        // Re-runs validatePin through DelayedTextWatcher as the PIN text changes, so the empty and
        // length errors update without pressing Confirm.
        this.textPin.addTextChangedListener(new DelayedTextWatcher(this, new Runnable() {
            @Override
            public void run() {
                validatePin();
            }
        }));

        // Runs last because it reads the certificate and session fields and the views looked up
        // above.
        setupUI();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Hides any keyboard left open on leaving, including the one opened by the PIN fallback
        // and one the user opened by tapping the field.
        final InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(textPin.getWindowToken(), 0);
    }

    private void setupUI() {
        setupSessionCard(this.session);
        setupCertificateCard(this.certificate);
        configureFingerPrintHandler();

        // The forgot-PIN link is made visible only when the certificate has an email, since the
        // recovery dialog sends to that address; otherwise it keeps its layout visibility.
        if (this.certificate.hasEmail()) {
            this.forgotPinTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Session values are shown exactly as the DTO getters return them, with no date formatting,
     * unlike the certificate expiration below.
     */
    private void setupSessionCard(SessoesAssinaturaDTO session) {
        this.aplicationNameTextView.setText(session.getNomeAplicacao());
        this.deviceNameTextView.setText(session.getNomeDispositivo());
        this.authorizationDateTextView.setText(session.getDataAutorizacao());
        this.expirationDateTextView.setText(session.getDataExpiracao());
    }

    private void setupCertificateCard(Certificate certificate) {
        final TextView name = findViewById(R.id.txtName);
        final TextView expiration = findViewById(R.id.txtExpiration);
        final TextView warning = findViewById(R.id.txtWarning);
        final ImageView fingerprint = findViewById(R.id.ic_fingerprint);
        final ImageView icCertificateWarning = findViewById(R.id.ic_certificate_warning);
        final ImageView icCertificateExpired = findViewById(R.id.ic_certificate_expired);
        final ImageView icCertificateEmail = findViewById(R.id.ic_certificate_email);
        final ImageView icCertificateCheckPin = findViewById(R.id.ic_check_pin);
        final ImageView icEmailNoDefined = findViewById(R.id.ic_email_no_defined);

        name.setText(certificate.name);

        // Any blocking state (expired, PIN check pending, no email) forces the grey card;
        // otherwise the colour follows the NI length, with a CPF-length NI getting
        // bg_certificado_azul, a CNPJ-length NI bg_certificado_roxo, and any other length grey.
        if (certificate.isExpired() || certificate.isPinCheckRequired() || !certificate.isEmailDefined()) {
            this.certificateCardView.setBackgroundResource(R.drawable.bg_certificado_cinza);
        } else {
            if (certificate.ni.length() == Ni.NI_TYPE_CPF_LEN) {
                this.certificateCardView.setBackgroundResource(R.drawable.bg_certificado_azul);
            } else if (certificate.ni.length() == Ni.NI_TYPE_CNPJ_LEN) {
                this.certificateCardView.setBackgroundResource(R.drawable.bg_certificado_roxo);
            } else {
                this.certificateCardView.setBackgroundResource(R.drawable.bg_certificado_cinza);
            }
        }

        // Each later check that applies overwrites the warning text, so the last one wins: a
        // certificate that is both expired and needs a PIN check shows check_pin_necessary. If
        // none apply, the warning stays invisible.
        warning.setVisibility(View.INVISIBLE);
        if (certificate.isEmailDefined()) {
            icEmailNoDefined.setVisibility(View.GONE);
        } else {
            icEmailNoDefined.setVisibility(View.VISIBLE);
            warning.setText(R.string.email_no_defined);
            warning.setVisibility(View.VISIBLE);
        }

        if (certificate.periodOfExpired()) {
            icCertificateWarning.setVisibility(View.VISIBLE);
            warning.setText(R.string.expiring_soon);
            warning.setVisibility(View.VISIBLE);
        } else {
            icCertificateWarning.setVisibility(View.GONE);
        }

        if (certificate.isExpired()) {
            icCertificateExpired.setVisibility(View.VISIBLE);
            warning.setText(R.string.certificate_expired);
            warning.setVisibility(View.VISIBLE);
        } else {
            icCertificateExpired.setVisibility(View.GONE);
        }

        if (certificate.isPinCheckRequired()){
            icCertificateCheckPin.setVisibility(View.VISIBLE);
            warning.setText(R.string.check_pin_necessary);
            warning.setVisibility(View.VISIBLE);
        } else {
            icCertificateCheckPin.setVisibility(View.GONE);
        }

        if (certificate.hasEmail()) {
            icCertificateEmail.setVisibility(View.VISIBLE);
        } else {
            icCertificateEmail.setVisibility(View.GONE);
        }

        // fingerprint is a boxed Boolean; the null check keeps unboxing from throwing and treats
        // null as false.
        if (certificate.fingerprint != null && certificate.fingerprint) {
            fingerprint.setVisibility(View.VISIBLE);
        } else {
            fingerprint.setVisibility(View.GONE);
        }

        // Only the prefix changes between expired and valid; the date is formatted the same way in
        // both cases.
        if (certificate.isExpired()) {
            expiration.setText(getResources().getString(R.string.text_expired) + " " + Dates.formatUsingDefaultOnlyDatePattern(certificate.expiration));
        } else {
            expiration.setText(getResources().getString(R.string.text_validity) + " " + Dates.formatUsingDefaultOnlyDatePattern(certificate.expiration));
        }

    }

    /**
     * Fingerprint mode needs API 23+, biometric auth available on the device and the certificate's
     * fingerprint flag true; in that mode the PIN input, forgot-PIN row and Confirm button are
     * hidden and only the fingerprint button shows.
     */
    private void configureFingerPrintHandler() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.fingerprintHandler = new FingerprintHandler(this, this);
            if (this.fingerprintHandler.isBioAuthAvailable() && this.certificate.fingerprint != null && this.certificate.fingerprint) {
                forgotPinLinearLayout.setVisibility(View.GONE);
                pinTextInputLayout.setVisibility(View.GONE);
                btnConfirm.setVisibility(View.GONE);
                btnConfirmFingerprint.setVisibility(View.VISIBLE);

                // The fallback runnable undoes the fingerprint-mode visibility so the user can
                // finish with a PIN instead.
                this.fingerprintHandler.setOnAskInformPinRunnable(new Runnable() {
                    @Override
                    public void run() {
                        forgotPinLinearLayout.setVisibility(View.VISIBLE);
                        pinTextInputLayout.setVisibility(View.VISIBLE);
                        btnConfirm.setVisibility(View.VISIBLE);
                        btnConfirmFingerprint.setVisibility(View.GONE);
                        textPin.requestFocus();

                        // Posting defers showSoftInput to the view's message queue, so it runs
                        // after the visibility and focus changes above have been applied.
                        textPin.post(new Runnable() {
                            public void run() {
                                final InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                                imm.showSoftInput(textPin, InputMethodManager.SHOW_IMPLICIT);
                            }
                        });
                    }
                });
            }
        }
    }

    private void onCancel() {
        // No setResult here, so the caller receives RESULT_CANCELED.
        finish();
    }

    private void onConfirmWithPin() {
        // Runs the same checks as the text watcher, so errors and focus are also set on this path.
        if (!validatePin())
            return;

        Intent returnIntent = new Intent();
        // The raw field text is returned untrimmed; trimming in validatePin is used only for the
        // empty test.
        returnIntent.putExtra("secret", this.textPin.getText().toString());
        returnIntent.putExtra("isAccessToken", false);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    private void showForgotPinDialog() {
        // The certificate is read again from the database by its installation, and the first match
        // is given to the recovery dialog instead of the copy from the extras.
        List<Certificate> certificateList = Certificate.findWithQuery(Certificate.class,
                "SELECT * FROM certificate WHERE installation = ?", this.certificate.installation);
        new SendRecoveryEmailDialog(this, certificateList.get(0));
    }

    /**
     * The checks apply only while the PIN field is visible; in fingerprint mode it is hidden, so
     * this clears any error and returns true. A PIN of only spaces hits the empty error, while
     * spaces around digits still count toward PIN_MIN_LENGTH.
     */
    private boolean validatePin() {
        if (this.pinTextInputLayout.getVisibility() == View.VISIBLE &&
                this.textPin.getText().toString().trim().isEmpty()) {
            this.pinTextInputLayout.setError(getString(R.string.message_error_pin_empty));
            this.textPin.requestFocus();
            return false;
        } else if (this.pinTextInputLayout.getVisibility() == View.VISIBLE &&
                this.textPin.getText().length() < Certificate.Emission.PIN_MIN_LENGTH) {
            this.pinTextInputLayout.setError(getString(R.string.message_error_pin_length));
            this.textPin.requestFocus();
            return false;
        } else {
            this.pinTextInputLayout.setErrorEnabled(false);
            return true;
        }
    }

    @Override
    public void onFingerprintAuthenticationSuccess() {
        // Reads the encrypted token saved for this installation and decrypts it with
        // decryptTokenCertificate for the same installation; this token, not a PIN, becomes the
        // secret, which is why isAccessToken is true.
        final String encryptedTokenCertificate = Preferences.instance(this).getTokenCertificate(this.certificate.installation);
        final ObfuscateKeyInstallation obfuscator = new ObfuscateKeyInstallation(this);
        final String decryptedTokenCertificate = obfuscator.decryptTokenCertificate(this.certificate.installation, encryptedTokenCertificate);

        final Intent returnIntent = new Intent();
        returnIntent.putExtra("secret", decryptedTokenCertificate);
        returnIntent.putExtra("isAccessToken", true);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }
}
