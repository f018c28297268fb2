package br.gov.tordetra.smartcert.ui.activities.easyemission;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import br.gov.tordetra.smartcert.Environment;
import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.SmartCert;
import br.gov.tordetra.smartcert.models.CertificateRequestDTO;
import br.gov.tordetra.smartcert.models.CertificateRequestsDTO;
import br.gov.tordetra.smartcert.models.DispositivoCadastroDTO;
import br.gov.tordetra.smartcert.models.Ni;
import br.gov.tordetra.smartcert.models.PersonalDataDTO;
import br.gov.tordetra.smartcert.preferences.Preferences;
import br.gov.tordetra.smartcert.security.ObfuscateKeyInstallation;
import br.gov.tordetra.smartcert.ui.activities.BaseActivity;
import br.gov.tordetra.smartcert.ui.asynctasks.SendPersonalDataTask;
import br.gov.tordetra.smartcert.ui.asynctasks.TaskResult;
import br.gov.tordetra.smartcert.ui.utils.CPFFormatterTextWatcher;
import br.gov.tordetra.smartcert.utils.Strings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.scottyab.rootbeer.RootBeer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * First step of issuance with personal data: asks name, CPF and birth date, looks up the person's
 * certificate requests and opens SelCertificateRequestActivity with them. When this phone has no
 * registered device yet, the registration data that EnterOtpActivity sends later is built here.
 */
public class EnterPersonalDataActivity extends BaseActivity implements SendPersonalDataTask.SendPersonalDataTaskDelegate {

    private TextInputLayout nameTextInputLayout;
    private TextInputEditText etName;
    private TextInputLayout cpfTextInputLayout;
    private TextInputEditText etCpf;
    private TextInputLayout birthDateTextInputLayout;
    private TextInputEditText etBirthDate;
    private Button btContinue;
    private Button btBack;

    private boolean isFromWizard;
    private String personName;
    private PersonalDataDTO personalData;
    private boolean needsRegistration;
    private DispositivoCadastroDTO deviceRegistrationData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_enter_personal_data);
        loadExtras();
        setupUI();

        // No registered device yet: refresh the attestation token the registration sends
        if (SmartCert.device() == null) {
            attestationManager.refreshAttestationToken();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        tryHideKeyboard();
    }

    private void loadExtras() {
        Bundle extras = getIntent().getExtras();
        // A missing key reads as false, the flow started from the main screen.
        if (extras != null) {
            this.isFromWizard = extras.getBoolean("isFromWizard");
        }
    }

    private void setupUI() {
        nameTextInputLayout = findViewById(R.id.nameTextInputLayout);
        etName = findViewById(R.id.etName);
        cpfTextInputLayout = findViewById(R.id.cpfTextInputLayout);
        etCpf = findViewById(R.id.etCpf);
        birthDateTextInputLayout = findViewById(R.id.birthDateTextInputLayout);
        etBirthDate = findViewById(R.id.etBirthDate);
        btContinue = findViewById(R.id.btContinue);
        btBack = findViewById(R.id.btBack);

        etCpf.addTextChangedListener(new CPFFormatterTextWatcher());

        btContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleContinueAction();
            }
        });

        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void setUpBroadcastReceiver() {
    }

