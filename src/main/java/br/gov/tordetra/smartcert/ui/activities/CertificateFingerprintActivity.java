/*
 * Lets the user turn on fingerprint use for one stored certificate by confirming its PIN. onCreate
 * loads the certificate named by the "certificadoId" extra, draws its card and wires the buttons.
 * Confirm validates the PIN and calls performSecureWSTask("ADD_FINGERPRINT"). The receiver
 * registered in onResume listens on that same action name, and on OK applyFingerprint runs
 * AddTokenCertificateTask. On success the returned token is encrypted and stored per installation,
 * the certificate is flagged and saved, and the activity finishes with RESULT_OK. Broadcasts are
 * handled only between onResume and onPause.
 */
package br.gov.tordetra.smartcert.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.models.AccessTokenDTO;
import br.gov.tordetra.smartcert.models.Certificate;
import br.gov.tordetra.smartcert.models.Ni;
import br.gov.tordetra.smartcert.preferences.Preferences;
import br.gov.tordetra.smartcert.refreshers.Results;
import br.gov.tordetra.smartcert.security.GenerateKeyOAuth;
import br.gov.tordetra.smartcert.security.ObfuscateKeyInstallation;
import br.gov.tordetra.smartcert.ui.asynctasks.AddTokenCertificateTask;
import br.gov.tordetra.smartcert.ui.asynctasks.TaskResult;
import br.gov.tordetra.smartcert.ui.dialogs.SendRecoveryEmailDialog;
import br.gov.tordetra.smartcert.ui.utils.DelayedTextWatcher;
import br.gov.tordetra.smartcert.utils.Dates;

import com.google.android.material.textfield.TextInputLayout;

import java.util.HashMap;
import java.util.List;

public class CertificateFingerprintActivity extends BaseActivity {

