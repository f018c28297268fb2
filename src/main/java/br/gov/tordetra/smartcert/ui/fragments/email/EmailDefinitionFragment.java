/*
 * Lets the user set or change a certificate's recovery e-mail, approving the change with either
 * the PIN or a fingerprint. submitForm or submitFormFingerprint validates the input and then calls
 * performSecureWSTask with the EDIT_CERTIFICATE_EMAIL action. The receiver registered in onResume
 * listens for that same action, and on an OK result it runs editCertificateEmail, which builds a
 * PIN or access-token DTO and sends it through EditEmailTask. The delegate supplies the
 * certificate id and receives the outcome. The visibility of btnApproveFingerprint is the shared
 * state that decides which credential is sent.
 */
package br.gov.tordetra.smartcert.ui.fragments.email;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.models.Certificate;
import br.gov.tordetra.smartcert.models.EditEmailDTO;
import br.gov.tordetra.smartcert.preferences.Preferences;
import br.gov.tordetra.smartcert.refreshers.Results;
import br.gov.tordetra.smartcert.security.ObfuscateKeyInstallation;
import br.gov.tordetra.smartcert.ui.asynctasks.EditEmailTask;
import br.gov.tordetra.smartcert.ui.asynctasks.TaskResult;
import br.gov.tordetra.smartcert.ui.dialogs.SendRecoveryEmailDialog;
import br.gov.tordetra.smartcert.ui.fragments.BaseFragment;
import br.gov.tordetra.smartcert.ui.utils.ClearTextTextWatcher;
import br.gov.tordetra.smartcert.ui.utils.DelayedTextWatcher;
import br.gov.tordetra.smartcert.ui.utils.FingerprintHandler;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public class EmailDefinitionFragment extends BaseFragment implements FingerprintHandler.Callback {

    /**
     * Callbacks to the host. Cancel comes from the Cancel button. onEmailVerification runs after
     * the server accepts the address and gets the trimmed e-mail and the response id.
     * onGetCertificateId is read each time the certificate is loaded.
     */
    public interface EmailDefinitionDelegate {
        void onInformEmailCanceled();
        void onEmailVerification(String email, String urlToRedirect);
        long onGetCertificateId();
    }

    /**
     * Set only by newInstance, and most methods here call it without a null check, so it must be
     * set before onCreateView runs.
     */
    public EmailDefinitionDelegate delegate;

    private ViewPager viewPager;

    private TextInputLayout emailTextInputLayout;
    private TextInputEditText etEmail;

    private TextInputLayout pinTextInputLayout;
    private TextInputEditText etPin;

    private LinearLayout forgotPinLinearLayout;
    private TextView forgotPinTextView;

    /**
     * Created in setUpBroadcastReceiver on every onResume and unregistered in onPause, so results
     * are only handled while the fragment is resumed.
     */
    private BroadcastReceiver sendEmailBradcastReceiver;

    /**
     * Assigned only on API 23 and above, in configureFingerPrintHandler; on older devices it stays
     * null.
     */
    private FingerprintHandler fingerprintHandler;
    private Button btnApprove;
    private Button btnApproveFingerprint;

    public static EmailDefinitionFragment newInstance(EmailDefinitionDelegate delegate) {
        EmailDefinitionFragment fragment = new EmailDefinitionFragment();
        fragment.delegate = delegate;
        return fragment;
    }

    public EmailDefinitionFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_email_definition, container, false);

        // Necessário para a captura dos cliques no background
        setupPopups(view);

        // BaseFragment decides when this runs; it moves focus back to the PIN field, and
        // showKeyboardFocusChangeListener then raises the keyboard.
        setErrorAction(new Runnable() {
            @Override
            public void run() {
                etPin.requestFocus();
            }
        });

        // Botão cancelar
        Button btnDisapprove = view.findViewById(R.id.btnDisapprove);
        btnDisapprove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                delegate.onInformEmailCanceled();
            }
        });

        // Botão aprovar via senha
        btnApprove = view.findViewById(R.id.btnApprove);
        btnApprove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitForm();
            }
        });

        // E-mail
        emailTextInputLayout = view.findViewById(R.id.emailTextInputLayout);
        etEmail = view.findViewById(R.id.etEmail);

        // PIN
        pinTextInputLayout = view.findViewById(R.id.pinTextInputLayout);
        etPin = view.findViewById(R.id.etPIN);

        // Esqueci o PIN
        forgotPinLinearLayout = view.findViewById(R.id.forgotPinLinearLayout);
        forgotPinTextView = view.findViewById(R.id.forgotPinTextView);
        forgotPinTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { showForgotPinDialog(); }
        });

        // Sempre que for dado o foco sobre uma TextField, o teclado deve emergir
        etEmail.setOnFocusChangeListener(showKeyboardFocusChangeListener);
        etPin.setOnFocusChangeListener(showKeyboardFocusChangeListener);

        // Valida os campos após a digitação
        etEmail.addTextChangedListener(new DelayedTextWatcher(getActivity(), new Runnable() {
            @Override
            public void run() {
                validateEmail();
            }
        }));
        etPin.addTextChangedListener(new DelayedTextWatcher(getActivity(), new Runnable() {
            @Override
            public void run() {
                validatePin();
            }
        }));

        // Limpa texto do email
        etEmail.addTextChangedListener(new ClearTextTextWatcher(getActivity(), etEmail));

        // Driving the fingerprint ui
        btnApproveFingerprint = view.findViewById(R.id.btnApproveFingerprint);
        btnApproveFingerprint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitFormFingerprint();
            }
        });

        // Cases that can display forgot pin link
        if (showForgotPinLink()) {
            forgotPinTextView.setVisibility(View.VISIBLE);
        }

        // Prefills the stored recovery e-mail; a null or empty value leaves the field as inflated.
        Certificate certificado = Certificate.findById(Certificate.class, delegate.onGetCertificateId());
        final String email = certificado.emailRecuperacao;
        if (email != null && !email.isEmpty()) { etEmail.setText(email); }

        // Runs last because it may hide the PIN views and buttons looked up above.
        configureFingerPrintHandler();

        return view;
    }

    private boolean showForgotPinLink() {
        Certificate certificado = Certificate.findById(Certificate.class, delegate.onGetCertificateId());
        return certificado.hasEmail();
    }

    /**
     * Loads the certificate again and passes it to SendRecoveryEmailDialog, whose constructor is
     * the only call made.
     */
    private void showForgotPinDialog() {
        Certificate certificado = Certificate.findById(Certificate.class, delegate.onGetCertificateId());
        new SendRecoveryEmailDialog(getActivity(), certificado);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    // Validações

    public void submitForm() {
        // Validate email
        if (!validateEmail()) { return; }

        // Validate pin
        if (!validatePin()) { return; }

        // The e-mail is checked first and returns early, so when both fields are wrong only the
        // e-mail error shows and takes focus.
        hideKeyboard();

        // This action name matches the IntentFilter in setUpBroadcastReceiver, whose OK branch
        // continues with editCertificateEmail.
        performSecureWSTask("EDIT_CERTIFICATE_EMAIL");
    }

    /**
     * Only the e-mail is validated here because the PIN field is hidden in fingerprint mode; a
     * successful scan comes back through onFingerprintAuthenticationSuccess.
     */
    public void submitFormFingerprint() {
        if (!validateEmail()) {return;}

        hideKeyboard();
        this.fingerprintHandler.showFingerprintDialog();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with the registration in onResume, so each resume registers a fresh receiver and
        // nothing is handled while paused.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(sendEmailBradcastReceiver);

        hideKeyboard();
    }

    /**
     * Compares the raw, untrimmed length with Certificate.Emission.PIN_MIN_LENGTH, while
     * editCertificateEmail sends the trimmed PIN; for example, " 12 " counts as four characters
     * here but is sent as "12". On failure it sets the error, requests focus and returns false. On
     * success it disables the error state.
     */
    public boolean validatePin() {
        if (etPin.getText().toString().length() < Certificate.Emission.PIN_MIN_LENGTH) {
            pinTextInputLayout.setError(getString(R.string.message_error_pin_length));
            etPin.requestFocus();
            return false;
        } else {
            pinTextInputLayout.setErrorEnabled(false);
        }

        return true;
    }

    public boolean validateEmail() {
        String email = etEmail.getText().toString().trim();

        if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailTextInputLayout.setError(getString(R.string.message_invalid_email));
            etEmail.requestFocus();
            return false;
        } else {
            emailTextInputLayout.setErrorEnabled(false);
        }

        return true;
    }

    @Override
    protected void setUpBroadcastReceiver() {
        sendEmailBradcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reads the Results value stored under RESULT. OK moves on to the network edit,
                // UPDATE_VERSION goes to showUpdate, and any other value shows the generic e-mail
                // update error.
                Results result = (Results) intent.getSerializableExtra("RESULT");

                switch (result) {
                    case OK:
                        editCertificateEmail();
                        break;
                    case UPDATE_VERSION:
                        showUpdate();
                        break;
                    default: {
                        String errorMessage = context.getResources().getString(R.string.error_email_update);
                        showError(errorMessage);
                        break;
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(sendEmailBradcastReceiver, new IntentFilter("EDIT_CERTIFICATE_EMAIL"));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here rather than in onCreateView matches the unregister in onPause.
        setUpBroadcastReceiver();
    }

    // Envio do novo e-mail

    public void editCertificateEmail() {
        EditEmailDTO editEmailDTO;

        // A visible fingerprint button means fingerprint mode is active, so a decrypted access
        // token is sent instead of the PIN. After a fallback to PIN entry, the fallback runnable
        // hides this button and the PIN branch is taken.
        if (this.btnApproveFingerprint.getVisibility() == View.VISIBLE){
            ObfuscateKeyInstallation obfuscateKeyInstallation = new ObfuscateKeyInstallation(getContext());
            Certificate cert = Certificate.findById(Certificate.class, delegate.onGetCertificateId());
            // The persisted token is looked up by the certificate's installation value and
            // decrypted with that same value.
            String persistedValue = Preferences.instance(getContext()).getTokenCertificate(cert.installation);
            String token = obfuscateKeyInstallation.decryptTokenCertificate(cert.installation, persistedValue);

            EditEmailDTO.EditEmailAccessTokenDTO dto = new EditEmailDTO.EditEmailAccessTokenDTO();
            dto.email = etEmail.getText().toString().trim();
            dto.accessToken = token;

            editEmailDTO = dto;
        } else {
            EditEmailDTO.EditEmailPinDTO dto = new EditEmailDTO.EditEmailPinDTO();
            dto.email = etEmail.getText().toString().trim();
            dto.pin = etPin.getText().toString().trim();

            editEmailDTO = dto;
        }

        new EditEmailTask(getContext()){
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showAguarde(getString(R.string.message_updating_email));
            }

            @Override
            protected void onPostExecute(TaskResult<EditEmailDTO.EditEmailResponseDTO> taskResult) {
                super.onPostExecute(taskResult);

                // On success the waiting screen is replaced, and the delegate gets the trimmed
                // e-mail plus the response id as the redirect value. A 401 is shown as an invalid
                // PIN, a 412 passes the whole result to showError, and any other failure uses the
                // default error.
                if (taskResult.isSuccessful()) {
                    showPrincipal();
                    String email = etEmail.getText().toString().trim();
                    String urlToRedirect = taskResult.getResult().id;
                    delegate.onEmailVerification(email, urlToRedirect);
                }else if (taskResult.getStatusCode() == 401) {
                    showError(getString(R.string.INVALID_PIN));
                }else if (taskResult.getStatusCode() == 412) {
                    showError(taskResult);
                }else {
                    showError();
                }
            }
        }.execute(delegate.onGetCertificateId(), editEmailDTO);
    }

    // Focuses

    private View.OnFocusChangeListener showKeyboardFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean focus) {
            // Forces the keyboard up whenever a field gains focus, including the focus that failed
            // validation requests.
            if (focus) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
            }
        }
    };

    /**
     * Fingerprint mode is turned on only when all of these hold: the API level is 23 or higher,
     * the handler reports biometrics available, and the certificate's fingerprint flag is true,
     * with a null flag counting as false. In that mode the PIN views and PIN button are hidden.
     * The runnable registered here restores them when the handler asks for the PIN instead.
     */
    private void configureFingerPrintHandler() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
            this.fingerprintHandler = new FingerprintHandler(getActivity(), this);
            Certificate cert = Certificate.findById(Certificate.class, delegate.onGetCertificateId());

            if (fingerprintHandler.isBioAuthAvailable() && cert.fingerprint != null && cert.fingerprint){
                this.pinTextInputLayout.setVisibility(View.GONE);
                this.forgotPinLinearLayout.setVisibility(View.GONE);
                this.btnApprove.setVisibility(View.GONE);
                this.btnApproveFingerprint.setVisibility(View.VISIBLE);

                fingerprintHandler.setOnAskInformPinRunnable(new Runnable() {
                    @Override
                    public void run() {
                        pinTextInputLayout.setVisibility(View.VISIBLE);
                        btnApprove.setVisibility(View.VISIBLE);
                        btnApproveFingerprint.setVisibility(View.GONE);
                        forgotPinLinearLayout.setVisibility(View.VISIBLE);

                        etPin.requestFocus();
                        // Posting queues the keyboard request behind the current work, so it runs
                        // after the visibility changes above have been handled.
                        etPin.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.showSoftInput(etPin, InputMethodManager.SHOW_IMPLICIT);
                            }
                        });
                    }
                });
            }
        }
    }

    @Override
    public void onFingerprintAuthenticationSuccess() {
        // Uses the same action as submitForm, so both credential paths meet in the broadcast
        // receiver.
        performSecureWSTask("EDIT_CERTIFICATE_EMAIL");
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the fragment view's window token, so the view must exist; it runs before each
        // submit and in onPause.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }
}
