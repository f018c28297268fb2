/*
 * Collects a certificate name and a PIN, requests issuance of a certificate with a token received
 * from the caller, and can follow it with a second request that links the new certificate to
 * fingerprint unlock. Each server step runs in two phases. performSecureWSTask is given an action
 * name, and a local broadcast with that action and a Results extra comes back to the receivers
 * registered in onResume. On OK, the matching async task starts with this activity as its
 * delegate. Issuance must succeed and save the certificate before the token step, which reads that
 * certificate, the validated PIN and a cipher created just before it. After a successful issuance,
 * the token step ends in GeralActivity whether it succeeds, fails or is cancelled.
 */
package br.gov.tordetra.smartcert.ui.activities.easyemission;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.gov.tordetra.smartcert.Environment;
import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.models.AccessTokenDTO;
import br.gov.tordetra.smartcert.models.CertificadoMobileDTO;
import br.gov.tordetra.smartcert.models.Certificate;
import br.gov.tordetra.smartcert.models.IssuanceWithTokenDTO;
import br.gov.tordetra.smartcert.models.PinChallengeDTO;
import br.gov.tordetra.smartcert.preferences.Preferences;
import br.gov.tordetra.smartcert.refreshers.Results;
import br.gov.tordetra.smartcert.security.GenerateKeyOAuth;
import br.gov.tordetra.smartcert.security.ObfuscateKeyInstallation;
import br.gov.tordetra.smartcert.ui.activities.BaseActivity;
import br.gov.tordetra.smartcert.ui.activities.GeralActivity;
import br.gov.tordetra.smartcert.ui.asynctasks.IssueWithTokenTask;
import br.gov.tordetra.smartcert.ui.asynctasks.RetrieveCertificateTokenTask;
import br.gov.tordetra.smartcert.ui.asynctasks.TaskResult;
import br.gov.tordetra.smartcert.ui.utils.ClearTextTextWatcher;
import br.gov.tordetra.smartcert.ui.utils.DelayedTextWatcher;
import br.gov.tordetra.smartcert.utils.Strings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Acts as delegate for both async tasks, so their start, completion and cancel callbacks come back
 * here. The start callbacks show a waiting screen and the completion callbacks restore the form
 * before any error or next step.
 */