    private Button btnConfirm;
    private Button btnCancel;
    private EditText textPin;
    private View card;
    private int position;
    /**
     * Loaded once in onCreate and read by every later method; applyFingerprint changes its
     * fingerprint flag and saves it.
     */
    private Certificate certificate;
    /**
     * A new receiver is built on every onResume and unregistered in onPause, so at most one is
     * registered at a time.
     */
    private BroadcastReceiver addFingerprintBroadcastReceiver;
    private TextInputLayout pinTextInputLayout;
    private TextView forgotPinTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_certificate_fingerprint);
        this.btnConfirm = this.findViewById(R.id.btnConfirm);
        this.btnCancel = this.findViewById(R.id.btnCancel);
        this.textPin = this.findViewById(R.id.etPIN);
        this.pinTextInputLayout = this.findViewById(R.id.pinTextInputLayout);

        TextView textView = this.findViewById(R.id.txtName);

        this.forgotPinTextView = this.findViewById(R.id.forgotPinTextView);

        Bundle extras = this.getIntent().getExtras();
        // The certificate row is looked up by the long id in the "certificadoId" extra.
        this.certificate = Certificate.findById(Certificate.class, extras.getLong("certificadoId"));

        this.forgotPinTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showForgotPinDialog();
            }
        });

        // The link is only ever made visible here, when the certificate has an email; no branch
        // hides it.
        if (certificate.hasEmail()) {
            this.forgotPinTextView.setVisibility(View.VISIBLE);
        }

        this.position = extras.getInt("position");
        textView.setText(this.certificate.name);
        btnConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // A failed validation stops here, before any network work is started.
                if (!validatePin()) return;
                performSecureWSTask("ADD_FINGERPRINT");
            }
        });

        // Validation also runs from the text watcher, so PIN errors appear while typing without
        // pressing confirm.
        this.textPin.addTextChangedListener(new DelayedTextWatcher(this, new Runnable() {
            @Override
            public void run() {
                validatePin();
            }
        }));

        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
        // These three calls only decorate the card from the certificate's state and do not depend
        // on each other.
        colorCertificate(certificate);
        putBadge(certificate);
        putMessageValidate(certificate);
    }

    public void showForgotPinDialog() {

        // Every stored certificate with the same installation value is fetched, and the first row
        // of the result goes to the recovery dialog.
        List<Certificate> certificates = Certificate.findWithQuery(Certificate.class,
                "SELECT * FROM certificate WHERE installation = ?", this.certificate.installation);

        new SendRecoveryEmailDialog(this, certificates.get(0));
    }


    /**
     * Metodo de validação campo pin
     */
    private boolean validatePin() {

        // Both checks apply only while the PIN layout is visible; if it is hidden the PIN always
        // passes. The empty check trims, but the length check counts raw characters, so four
        // spaces fail as empty rather than as too short.
        if (pinTextInputLayout.getVisibility() == View.VISIBLE && this.textPin.getText().toString().trim().isEmpty()) {
            this.pinTextInputLayout.setError(getString(R.string.message_error_pin_empty));
            textPin.requestFocus();
            return false;
        }

        if (pinTextInputLayout.getVisibility() == View.VISIBLE && this.textPin.getText().length() < Certificate.Emission.PIN_MIN_LENGTH) {
            this.pinTextInputLayout.setError(getString(R.string.message_error_pin_length));
            textPin.requestFocus();
            return false;
        }

        // Clearing the error here removes a message left by an earlier failed attempt.
        this.pinTextInputLayout.setErrorEnabled(false);
        return true;
    }

    private void colorCertificate(Certificate selectedCertificate) {
        View card = findViewById(R.id.card_view);
        // Any of the three problem states forces the grey card before the document type is even
        // looked at.
        if (selectedCertificate.isExpired() || selectedCertificate.isPinCheckRequired() || !selectedCertificate.isEmailDefined()) {
            card.setBackgroundResource(R.drawable.bg_certificado_cinza);
        } else {
            // The card colour comes from the length of ni: the CPF length gives the _azul
            // drawable, the CNPJ length gives _roxo, and any other length falls back to grey.
            if (selectedCertificate.ni.length() == Ni.NI_TYPE_CPF_LEN) {
                card.setBackgroundResource(R.drawable.bg_certificado_azul);
            } else if (selectedCertificate.ni.length() == Ni.NI_TYPE_CNPJ_LEN) {
                card.setBackgroundResource(R.drawable.bg_certificado_roxo);
            } else {
                card.setBackgroundResource(R.drawable.bg_certificado_cinza);
            }
        }
    }

    /**
     * warningTxt is overwritten by each later condition, so the last true one wins. The order of
     * priority is check-PIN, then expired, then expiring soon, then email not defined. For
     * example, a certificate that is both expired and needs a PIN check shows check_pin_necessary.
     */
    private void putBadge(Certificate certificate) {
        TextView warningTxt = findViewById(R.id.txtWarning);

        ImageView fingerprintInd = findViewById(R.id.ic_fingerprint);
        ImageView warningImg = findViewById(R.id.ic_certificate_warning);
        ImageView expiredImg = findViewById(R.id.ic_certificate_expired);
        ImageView emailImg = findViewById(R.id.ic_certificate_email);
        ImageView checkPinImg = findViewById(R.id.ic_check_pin);
        ImageView emailNoDefinedImg = findViewById(R.id.ic_email_no_defined);

        // INVISIBLE keeps the text's space in the layout while showing nothing when no condition
        // applies.
        warningTxt.setVisibility(View.INVISIBLE);

        if (certificate.isEmailDefined()) {
            emailNoDefinedImg.setVisibility(View.GONE);
        } else {
            emailNoDefinedImg.setVisibility(View.VISIBLE);
            warningTxt.setText(R.string.email_no_defined);
            warningTxt.setVisibility(View.VISIBLE);
        }

        if (certificate.periodOfExpired()) {
            warningImg.setVisibility(View.VISIBLE);
            warningTxt.setText(R.string.expiring_soon);
            warningTxt.setVisibility(View.VISIBLE);
        } else {
            warningImg.setVisibility(View.GONE);
        }

        if (certificate.isExpired()) {
            expiredImg.setVisibility(View.VISIBLE);
            warningTxt.setText(R.string.certificate_expired);
            warningTxt.setVisibility(View.VISIBLE);
        } else {
            expiredImg.setVisibility(View.GONE);
        }

        if (certificate.isPinCheckRequired()) {
            checkPinImg.setVisibility(View.VISIBLE);
            warningTxt.setText(R.string.check_pin_necessary);
            warningTxt.setVisibility(View.VISIBLE);
        } else {
            checkPinImg.setVisibility(View.GONE);
        }

        // The email and fingerprint icons are independent of warningTxt and only toggle their own
        // visibility.
        if (certificate.hasEmail()) {
            emailImg.setVisibility(View.VISIBLE);
        } else {
            emailImg.setVisibility(View.GONE);
        }

        if (certificate.fingerprint) {
            fingerprintInd.setVisibility(View.VISIBLE);
        } else {
            fingerprintInd.setVisibility(View.GONE);
        }
    }

    private void putMessageValidate(Certificate certificate) {
        TextView txtExpiration = findViewById(R.id.txtExpiration);

        // Only the label prefix differs; the date is formatted the same way in both branches.
        if (certificate.isExpired()) {
            txtExpiration.setText(this.getString(R.string.text_expired) + " " + Dates.formatUsingDefaultOnlyDatePattern(certificate.expiration));
        } else {
            txtExpiration.setText(this.getString(R.string.text_validity) + " " + Dates.formatUsingDefaultOnlyDatePattern(certificate.expiration));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // This pairs with the registration in onResume, so results that arrive while the screen is
        // paused are not handled.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(addFingerprintBroadcastReceiver);
    }

    @Override
    protected void setUpBroadcastReceiver() {
        this.addFingerprintBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The outcome comes from the "RESULT" serializable extra of the broadcast.
                Results result = (Results) intent.getSerializableExtra("RESULT");
                switch (result) {
                    case UPDATE_VERSION:
                        showUpdate();
                        break;
                    case OK:
                        applyFingerprint();
                        break;
                    // Any result other than UPDATE_VERSION or OK shows the generic error, and the
                    // fingerprint is not applied.
                    default:
                        showError();
                        break;
                }
            }
        };
        // The filter action must match the string passed to performSecureWSTask in the confirm
        // handler, or OK never reaches applyFingerprint.
        LocalBroadcastManager.getInstance(this).registerReceiver(addFingerprintBroadcastReceiver, new IntentFilter("ADD_FINGERPRINT"));
    }

    private void applyFingerprint() {
        final ObfuscateKeyInstallation cryptographer = new ObfuscateKeyInstallation(this);
        GenerateKeyOAuth generateKeyOAuth = new GenerateKeyOAuth();
        String installationKey = cryptographer.unmaskKeyInstallation(certificate);

        // The PIN is read from the field when the broadcast arrives, not captured at click time.
        String pin = this.textPin.getText().toString();
        // The challenge is a hash of the PIN and the unmasked installation key. It is sent
        // together with the raw PIN and the installation id.
        String desafio = generateKeyOAuth.generateHash(pin, installationKey);

        HashMap<String, String> params = new HashMap<>();
        params.put("desafio", desafio);
        params.put("pin", pin);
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
                    final Preferences preferences = Preferences.instance(CertificateFingerprintActivity.this);
                    // The token is encrypted with the installation as input and stored under that
                    // same installation, so each certificate keeps its own token.
                    String encryptedToken = cryptographer.cryptTokenCertificate(certificate.installation, accessToken);
                    preferences.setTokenCertificate(certificate.installation, encryptedToken);
                    // The fingerprint flag is set and saved only after the token has been stored.
                    certificate.fingerprint = true;
                    certificate.save();
                    showCerto(getString(R.string.fingerprint_success));
                    // Finishing waits for the success dialog's action, so the user sees the
                    // message before the caller receives RESULT_OK.
                    setCertoAction(new Runnable() {
                        @Override
                        public void run() {
                            setResult(RESULT_OK, new Intent());
                            CertificateFingerprintActivity.this.finish();
                        }
                    });
                } else {
                    // On failure the certificate and stored preferences are left untouched and the
                    // screen stays open.
                    showError(taskResult);
                }
            }
        }.execute(params);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is recreated here so that it is registered on every return to the
        // foreground.
        this.setUpBroadcastReceiver();
    }
}
