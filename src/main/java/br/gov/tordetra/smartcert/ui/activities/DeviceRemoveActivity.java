/*
 * Shows a confirmation screen for removing a device linked to a certificate, and hands the secret
 * needed for the removal back to the caller as an activity result. onCreate reads the certificate
 * and device from the launching intent, fills the certificate card and wires the buttons. On API
 * 23 and up, when biometrics are available and the certificate is flagged for fingerprint, the PIN
 * entry is swapped for a fingerprint button. Both confirm paths end with RESULT_OK, a "secret"
 * extra and an "isAccessToken" flag: false for a typed PIN, true for the decrypted stored token.
 * Cancel finishes without setting a result, so the caller gets the default canceled result.
 */
package br.gov.tordetra.smartcert.ui.activities;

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

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.models.Certificate;
import br.gov.tordetra.smartcert.models.Install;
import br.gov.tordetra.smartcert.models.Ni;
import br.gov.tordetra.smartcert.preferences.Preferences;
import br.gov.tordetra.smartcert.security.ObfuscateKeyInstallation;
import br.gov.tordetra.smartcert.ui.dialogs.SendRecoveryEmailDialog;
import br.gov.tordetra.smartcert.ui.utils.DelayedTextWatcher;
import br.gov.tordetra.smartcert.ui.utils.FingerprintHandler;
import br.gov.tordetra.smartcert.utils.Dates;

import com.google.android.material.textfield.TextInputLayout;

import java.util.List;

public class DeviceRemoveActivity extends BaseActivity implements FingerprintHandler.Callback {
    private static final int ERROR_PIN_LENGTH = 1;
    private static final int ERROR_EMPTY_FIELDS = 2;