/*************************************************************************************************/

    /**
     * Checks the fields in screen order and stops at the first invalid one.
     */
    private void handleContinueAction() {
        if (!validateName() || !validateCpf() || !validateBirthDate()) {
            return;
        }

        personName = etName.getText().toString().trim();
        // The CPF is sent as its 11 digits, without the dots and dash the formatter adds.
        String cpf = etCpf.getText().toString().replaceAll("[^0-9]", "");
        personalData = new PersonalDataDTO(cpf, parseBirthDate());

        // Registration data is needed only while this phone has no device; EnterOtpActivity then
        // registers it with these values.
        needsRegistration = SmartCert.device() == null;
        deviceRegistrationData = null;
        if (needsRegistration) {
            Preferences preferences = Preferences.instance(this);
            String pushId = preferences.getPushId();
            // Registration needs a push id, as in issuance by credentials.
            if (Strings.isNullOrEmpty(pushId)) {
                showError(getString(R.string.message_error_no_token));
                return;
            }
            String publicKey = new ObfuscateKeyInstallation(this).getDevicePublicKeyAsPem();
            Boolean hasSuperUserPrivileges = (new RootBeer(this)).isRooted();
            deviceRegistrationData = DispositivoCadastroDTO.create(pushId, publicKey, "ANDROID",
                    preferences.getAttestationToken(), hasSuperUserPrivileges);
        }

        new SendPersonalDataTask(this).execute(personalData);
    }

    private boolean validateName() {
        if (etName.getText().toString().trim().isEmpty()) {
            nameTextInputLayout.setError(getString(R.string.personal_data_name_required));
            etName.requestFocus();
            return false;
        }
        nameTextInputLayout.setErrorEnabled(false);
        return true;
    }

    private boolean validateCpf() {
        if (etCpf.getText().toString().replaceAll("[^0-9]", "").length() != Ni.NI_TYPE_CPF_LEN) {
            cpfTextInputLayout.setError(getString(R.string.personal_data_cpf_invalid));
            etCpf.requestFocus();
            return false;
        }
        cpfTextInputLayout.setErrorEnabled(false);
        return true;
    }

    private boolean validateBirthDate() {
        if (parseBirthDate() == null) {
            birthDateTextInputLayout.setError(getString(R.string.personal_data_birth_date_invalid));
            etBirthDate.requestFocus();
            return false;
        }
        birthDateTextInputLayout.setErrorEnabled(false);
        return true;
    }

    /**
     * Returns null unless the text is a real date in Environment.DATE_ONLY_PATTERN, with two-digit
     * day and month and a four-digit year, that is not in the future.
     */
    private Date parseBirthDate() {
        String text = etBirthDate.getText().toString().trim();
        if (!text.matches("\\d{2}/\\d{2}/\\d{4}")) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(Environment.DATE_ONLY_PATTERN);
        format.setLenient(false);
        try {
            Date date = format.parse(text);
            return date.after(new Date()) ? null : date;
        } catch (ParseException e) {
            return null;
        }
    }

/*************************************************************************************************/

    @Override
    public void sendPersonalDataTaskWillStart() {
        showAguarde(getString(R.string.personal_data_searching_requests));
    }

    @Override
    public void sendPersonalDataTaskDidComplete(TaskResult<CertificateRequestsDTO> taskResult) {
        showPrincipal();

        if (taskResult == null) {
            showError(getString(R.string.personal_data_search_error));
        } else if (!taskResult.isSuccessful()) {
            showError(taskResult);
        } else if (taskResult.getResult() == null || taskResult.getResult().certificateRequests == null
                || taskResult.getResult().certificateRequests.isEmpty()) {
            showError(getString(R.string.personal_data_no_requests));
        } else {
            CertificateRequestsDTO requests = taskResult.getResult();
            // The name on the requests wins over the typed one when the server sends it.
            if (!Strings.isNullOrEmpty(requests.personName)) {
                personName = requests.personName;
            }
            goToSelCertificateRequest(new ArrayList<>(requests.certificateRequests));
        }
    }

    @Override
    public void sendPersonalDataTaskDidCancel() {
        showError(getString(R.string.personal_data_search_canceled));
    }

/*************************************************************************************************/

    /**
     * cpf and birthDate go on exactly as they were sent here, the formats the later OTP request
     * uses.
     */
    private void goToSelCertificateRequest(ArrayList<CertificateRequestDTO> certificateRequests) {
        Intent intent = new Intent(this, SelCertificateRequestActivity.class);
        intent.putExtra("needsRegistration", needsRegistration);
        intent.putExtra("deviceRegistrationData", deviceRegistrationData);
        intent.putExtra("personName", personName);
        intent.putExtra("cpf", personalData.getCpf());
        intent.putExtra("birthDate", personalData.getBirthDate());
        intent.putExtra("certificateRequests", certificateRequests);
        intent.putExtra("isFromWizard", isFromWizard);
        startActivity(intent);
    }
}