public class IssueWithTokenActivity extends BaseActivity
        implements IssueWithTokenTask.IssueWithTokenTaskDelegate
        , RetrieveCertificateTokenTask.RetrieveCertificateTokenTaskDelegate
{
    private TextInputLayout nameTextInputLayout;
    private TextInputLayout pinTextInputLayout;
    private TextInputLayout confirmPinTextInputLayout;
    private TextView txtMessagePin;
    private TextView tvDefinePin;
    private Button btnBack;
    private Button btnEmit;
    private TextInputEditText etName;
    private TextInputEditText etPIN;
    private TextInputEditText etPINConfirm;
    /**
     * personName, issuanceToken and referenceNumber come from the launching intent, and the token
     * is passed unchanged into the issuance request.
     */
    private String personName;
    private String issuanceToken;
    private Long referenceNumber;
    /**
     * name and pin are rewritten by every validation pass and read later by issueCertificate and
     * applyCertificateToken, so they hold whatever the last validation saw.
     */
    private String name;
    private String pin;
    private boolean isFromWizard;
    private IssueWithTokenTask issueWithTokenTask;
    private RetrieveCertificateTokenTask retrieveCertificateTokenTask;
    private BroadcastReceiver issueBradcastReceiver;
    private BroadcastReceiver retrieveCertificateTokenBradcastReceiver;
    /**
     * lastStatusCode and lastError are read by the error action set in setupActionError. Paths
     * that are not server errors reset them to 0 and null so that action does nothing.
     */
    private int lastStatusCode;
    private br.gov.tordetra.smartcert.models.Error lastError;
    /**
     * Makes the disable-fingerprint tip appear only the first time the switch is turned off in
     * this activity instance.
     */
    private boolean fingerprintTipUnderstood = false;
    // Boleano para verificar se já existe certificado no aparelho do usuário
    private boolean existCertificado = false;
    // Boleano para ativar ou não a biometria no aparelho do usuário
    private boolean isFingerprintEnabled = false;
    private CertificadoMobileDTO certificadoMobileDTO;
    private Switch enableFingerprintSwitch;
    private LinearLayout fingerprintLayout;
    /**
     * Assigned when issuance succeeds. The token step reads its installation id and unmasks its
     * key.
     */
    public Certificate certificate;
    private ObfuscateKeyInstallation cipher;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_issue_with_token);
        // loadExtras must run before setupUI, because setupUI calls setNomeCertificado, which
        // reads the certificate, personName and referenceNumber taken from the intent.
        loadExtras();
        setupUI();
        setupActionError();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Called on every resume, so the switch is turned back on each time the screen returns,
        // even if the user had turned it off.
        enableFingerprint();
        // Receivers are registered here and removed in onPause, so results broadcast while the
        // screen is paused are not handled by this activity.
        setUpBroadcastReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregister the issuance receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(issueBradcastReceiver);
        // Unregister the certificate token receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(retrieveCertificateTokenBradcastReceiver);
        tryHideKeyboard();
    }

    private void setupUI() {
        btnBack = findViewById(R.id.button_back);
        btnEmit = findViewById(R.id.button_emit);
        
        etName = findViewById(R.id.etName);
        etPIN = findViewById(R.id.etPIN);
        etPINConfirm = findViewById(R.id.etPINConfirm);
        nameTextInputLayout = findViewById(R.id.nameTextInputLayout);
        pinTextInputLayout = findViewById(R.id.pinTextInputLayout);
        confirmPinTextInputLayout = findViewById(R.id.confirmPinTextInputLayout);
        txtMessagePin = findViewById(R.id.txtMessage);
        tvDefinePin = findViewById(R.id.tvDefinePin);
        enableFingerprintSwitch = findViewById(R.id.enableFingerprintSwitch);
        fingerprintLayout = findViewById(R.id.fingerprintLayout);

        // Runs only after every view is bound, since it fills etName, the PIN texts and the emit
        // button label.
        setNomeCertificado(certificadoMobileDTO);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { scapeToCallerActivity(); }
        });
        btnEmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { handleIssue(); }
        });

        // Checking the switch in code from enableFingerprint also goes through this listener,
        // which is how isFingerprintEnabled becomes true when the hardware is available. Without
        // that, it stays false.
        enableFingerprintSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isFingerprintEnabled = isChecked;
                if (!fingerprintTipUnderstood && !isChecked) {
                    fingerprintTipUnderstood = true;
                    showTip(getString(R.string.tip_disable_fingerprint_title),
                            getString(R.string.tip_disable_fingerprint_text));
                }
            }
        });
        // Each field's check runs through DelayedTextWatcher. The PIN watchers only test the match
        // after their own field passes, so a short entry shows the length error and not a
        // mismatch.
        etName.addTextChangedListener(new DelayedTextWatcher(this, new Runnable() {
            @Override
            public void run() {
                validateName();
            }
        }));
        etName.addTextChangedListener(new ClearTextTextWatcher(this, etName));
        etPIN.addTextChangedListener(new DelayedTextWatcher(this, new Runnable() {
            @Override
            public void run() {
                if (validatePin()) {
                    validateConfirmationPinMatch();
                }
            }
        }));
        etPINConfirm.addTextChangedListener(new DelayedTextWatcher(this, new Runnable() {
            @Override
            public void run() {
                if (validateConfirmationPin()) {
                    validateConfirmationPinMatch();
                }
            }
        }));
        etPIN.requestFocus();
    }

    private void setupActionError() {
        // The Runnable handed to setErrorAction restarts the flow at personal-data entry for any
        // 404, and for a 403 carrying one of the two listed error codes. Every other status,
        // including the 0 set for local failures, keeps the user on this screen.
        setErrorAction(new Runnable() {
            @Override
            public void run() {
                switch (lastStatusCode) {
                    case 403:
                        if (lastError != null) {
                            switch (lastError.code) {
                                case "CERTIFICATE_REQUEST_STATUS_INSTALL_NOT_POSSIBLE":
                                case "SEM_AUTORIZACAO_FLUXO_INSTALACAO_OU_EXPIRADO":
                                    restartFlow();
                                    break;
                            }
                        }
                        break;
                    case 404:
                        restartFlow();
                        break;
                }
            }
        });
    }

    /**
     * Bundle.getLong returns 0 for a missing key and the result is boxed, so referenceNumber is
     * null only when the intent has no extras at all. isFromWizard likewise defaults to false.
     */
    private void loadExtras() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            personName = extras.getString("personName");
            issuanceToken = extras.getString("issuanceToken");
            referenceNumber = extras.getLong("referenceNumber");
            certificadoMobileDTO = (CertificadoMobileDTO) extras.getSerializable("certificate");
            isFromWizard = extras.getBoolean("isFromWizard");
        }
    }

    /**
     * Below API 23 this returns false. From 23 through 27, FingerprintManager must report
     * hardware. From 28, a secure lock screen and the USE_BIOMETRIC permission are required. In
     * both of those ranges the final answer is whether the system declares the fingerprint
     * feature.
     */
    public boolean isFingerprintAvailable() {
        // Caso a versão do SDK seja menor que 23, (Ex: 22) a função retorna false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                // Check de leitor de impressao digital
                FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
                // Obtem erro se leitor estiver ausente
                if (fingerprintManager == null || !fingerprintManager.isHardwareDetected()) {
                    return false;
                }
                // Checa o sistema operacional com o leitor de impressao digital
                return getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT);
            } else {
                // Usuário deve ter uma tela de bloqueio
                KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
                if (!keyguardManager.isKeyguardSecure()) {
                    return false;
                }

                if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.USE_BIOMETRIC) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
                // Checa o sistema operacional com o leitor de impressao digital
                return getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT);
            }
        } else {
            return false;
        }
    }

    /**
     * This only ever checks the switch and shows its row. When fingerprint is unavailable, the row
     * keeps its layout visibility and isFingerprintEnabled stays false, so no token step follows
     * issuance.
     */
    public void enableFingerprint() {
        // Verifica se a biometria está disponivel
        if (isFingerprintAvailable()) {
            enableFingerprintSwitch.setChecked(true);
            fingerprintLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With an existing certificate name, the field is locked to that name and the button reads
     * install. Otherwise a name is built from personName and referenceNumber and locked, or the
     * field is left editable when either is missing. For example, if Strings.firstName returns
     * "Ana" and referenceNumber is 42, the name becomes "Ana - 42".
     */
    public void setNomeCertificado(CertificadoMobileDTO certificadoMobileDTO) {
        if(certificadoMobileDTO != null && certificadoMobileDTO.getName() != null) {
            existCertificado = true;
            etName.setEnabled(false);
            name = certificadoMobileDTO.getName();
            etName.setText(name);
            etPIN.requestFocus();
            etPIN.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            txtMessagePin.setText(getString(R.string.intro_define_pin));
            tvDefinePin.setText(getString(R.string.define_pin));
            btnEmit.setText(getString(R.string.button_install));
        } else {
            existCertificado = false;
            if (!Strings.isNullOrEmpty(personName) && referenceNumber != null) {
                name = Strings.firstName(personName) + " - " + Long.toString(referenceNumber);
                etName.setText(name);
                etName.setEnabled(false);
            } else {
                etName.setEnabled(true);
            }
            etPIN.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            txtMessagePin.setText(getString(R.string.intro_define_pin));
            tvDefinePin.setText(getString(R.string.define_pin));
            btnEmit.setText(getString(R.string.button_emit));
        }
    }

    /**
     * Only an exactly empty field fails, because the text is not trimmed and spaces alone pass. On
     * failure the field is enabled again so a name can be typed, even when setNomeCertificado had
     * locked it.
     */
    private boolean validateName() {
        name = etName.getText().toString();
        if ("".equals(name)) {
            nameTextInputLayout.setError(getString(R.string.please_inform_certificate_name));
            etName.setEnabled(true);
            etName.requestFocus();
            return false;
        } else {
            nameTextInputLayout.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * An empty PIN and one shorter than Certificate.Emission.PIN_MIN_LENGTH get different
     * messages. The PIN is not trimmed, so spaces count toward its length.
     */
    private boolean validatePin() {
        pin = etPIN.getText().toString();
        if ("".equals(pin)) {
            pinTextInputLayout.setError(getString(R.string.message_error_pin_empty));
            etPIN.requestFocus();
            return false;
        } else if (pin.length() < Certificate.Emission.PIN_MIN_LENGTH) {
            pinTextInputLayout.setError(getString(R.string.message_error_pin_length));
            etPIN.requestFocus();
            return false;
        } else {
            pinTextInputLayout.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * Returns true when either side is empty, leaving emptiness to the other validators, so only
     * two non-empty, unequal values fail. The confirmation is trimmed for the emptiness test but
     * compared untrimmed.
     */
    private boolean validateConfirmationPinMatch() {
        pin = etPIN.getText().toString();
        String confirmationPin = etPINConfirm.getText().toString().trim();
        if (!pin.isEmpty() && !confirmationPin.isEmpty() && !pin.equals(etPINConfirm.getText().toString())) {
            confirmPinTextInputLayout.setError(getString(R.string.message_error_pin_confirm_dont_match));
            return false;
        } else {
            confirmPinTextInputLayout.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * The confirmation is trimmed first, so a value of only spaces counts as empty and length is
     * measured without surrounding spaces.
     */
    private boolean validateConfirmationPin() {
        String confirmationPin = etPINConfirm.getText().toString().trim();
        if ("".equals(confirmationPin)) {
            confirmPinTextInputLayout.setError(getString(R.string.message_error_pin_empty));
            etPINConfirm.requestFocus();
            return false;
        } else if (confirmationPin.length() < Certificate.Emission.PIN_MIN_LENGTH) {
            confirmPinTextInputLayout.setError(getString(R.string.message_error_pin_length));
            etPINConfirm.requestFocus();
            return false;
        } else {
            confirmPinTextInputLayout.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * Stops at the first failing check in field order, so only that field takes focus. The match
     * check comes last because it passes silently whenever a field is empty.
     */
    private boolean validateIssuanceData() {
        // Hide the keyboard before validating
        this.tryHideKeyboard();
        // Validate the name
        if (!validateName()) {
            return false;
        }
        // Validate the PIN
        if (!validatePin()) {
            return false;
        }
        // Validate the confirmation PIN
        if (!validateConfirmationPin()) {
            return false;
        }
        // Validate the match of the PIN and confirmation PIN
        if (!validateConfirmationPinMatch()) {
            return false;
        }
        return true;
    }

    private void handleIssue() {
        if (validateIssuanceData()) {
            // The action name equals the filter of issueBradcastReceiver, whose OK result
            // continues in issueCertificate.
            performSecureWSTask("ISSUE_WITH_TOKEN");
        } else {
            // Resetting the status and error keeps the error action from restarting the flow
            // because of an earlier server error still stored in these fields.
            lastStatusCode = 0;
            lastError = null;
            showError(getString(R.string.message_issuance_validation_error));
        }
    }

    private void handleApplyCertificateToken() {
        // The action name equals the filter of the retrieve receiver, whose OK result continues in
        // applyCertificateToken.
        performSecureWSTask("RETRIEVE_CERTIFICATE_TOKEN");
    }

    private void issueCertificate() {
        // Logs only the reference number and the name, then sends them with the PIN and the
        // issuance token. The outcome comes back through the issueWithTokenTask delegate
        // callbacks.
        Environment.serproidLog(
                "issueCertificate_Dados para emiss\u00e3o: "
                        + referenceNumber
                        + ", "
                        + name);
        IssuanceWithTokenDTO issuanceWithTokenDTO =
                new IssuanceWithTokenDTO(referenceNumber, name, pin, issuanceToken);
        issueWithTokenTask = new IssueWithTokenTask(this);
        issueWithTokenTask.execute(issuanceWithTokenDTO);
    }

    /**
     * Needs the certificate saved by issuance and the PIN from the last validation. The
     * installation key unmasked from the certificate is combined with the PIN by generateHash, and
     * the challenge carries the installation id, that hash and the PIN.
     */
    private void applyCertificateToken() {
        // Obfuscate
        this.cipher = new ObfuscateKeyInstallation(IssueWithTokenActivity.this);
        GenerateKeyOAuth generateKeyOAuth = new GenerateKeyOAuth();
        // Unmasking some values
        String installationKey = cipher.unmaskKeyInstallation(certificate);
        // criando o segredo do cliente enviado encriptado para fins de verificação
        String encodedString = generateKeyOAuth.generateHash(pin, installationKey);
        PinChallengeDTO pinChallenge =
                new PinChallengeDTO(certificate.installation, encodedString, pin);
        retrieveCertificateTokenTask = new RetrieveCertificateTokenTask(this);
        // chamando a task para ir no servidor e buscar o TOKEN do certificado que será armazenado.
        retrieveCertificateTokenTask.execute(pinChallenge);
    }

    @Override
    protected void setUpBroadcastReceiver() {
        // Create BroadcastReceiver
        issueBradcastReceiver =
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        Results result = (Results) intent.getSerializableExtra("RESULT");
                        // UPDATE_VERSION shows the update prompt and stops. Any result other than
                        // OK is shown as a generic issuance error, with the status reset so the
                        // error action stays idle.
                        switch (result) {
                            case UPDATE_VERSION:
                                showUpdate();
                                break;
                            case OK:
                                issueCertificate();
                                break;
                            default:
                                lastStatusCode = 0;
                                lastError = null;
                                String errorMessage =
                                        context.getResources().getString(R.string.message_issuance_error);
                                showError(errorMessage);
                                break;
                        }
                    }
                };
        // Create BroadcastReceiver
        retrieveCertificateTokenBradcastReceiver =
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        Results result = (Results) intent.getSerializableExtra("RESULT");
                        // Here a result other than OK still ends in handleEndOfSuccessIssuance,
                        // because the certificate was already saved by the issuance step.
                        switch (result) {
                            case UPDATE_VERSION:
                                showUpdate();
                                break;
                            case OK:
                                applyCertificateToken();
                                break;
                            default:
                                lastStatusCode = 0;
                                lastError = null;
                                String errorMessage =
                                        context
                                                .getResources()
                                                .getString(R.string.message_retrieve_certificate_token_error);
                                showError(errorMessage);
                                handleEndOfSuccessIssuance();
                                break;
                        }
                    }
                };
        // Register BroadcastReceiver
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(issueBradcastReceiver, new IntentFilter("ISSUE_WITH_TOKEN"));
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(
                        retrieveCertificateTokenBradcastReceiver,
                        new IntentFilter("RETRIEVE_CERTIFICATE_TOKEN"));
    }

    @Override
    public void issueWithTokenTaskWillStart() {
        showAguarde(getString(R.string.message_issuance_in_progress));
    }

    @Override
    public void issueWithTokenTaskDidComplete(TaskResult<Certificate> taskResult) {
        // The form is restored first so any error or follow-up step appears over it and not over
        // the waiting screen.
        showPrincipal();
        if (taskResult != null) {
            this.lastStatusCode = taskResult.getStatusCode();
            this.lastError = taskResult.getError();
            if (taskResult.isSuccessful()) {
                // Save the certificate
                certificate = taskResult.getResult();
                certificate.save();
                if (isFingerprintEnabled) {
                    handleApplyCertificateToken();
                } else {
                    handleEndOfSuccessIssuance();
                }

            } else {
                showError(taskResult);
            }
        } else {
            this.lastStatusCode = 0;
            this.lastError = null;
            showError(getString(R.string.message_issuance_error));
        }
    }

    @Override
    public void issueWithTokenTaskDidCancel() {
        this.lastStatusCode = 0;
        this.lastError = null;
        showError(getString(R.string.message_issuance_canceled));
    }

    @Override
    public void retrieveCertificateTokenTaskWillStart() {
        showAguarde(getString(R.string.message_retrieve_certificate_token_in_progress));
    }

    @Override
    public void retrieveCertificateTokenTaskDidComplete(TaskResult<AccessTokenDTO> taskResult) {
        showPrincipal();
        if (taskResult != null) {
            this.lastStatusCode = taskResult.getStatusCode();
            if (taskResult.isSuccessful()) {
                // Store the obfuscated access token and mark the certificate as fingerprint-enabled
                String installationAccessToken = taskResult.getResult().accessToken;
                String obfuscatedAccessToken =
                        cipher.cryptTokenCertificate(certificate.installation, installationAccessToken);
                Preferences preferences = Preferences.instance(this);
                preferences.setTokenCertificate(
                        certificate.installation, obfuscatedAccessToken);
                certificate.fingerprint = true;
                certificate.save();
                handleEndOfSuccessIssuance();
            } else {
                this.lastStatusCode = 0;
                this.lastError = null;
                Environment.serproidLog(
                        "retrieveCertificateTokenTaskDidComplete_taskResult_error: "
                                + taskResult.getError().message);
                showError(taskResult);
                handleEndOfSuccessIssuance();
            }
        } else {
            this.lastStatusCode = 0;
            this.lastError = null;
            showError(getString(R.string.message_retrieve_certificate_token_error));
            handleEndOfSuccessIssuance();
        }
    }

    @Override
    public void retrieveCertificateTokenTaskDidCancel() {
        this.lastStatusCode = 0;
        this.lastError = null;
        showError(getString(R.string.message_retrieve_certificate_token_canceled));
        handleEndOfSuccessIssuance();
    }

    /**
     * Flags the app to ask for a rating, then opens GeralActivity in a cleared task. Outside the
     * wizard, it asks GeralActivity to start on the certificate list.
     */
    private void handleEndOfSuccessIssuance() {
        Preferences.instance(this).setAskToRate(true);
        if (isFromWizard) {
            Intent intent = new Intent(IssueWithTokenActivity.this, GeralActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            Intent intent = new Intent(IssueWithTokenActivity.this, GeralActivity.class);
            intent.putExtra("START_WITH", GeralActivity.LIST_CERTIFICATE);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    /**
     * In the wizard, going back leads to AskInstallCertificateActivity. Otherwise it leads to the
     * certificate list. The task is cleared in both cases, so this screen is not on the back stack
     * afterwards.
     */
    private void scapeToCallerActivity() {
        Intent intent;
        if (isFromWizard) {
            intent = new Intent(IssueWithTokenActivity.this, AskInstallCertificateActivity.class);
        } else {
            intent = new Intent(IssueWithTokenActivity.this, GeralActivity.class);
            intent.putExtra("START_WITH", GeralActivity.LIST_CERTIFICATE);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Restarts at personal-data entry in a cleared task, carrying isFromWizard forward so the new
     * flow knows how it began.
     */
    private void restartFlow() {
        Intent intent = new Intent(IssueWithTokenActivity.this, EnterPersonalDataActivity.class);
        intent.putExtra("isFromWizard", isFromWizard);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

}
