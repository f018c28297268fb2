/*
 * Collects a certificate name and PIN for emitting a new certificate, or just the PIN when the
 * emission already carries a name, and starts the emission once the form validates. The host
 * (activity or parent fragment) supplies the Certificate.Emission and receives the outcome through
 * Listener. submitForm validates, shows a progress message and calls performSecureWSTask with the
 * action "PIN_FRAGMENT"; the receiver registered in onResume for that same action calls emit on an
 * OK result, and emit runs AddCertificateTask. The host is expected to call setTermoTitularidade
 * before the term can be saved, and setNomeCertificado to choose between the two form modes.
 */
package br.gov.tordetra.smartcert.ui.fragments.emission;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.models.CertificadoMobileDTO;
import br.gov.tordetra.smartcert.models.Certificate;
import br.gov.tordetra.smartcert.models.TermoDigital;
import br.gov.tordetra.smartcert.refreshers.Results;
import br.gov.tordetra.smartcert.ui.asynctasks.AddCertificateTask;
import br.gov.tordetra.smartcert.ui.asynctasks.TaskResult;
import br.gov.tordetra.smartcert.ui.dialogs.SendRecoveryEmailDialog;
import br.gov.tordetra.smartcert.ui.fragments.BaseFragment;
import br.gov.tordetra.smartcert.ui.utils.ClearTextTextWatcher;
import br.gov.tordetra.smartcert.ui.utils.DelayedTextWatcher;
import br.gov.tordetra.smartcert.ui.utils.ErrorHandler;
import br.gov.tordetra.smartcert.utils.FileUtils;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PinFragment extends BaseFragment {

    private TextInputEditText etName;
    private TextInputEditText etPIN;
    private TextInputEditText etPINConfirm;

    private TextInputLayout nameTextInputLayout;
    private TextInputLayout pinTextInputLayout;
    private TextInputLayout confirmPinTextInputLayout;

    private TextView txtMessagePin;
    private TextView tvDefinePin;

    private TextView termoTextView;
    private LinearLayout termoLayout;

    private Button btnBack;

    /**
     * Resolved in onCreateView from the activity first, then the parent fragment; the host must
     * implement Listener because every click handler and emit call it without a null check.
     */
    private Listener listener;

    private LinearLayout fingerprintLayout;
    private Switch enableFingerprintSwitch;
    /**
     * Makes the disable-fingerprint tip appear only the first time the switch is turned off in
     * this fragment instance.
     */
    private boolean fingerprintTipUnderstood = false;

    /**
     * Both are filled by setupRecoveryPinUI and passed unchanged to SendRecoveryEmailDialog.
     */
    private String recoveryEmail;
    private Long certificateId;

    private LinearLayout forgotPinLinearLayout;
    private TextView forgotPinTextView;

    public interface Listener {
        void onEmissionPINBackSelected();
        Certificate.Emission getEmission();
        void erroPin();
        void onEmissionSuccessful(Certificate certificate);
        void setFingerprintEnabled(boolean fingerprint);
    }


    private Button btnEmit;
    /**
     * True when the emission already has a name: the form then asks only for the PIN, submitForm
     * checks only the PIN, and emit leaves emission.name as it is.
     */
    private boolean existCertificado = false;

    public PinFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_intro_pin, container, false);
        setupPopups(view);
        btnBack = view.findViewById(R.id.button_back);
        btnEmit = view.findViewById(R.id.button_emit);
        etName = view.findViewById(R.id.etName);
        etPIN = view.findViewById(R.id.etPIN);
        etPINConfirm = view.findViewById(R.id.etPINConfirm);
        nameTextInputLayout = view.findViewById(R.id.nameTextInputLayout);
        pinTextInputLayout = view.findViewById(R.id.pinTextInputLayout);
        confirmPinTextInputLayout = view.findViewById(R.id.confirmPinTextInputLayout);
        txtMessagePin = view.findViewById(R.id.txtMessage);
        tvDefinePin = view.findViewById(R.id.tvDefinePin);
        termoTextView = view.findViewById(R.id.termoTextView);
        termoLayout = view.findViewById(R.id.termoLayout);
        enableFingerprintSwitch = view.findViewById(R.id.enableFingerprintSwitch);
        fingerprintLayout = view.findViewById(R.id.fingerprintLayout);
        forgotPinLinearLayout = view.findViewById(R.id.forgotPinLinearLayout);
        forgotPinTextView = view.findViewById(R.id.forgotPinTextView);


        // The activity takes priority; if both the activity and the parent fragment implement
        // Listener, the parent fragment is ignored.
        if (getActivity() != null && getActivity() instanceof Listener) {
            listener = (Listener) getActivity();
        } else if (getParentFragment() != null && getParentFragment() instanceof Listener) {
            listener = (Listener) getParentFragment();
        }

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onEmissionPINBackSelected();
            }
        });

        btnEmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitForm();
            }
        });

        termoTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                //-------Ajuste de permissão salvar Termo---//

                if (ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                    // Se não tiver permissão
                    ActivityCompat
                            .requestPermissions(
                                    getActivity(),
                                    new String[]{
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    },
                                    EmitCertificateFragment.SALVAR_TERMO_REQUEST_PERMISSION);
                } else {
                    // The file is written before the viewer is launched, so the viewer opens the
                    // term that was just decoded; a failed write launches nothing. When storage
                    // permission is denied, this click only requests it and saves nothing.
                    if (salvarTermoDigitalPDF())
                        showTermoDigitalPDF();
                }

            }
        });

        enableFingerprintSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the switch on never shows the tip; only the first switch-off does, after
                // which the flag suppresses it.
                if (!fingerprintTipUnderstood && !isChecked) {
                    fingerprintTipUnderstood = true;
                    showTip(getString(R.string.tip_disable_fingerprint_title), getString(R.string.tip_disable_fingerprint_text));
                }
            }
        });

        etName.addTextChangedListener(new DelayedTextWatcher(getActivity(), new Runnable() {
            @Override
            public void run() {
                validateName();
            }
        }));

        etName.addTextChangedListener(new ClearTextTextWatcher(getActivity(), etName));

        // The PIN-match check runs only once the PIN itself passes the empty and length checks, so
        // at most one error is shown for the PIN field at a time.
        etPIN.addTextChangedListener(new DelayedTextWatcher(getActivity(), new Runnable() {
            @Override
            public void run() {
                if (validatePin()) {
                    validateConfirmationPinMatch();
                }
            }
        }));

        // The confirmation field is checked for empty and length first; the match against the PIN
        // is checked only after it passes.
        etPINConfirm.addTextChangedListener(new DelayedTextWatcher(getActivity(), new Runnable() {
            @Override
            public void run() {
                if (validateConfirmationPin()) {
                    validateConfirmationPinMatch();
                }
            }
        }));

        forgotPinTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showForgotPinDialog();
            }
        });


        return view;
    }

    private void hideKeyboard() {
        // The PIN field's window token is used whichever field has focus; it is enough to hide the
        // keyboard for this fragment's window.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etPIN.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public boolean isFingerprintAvailable() {
        // FingerprintManager exists only from API 23 (M), so older devices always report no
        // fingerprint support.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        FingerprintManager fingerprintManager = (FingerprintManager) getActivity().getSystemService(Context.FINGERPRINT_SERVICE);
        // Both detected hardware and at least one enrolled fingerprint are required; a sensor with
        // no enrolled fingers returns false.
        if (fingerprintManager != null && fingerprintManager.isHardwareDetected()) {
            return fingerprintManager.hasEnrolledFingerprints();
        }
        return false;
    }

    public void enableFingerprint() {
        // Called on every onResume; it only ever checks the switch and shows the layout, so a
        // switch the user turned off is turned back on when the fragment resumes.
        if (isFingerprintAvailable()) {
            enableFingerprintSwitch.setChecked(true);
            fingerprintLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Set by setTermoTitularidade; salvarTermoDigitalPDF dereferences it, so it must be set before
     * the term link is clicked.
     */
    private TermoDigital termoDigital;

    public void showTermoDigitalPDF() {
        Intent target = new Intent();
        target.setAction(Intent.ACTION_VIEW);
        // The same path as salvarTermoDigitalPDF, derived from the emission's referenceNumber, so
        // the viewer opens the file just written.
        File pdfFile = new File(FileUtils.getTermoPdfPath(listener.getEmission().referenceNumber));
        // A FileProvider content URI is used with a read grant so the external PDF viewer can open
        // the file without direct file-path access.
        Uri targetUri = FileProvider.getUriForFile(getActivity(), getString(R.string.name_provider), pdfFile);
        target.setDataAndType(targetUri,"application/pdf");
        target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(target);
    }

    public boolean salvarTermoDigitalPDF() {

        // Any existing file at this path is overwritten, since FileOutputStream opens it without
        // append.
        File pdfFile = new File(FileUtils.getTermoPdfPath(listener.getEmission().referenceNumber));
        byte[] imgBytes;
        try (FileOutputStream fos = new FileOutputStream(pdfFile)) {
            // The term arrives Base64 encoded. setTermoTitularidade
            // must have been called first.
            imgBytes = Base64.decode(termoDigital.pdf, Base64.DEFAULT);
            fos.write(imgBytes);
            return true;
        } catch (IOException e) {
            // An IOException shows a message and returns false. The file may be left partly written.
            ErrorHandler.handle(getActivity(), "Não foi possível salvar o termo de titularidade.");
            return false;
        }

    }

    /**
     * Passing true replaces the emit button label; passing false hides the term link but leaves
     * the current label in place.
     */
    public void setHasTermoTitularidade(boolean value) {
        if (value) {
            termoLayout.setVisibility(View.VISIBLE);
            btnEmit.setText(getString(R.string.button_sign_term_and_emit));
        } else {
            termoLayout.setVisibility(View.GONE);
        }
    }

    public void setTermoTitularidade(TermoDigital termoDigital) {
        this.termoDigital = termoDigital;
    }

    /**
     * A non-null emission name switches the form to the install-existing mode: name locked,
     * confirmation field hidden and the PIN keyboard action set to Done. A null name restores the
     * new-certificate mode with an editable name and Next on the PIN field.
     */
    public void setNomeCertificado(Certificate.Emission emission) {
        if(emission.name != null) {
            etName.setText(emission.name);
            etName.setEnabled(false);
            etPIN.requestFocus();
            existCertificado = true;
            btnEmit.setText("Confirmar");

            etPINConfirm.setVisibility(View.GONE);
            confirmPinTextInputLayout.setVisibility(View.GONE);
            etPIN.setImeOptions(EditorInfo.IME_ACTION_DONE);
            txtMessagePin.setText(getString(R.string.intro_inform_pin));
            tvDefinePin.setText(getString(R.string.pin_intro_title));
            btnEmit.setText(getString(R.string.button_install));

        } else {
            etPIN.setImeOptions(EditorInfo.IME_ACTION_NEXT);

            existCertificado = false;
            etName.setEnabled(true);
            txtMessagePin.setText(getString(R.string.intro_define_pin));
            tvDefinePin.setText(getString(R.string.define_pin));
            btnEmit.setText(getString(R.string.button_emit));
        }
    }

    /**
     * The forgot-PIN link is shown only when the DTO is present and its name and recovery e-mail
     * are non-empty and its id is neither null nor 0; any missing value hides it. The e-mail and
     * id are still stored even when the link is hidden.
     */
    public void setupRecoveryPinUI(CertificadoMobileDTO certificadoMobileDTO) {
        if (certificadoMobileDTO == null) {
            forgotPinLinearLayout.setVisibility(View.GONE);
            forgotPinTextView.setVisibility(View.GONE);
        } else {
            recoveryEmail = certificadoMobileDTO.getRecoveryEmail();
            certificateId = certificadoMobileDTO.getId();

            String name = certificadoMobileDTO.getName();

            if (name == null || name.isEmpty() || recoveryEmail == null ||
                    recoveryEmail.isEmpty() || certificateId == null || certificateId == 0) {
                forgotPinLinearLayout.setVisibility(View.GONE);
                forgotPinTextView.setVisibility(View.GONE);
            } else {
                forgotPinLinearLayout.setVisibility(View.VISIBLE);
                forgotPinTextView.setVisibility(View.VISIBLE);
            }
        }
    }

    public void showForgotPinDialog() {
        new SendRecoveryEmailDialog(getActivity(), recoveryEmail, certificateId);
    }

    /**
     * Validation stops at the first failing check, so only one field receives focus and an error
     * per submit; for example, an empty name leaves the PIN fields unchecked.
     */
    public void submitForm() {
        hideKeyboard();
        if (!existCertificado) {
            if (!validateName()) {
                return;
            }

            if (!validatePin()) {
                return;
            }

            if (!validateConfirmationPin()) {
                return;
            }

            if (!validateConfirmationPinMatch()) {
                return;
            }
        } else {
            if (!validatePin()) {
                return;
            }
        }

        // The action string must match the IntentFilter in setUpBroadcastReceiver, since that
        // receiver is what goes on to call emit.
        showAguarde(getResources().getString(R.string.progress_default_message));
        performSecureWSTask("PIN_FRAGMENT");

    }

    private boolean validateName() {
        // Only an exactly empty name fails; a name of spaces passes.
        if ("".equals(etName.getText().toString())) {
            nameTextInputLayout.setError(getString(R.string.please_inform_certificate_name));
            etName.requestFocus();
            return false;
        } else {
            nameTextInputLayout.setErrorEnabled(false);
        }
        return true;
    }

    private boolean validatePin() {
        if ("".equals(etPIN.getText().toString())) {
            pinTextInputLayout.setError(getString(R.string.message_error_pin_empty));
            etPIN.requestFocus();
            return false;
        } else if (etPIN.getText().length() < Certificate.Emission.PIN_MIN_LENGTH) {
            pinTextInputLayout.setError(getString(R.string.message_error_pin_length));
            etPIN.requestFocus();
            return false;
        } else {
            pinTextInputLayout.setErrorEnabled(false);
        }
        return true;
    }

    private boolean validateConfirmationPinMatch() {
        String pinStr = etPIN.getText().toString().trim();
        String pinConfirmStr = etPINConfirm.getText().toString().trim();

        // Both values are trimmed, so "1234 " matches "1234". If either field is empty the method
        // returns true, leaving empty fields to validatePin and validateConfirmationPin.
        if (!pinStr.isEmpty() && !pinConfirmStr.isEmpty() && !pinStr.equals(pinConfirmStr.trim())) {
            confirmPinTextInputLayout.setError(getString(R.string.message_error_pin_confirm_dont_match));
            return false;
        }

        confirmPinTextInputLayout.setErrorEnabled(false);
        return true;
    }

    private boolean validateConfirmationPin() {
        if ("".equals(etPINConfirm.getText().toString())) {
            confirmPinTextInputLayout.setError(getString(R.string.message_error_pin_empty));
            etPINConfirm.requestFocus();
            return false;
        } else if (etPINConfirm.getText().length() < Certificate.Emission.PIN_MIN_LENGTH) {
            confirmPinTextInputLayout.setError(getString(R.string.message_error_pin_length));
            etPINConfirm.requestFocus();
            return false;
        } else {
            confirmPinTextInputLayout.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * The emission object from the host is modified in place: the name only for a new certificate,
     * and the PIN always, as the untrimmed field text. A null emission skips the task and calls
     * erroPin instead.
     */
    public void emit() {
        final Certificate.Emission emission = listener.getEmission();
        if (emission != null && !existCertificado) {
            emission.name = etName.getText().toString();
            Log.i("XXX Nome:", emission.name);
        }

        if (emission != null) {
            emission.pin = etPIN.getText().toString();
            new AddCertificateTask(getActivity()) {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    showAguarde(getString(R.string.message_emiting_certificate));
                }

                @Override
                protected void onPostExecute(TaskResult<Certificate> taskResult) {
                    // On success the receiver is unregistered first, then the switch state is
                    // passed to the host before onEmissionSuccessful hands over the new
                    // certificate; a failure only shows the error and keeps the receiver
                    // registered.
                    if (taskResult.isSuccessful()) {
                        showPrincipal();
                        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
                        listener.setFingerprintEnabled(enableFingerprintSwitch.isChecked());
                        listener.onEmissionSuccessful(taskResult.getResult());
                    } else {
                        showError(taskResult);
                    }
                }
            }.execute(emission);


        }else{
            listener.erroPin();
        }
    }

    /**
     * Created anew on every onResume and unregistered in onPause, so each resume registers a fresh
     * instance.
     */
    private BroadcastReceiver receiver = null;

    @Override
    protected void setUpBroadcastReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Results result = (Results) intent.getSerializableExtra("RESULT");
                // OK continues to the emission, UPDATE_VERSION shows the update prompt, and every
                // other Results value is reported as a connection error.
                switch (result) {
                    case OK:
                        emit();
                        break;
                    case UPDATE_VERSION:
                        showUpdate();
                        break;
                    default:
                        String msg = context.getResources().getString(R.string.message_error_no_connection);
                        showError(msg);
                        break;
                }
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, new IntentFilter("PIN_FRAGMENT"));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause limits result handling to while the
        // fragment is resumed; the fingerprint switch is also re-evaluated each time.
        setUpBroadcastReceiver();
        enableFingerprint();
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        hideKeyboard();
    }

}