    private View certificateCard;
    private FingerprintHandler fingerprintHandler;
    private TextView forgotPinTextView;
    private LinearLayout forgotPinLinearLayout;
    private TextInputLayout pinTextInputLayout;
    private TextView certificateName;
    private TextView txtWarning;
    private TextView certificateExpiration;
    private ImageView certificateFingerprintBadge;
    private ImageView certificateAlertBadge;
    private ImageView certificateExpiredBadge;
    private ImageView certificateEmailBadge;
    private ImageView checkPinImage;
    private ImageView emailNoDefined;
    private TextView body;
    private Button btnConfirm;
    private Button btnConfirmFingerprint;
    private Button btnCancel;
    private EditText textPin;
    private Install device;
    private int position;
    private Certificate certificate;
    private int error = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_remove);

        // Extras are dereferenced without checks, so the launcher must supply "certificado" and
        // "device" (with device.device set); a missing one fails here or at the next use.
        Bundle extras = getIntent().getExtras();
        certificateCard = findViewById(R.id.card_view);
        certificateName = findViewById(R.id.txtName);
        txtWarning = findViewById(R.id.txtWarning);
        certificateExpiration = findViewById(R.id.txtExpiration);
        certificateFingerprintBadge = findViewById(R.id.ic_fingerprint);
        certificateAlertBadge = findViewById(R.id.ic_certificate_warning);
        certificateExpiredBadge = findViewById(R.id.ic_certificate_expired);
        certificateEmailBadge = findViewById(R.id.ic_certificate_email);
        checkPinImage = findViewById(R.id.ic_check_pin);
        emailNoDefined = findViewById(R.id.ic_email_no_defined);
        body = findViewById(R.id.txtBody);
        btnConfirm = findViewById(R.id.btnConfirm);
        btnConfirmFingerprint = findViewById(R.id.btnConfirmFingerprint);
        btnCancel = findViewById(R.id.btnCancel);
        textPin = findViewById(R.id.etPIN);
        pinTextInputLayout = findViewById(R.id.pinTextInputLayout);
        forgotPinLinearLayout = findViewById(R.id.forgotPinLinearLayout);
        forgotPinTextView = findViewById(R.id.forgotPinTextView);

        certificate = (Certificate) extras.getSerializable("certificado");
        device = (Install) extras.getSerializable("device");
        position = extras.getInt("position");

        // text_remove_device is a format string whose placeholder receives the device name.
        String bodyText = String.format(getString(R.string.text_remove_device), device.device.name);
        body.setText(bodyText);
        setupCertificateCard(certificate);

        btnConfirmFingerprint.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // The handler is created only in configureFingerPrintHandler's API 23+ branch, and
                // this button is made visible only inside that same branch.
                fingerprintHandler.showFingerprintDialog();
            }
        });

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                confirmRemoveWithPIN();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                finish();
            }
        });

        forgotPinTextView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                showForgotPinDialog();
            }
        });

        // Set before configureFingerPrintHandler, which may still hide the whole forgot-PIN row
        // when fingerprint mode is chosen.
        if(certificate.hasEmail()) {
            forgotPinTextView.setVisibility(View.VISIBLE);
        }

        // Must run after the certificate is read, because it checks certificate.fingerprint.
        configureFingerPrintHandler();

        // Validation also runs from text changes through DelayedTextWatcher, so errors show while
        // typing as well as on confirm.
        textPin.addTextChangedListener(new DelayedTextWatcher(this, new Runnable() {
            @Override public void run() {
                validatePin();
            }
        }));
    }

    /**
     * The PIN is returned as typed, untrimmed, under "secret", with isAccessToken false so the
     * caller treats it as a PIN.
     */
    private void confirmRemoveWithPIN(){
        if (!validatePin()) {
            return;
        }

        Intent returnIntent = new Intent();
        returnIntent.putExtra("secret", textPin.getText().toString());
        returnIntent.putExtra("isAccessToken", false);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    public void showForgotPinDialog() {
        // Reloads the certificates sharing this installation and passes the first one to the
        // dialog; an empty result makes get(0) throw.
        List<Certificate> certificates = Certificate.findWithQuery(
                Certificate.class,
                "SELECT * FROM certificate WHERE installation = ?",
                certificate.installation
        );

        new SendRecoveryEmailDialog(this, certificates.get(0));
    }

    private void configureFingerPrintHandler(){

        // Below API 23 the handler stays null and the PIN path is the only way to confirm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            fingerprintHandler = new FingerprintHandler(this, this);

            // fingerprint is a boxed Boolean that may be null; the null check prevents an unboxing
            // exception.
            if (fingerprintHandler.isBioAuthAvailable() && certificate.fingerprint != null && certificate.fingerprint) {
                forgotPinLinearLayout.setVisibility(View.GONE);
                pinTextInputLayout.setVisibility(View.GONE);
                btnConfirm.setVisibility(View.GONE);
                btnConfirmFingerprint.setVisibility(View.VISIBLE);

                // Run by the handler when it falls back to asking for the PIN; it reverses the
                // four visibility changes above and opens the keyboard on the PIN field.
                fingerprintHandler.setOnAskInformPinRunnable(new Runnable() {
                    @Override
                    public void run() {
                        forgotPinLinearLayout.setVisibility(View.VISIBLE);
                        pinTextInputLayout.setVisibility(View.VISIBLE);
                        btnConfirm.setVisibility(View.VISIBLE);
                        btnConfirmFingerprint.setVisibility(View.GONE);
                        textPin.requestFocus();
                        // Posted so the keyboard request runs after the focus request has been
                        // handled by the view.
                        textPin.post(new Runnable() {
                            @Override public void run() {
                                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                imm.showSoftInput(textPin, InputMethodManager.SHOW_IMPLICIT);
                            }
                        });
                    }
                });
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the keyboard whenever the screen pauses so it does not linger over whatever comes
        // next.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(textPin.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * The checks apply only while the PIN field is visible, so in fingerprint mode this always
     * returns true. The empty check trims but the length check does not: "   " fails as empty,
     * while trailing spaces still count toward PIN_MIN_LENGTH.
     */
    private boolean validatePin() {

        if(pinTextInputLayout.getVisibility() == View.VISIBLE && textPin.getText().toString().trim().isEmpty()) {
            pinTextInputLayout.setError(getString(R.string.message_error_pin_empty));
            textPin.requestFocus();
            return false;
        }else if(pinTextInputLayout.getVisibility() == View.VISIBLE && textPin.getText().length() < Certificate.Emission.PIN_MIN_LENGTH) {
            pinTextInputLayout.setError(getString(R.string.message_error_pin_length));
            textPin.requestFocus();
            return false;
        }else {
            // Disabling the error clears any message left by an earlier failed check.
            pinTextInputLayout.setErrorEnabled(false);
            return true;
        }
    }

    @Override public void onFingerprintAuthenticationSuccess() {
        // The token is stored encrypted per installation; it is decrypted with the installation as
        // context and returned with isAccessToken true, so the caller knows it is a token rather
        // than a PIN.
        String encryptedTokenCertificate = Preferences.instance(this).getTokenCertificate(certificate.installation);
        String secret = new ObfuscateKeyInstallation(this).decryptTokenCertificate(certificate.installation, encryptedTokenCertificate);

        Intent returnIntent = new Intent();
        returnIntent.putExtra("secret", secret);
        returnIntent.putExtra("isAccessToken", true);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * The background is gray when the certificate is expired, needs a PIN check or has no email;
     * otherwise ni's length selects blue or purple, and any other length falls back to gray.
     */
    private void setupCertificateCard(Certificate certificate) {
        if (certificate.isExpired() || certificate.isPinCheckRequired() || !certificate.isEmailDefined()) {
            certificateCard.setBackgroundResource(R.drawable.bg_certificado_cinza);
        } else {
            if (certificate.ni.length() == Ni.NI_TYPE_CPF_LEN) {
                certificateCard.setBackgroundResource(R.drawable.bg_certificado_azul);
            } else if (certificate.ni.length() == Ni.NI_TYPE_CNPJ_LEN) {
                certificateCard.setBackgroundResource(R.drawable.bg_certificado_roxo);
            } else {
                certificateCard.setBackgroundResource(R.drawable.bg_certificado_cinza);
            }
        }

        certificateName.setText(certificate.name);
        // The warning starts hidden but keeps its space. Each check below overwrites the text, so
        // the last match wins: PIN check, then expired, then expiring soon, then no email. For
        // example, an expired certificate without email shows certificate_expired.
        txtWarning.setVisibility(View.INVISIBLE);

        if(certificate.isEmailDefined()){
            emailNoDefined.setVisibility(View.GONE);
        } else {
            emailNoDefined.setVisibility(View.VISIBLE);
            txtWarning.setText(R.string.email_no_defined);
            txtWarning.setVisibility(View.VISIBLE);
        }

        if (certificate.periodOfExpired()) {
            certificateAlertBadge.setVisibility(View.VISIBLE);
            txtWarning.setText(R.string.expiring_soon);
            txtWarning.setVisibility(View.VISIBLE);
        } else {
            certificateAlertBadge.setVisibility(View.GONE);
        }

        if (certificate.isExpired()) {
            certificateExpiredBadge.setVisibility(View.VISIBLE);
            txtWarning.setText(R.string.certificate_expired);
            txtWarning.setVisibility(View.VISIBLE);
        } else {
            certificateExpiredBadge.setVisibility(View.GONE);
        }

        if (certificate.isPinCheckRequired()) {
            checkPinImage.setVisibility(View.VISIBLE);
            txtWarning.setText(R.string.check_pin_necessary);
            txtWarning.setVisibility(View.VISIBLE);
        } else {
            checkPinImage.setVisibility(View.GONE);
        }

        if(certificate.hasEmail()) {
            certificateEmailBadge.setVisibility(View.VISIBLE);
        } else {
            certificateEmailBadge.setVisibility(View.GONE);
        }

        if(certificate.fingerprint != null && certificate.fingerprint) {
            certificateFingerprintBadge.setVisibility(View.VISIBLE);
        } else {
            certificateFingerprintBadge.setVisibility(View.GONE);
        }

        // The label prefix depends on expiry, but either way the same expiration date is appended.
        if (certificate.isExpired())
            certificateExpiration.setText(getResources().getString(R.string.text_expired) + " " + Dates.formatUsingDefaultOnlyDatePattern(certificate.expiration));
        else {
            certificateExpiration.setText(getResources().getString(R.string.text_validity) + " " + Dates.formatUsingDefaultOnlyDatePattern(certificate.expiration));
        }
    }

    @Override
    protected void setUpBroadcastReceiver() {
        //No handlers for notification messages
    }
}
