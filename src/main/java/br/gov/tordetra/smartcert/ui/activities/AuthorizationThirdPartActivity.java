/*
 * Shows a request from another app to authenticate or sign, lets the user pick one of their
 * certificates, and sends an approval by PIN or fingerprint, or a denial. The details fetch and
 * the PIN answer both start performSecureWSTask with an action string. The result comes back as a
 * local broadcast with that same action and is handled by the receivers that onResume registers
 * and onPause removes. The PIN path saves pin and authorized in fields before the task runs, so
 * receiverResponse can build the answer later. The fingerprint path builds an access-token answer
 * and calls authorize directly, and authorize copies the otp from the stored notification before
 * the send task runs.
 */
package br.gov.tordetra.smartcert.ui.activities;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.models.Authentication;
import br.gov.tordetra.smartcert.models.Certificate;
import br.gov.tordetra.smartcert.models.Notification;
import br.gov.tordetra.smartcert.preferences.Preferences;
import br.gov.tordetra.smartcert.refreshers.Results;
import br.gov.tordetra.smartcert.security.ObfuscateKeyInstallation;
import br.gov.tordetra.smartcert.ui.adapters.SimpleCertificatesAdapter;
import br.gov.tordetra.smartcert.ui.asynctasks.AuthRequestThirdPartDetailsTask;
import br.gov.tordetra.smartcert.ui.asynctasks.AuthRequestThirdPartTask;
import br.gov.tordetra.smartcert.ui.asynctasks.TaskResult;
import br.gov.tordetra.smartcert.ui.dialogs.SendRecoveryEmailDialog;
import br.gov.tordetra.smartcert.ui.fragments.AuthorizeActionFragment;
import br.gov.tordetra.smartcert.ui.utils.DelayedTextWatcher;
import br.gov.tordetra.smartcert.ui.utils.FingerprintHandler;
import br.gov.tordetra.smartcert.ui.utils.RecyclerClickListener;
import br.gov.tordetra.smartcert.ui.utils.RecyclerTouchListener;

import com.google.android.material.textfield.TextInputLayout;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthorizationThirdPartActivity extends BaseActivity
        implements AuthorizeActionFragment.Listener,
        FingerprintHandler.Callback {

    /**
     * Receivers for the two broadcast actions. setUpBroadcastReceiver creates them on every
     * onResume and onPause unregisters them, so they only react while this screen is in front.
     */
    private BroadcastReceiver receiverDetails = null;
    private BroadcastReceiver receiverResponse = null;
    /**
     * These hold the typed PIN and the approve or deny choice between onApprove/onDisapprove and
     * the OK broadcast, which receiverResponse reads to build the answer.
     */
    private String pin = null;
    private boolean authorized = false;
    private br.gov.tordetra.smartcert.models.Error error = null;
    private SimpleCertificatesAdapter adapter;
    private RecyclerView listCertificates;
    /**
     * The selected certificate, replaced on each list tap. Approval, fingerprint setup, the
     * forgot-PIN link and authorize all read it; showCertificates sets it in onCreate before
     * configureFingerPrintHandler and showForgotPinLink use it.
     */
    private Certificate certificate;
    /**
     * The request being answered. It is built only when the idSolicitacao extra is present and is
     * passed to both the details task and the send task.
     */
    private Authentication authentication;
    private TextView txtBody, txtHeader, txtTitulo;
    private TextInputLayout pinTextInputLayout;
    private EditText txtPin;
    private Button btnApprove, btnApproveFingerprint, btnDisapprove;

    private LinearLayout forgotPinLinearLayout;
    private TextView forgotPinTextView;

    /**
     * Created only on Android M and later; on older versions it stays null.
     */
    private FingerprintHandler fingerprintHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_third_part_authorization);

        txtBody = findViewById(R.id.txtBody);
        txtHeader = findViewById(R.id.txtHeader);
        txtTitulo = findViewById(R.id.txtTitulo);
        txtPin = findViewById(R.id.etPIN);
        btnApprove = findViewById(R.id.btnApprove);
        btnApproveFingerprint = findViewById(R.id.btnApproveFingerprint);
        btnDisapprove = findViewById(R.id.btnDisapprove);
        pinTextInputLayout = findViewById(R.id.pinTextInputLayout);

        forgotPinLinearLayout = findViewById(R.id.forgotPinLinearLayout);
        forgotPinTextView = findViewById(R.id.forgotPinTextView);

        // Opens the fingerprint prompt; a successful read comes back through
        // onFingerprintAuthenticationSuccess.
        btnApproveFingerprint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fingerprintHandler.showFingerprintDialog();
            }
        });

        btnApprove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitForm();
            }
        });

        // Denial takes the PIN field as it is, without validatePin, and goes through the same
        // secure task as approval with authorized set to false.
        btnDisapprove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDisapprove(txtPin.getText().toString());
            }
        });

        // All four values come from the launching intent's extras. tipo picks the layout below and
        // authorize reads it again to find the notification.
        String tipo = getIntent().getExtras().getString("tipo");
        String idSolicitacao = getIntent().getExtras().getString("idSolicitacao");
        String nomeAplicativo = getIntent().getExtras().getString("nomeAplicativo");
        String ni = getIntent().getExtras().getString("ni");

        // The recycler must be prepared before showCertificates sets its adapter. showCertificates
        // also replaces any certificate picked there with the first one whose ni matches.
        prepareRecyclerView();
        showCertificates(ni);

        if (idSolicitacao != null) {
            authentication = new Authentication();
            // Long.valueOf parses the id string, so a non-numeric idSolicitacao raises
            // NumberFormatException.
            authentication.setId(Long.valueOf(idSolicitacao));
            authentication.type = tipo;

            // A signing request keeps the title and body visible, and getDetails fills them once
            // the details task broadcasts OK. An authentication request has no details, so both
            // are hidden.
            if (tipo.equals("assinatura_aplicativo")) {
                txtHeader.setText(getString(R.string.text_ask_third_part_sign, nomeAplicativo));
                performSecureWSTask("AUTHORIZATION_THIRD_PART_DETAILS");
                txtTitulo.setVisibility(View.VISIBLE);
                txtBody.setVisibility(View.VISIBLE);
            }

            if (tipo.equals("autenticacao_aplicativo")) {
                txtHeader.setText(getString(R.string.text_ask_third_part_authorization, nomeAplicativo));
                txtTitulo.setVisibility(View.GONE);
                txtBody.setVisibility(View.GONE);
            }
        } else {
            // Without a request id nothing is prepared for answering, and the toast fills the
            // message's two arguments with empty strings.
            Toast.makeText(this, getString(R.string.message_error_unknown_auth, "", ""), Toast.LENGTH_LONG).show();
        }

        forgotPinTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AuthorizationThirdPartActivity.this.showForgotPinDialog();
            }
        });
        // The link is only ever made visible here, based on the certificate selected at this
        // point; tapping another certificate later does not change it.
        if(AuthorizationThirdPartActivity.this.showForgotPinLink()){
            forgotPinTextView.setVisibility(View.VISIBLE);
        }

        // validatePin also runs from typing, so errors show while the user edits and not only on
        // submit.
        txtPin.addTextChangedListener(new DelayedTextWatcher(this, new Runnable() {
            @Override
            public void run() {
                validatePin();
            }
        }));

        // Runs after showCertificates so that certificate is set; its fingerprint flag decides
        // between PIN mode and fingerprint mode.
        configureFingerPrintHandler();

        // This is only a reminder. onApprove and the fingerprint approval still refuse the selected
        // certificate while its PIN check is pending.
        if (!Certificate.listWithPinCheckRequired().isEmpty()) {
            Toast.makeText(this, getString(R.string.message_certificate_pin_check_required), Toast.LENGTH_LONG).show();
            showCheckPinPopup();
        }
    }

    /**
     * Método que levanta a activity de confirmação do PIN.
     */
    private void showCheckPinPopup() {
        // CheckPinActivity opens only when at least one certificate still needs its PIN checked; a
        // null or empty list does nothing.
        List<Certificate> certificates = Certificate.listWithPinCheckRequired();

        if (certificates != null && certificates.size() > 0) {
            startActivity(new Intent(this, CheckPinActivity.class));
        }
    }

    private void submitForm() {
        // The same checks the text watcher runs must pass first, so an empty or too-short PIN
        // never reaches onApprove.
        if (!validatePin()) {
            return;
        }
        onApprove(txtPin.getText().toString());
    }

    private boolean validatePin() {
        // The checks apply only while the PIN field is visible; in fingerprint mode it is GONE and
        // validation passes. The empty check trims the text but the length check does not. For
        // example, if PIN_MIN_LENGTH were 6, six spaces fail the first check and "12345" fails the
        // second.
        if (pinTextInputLayout.getVisibility() == View.VISIBLE && (txtPin.getText().toString().trim().isEmpty())) {
            pinTextInputLayout.setError(getString(R.string.message_error_pin_empty));
            txtPin.requestFocus();
            return false;
        } else if (pinTextInputLayout.getVisibility() == View.VISIBLE && (txtPin.getText().length() < Certificate.Emission.PIN_MIN_LENGTH)) {
            pinTextInputLayout.setError(getString(R.string.message_error_pin_length));
            txtPin.requestFocus();
            return false;
        } else {
            // Turning errors off clears the message set by either branch above.
            pinTextInputLayout.setErrorEnabled(false);
        }

        return true;
    }

    public void showForgotPinDialog(){
        // The dialog gets whichever certificate is selected at the moment of the tap.
        new SendRecoveryEmailDialog(this, this.certificate);
    }

    public boolean showForgotPinLink(){
        return  this.certificate.hasEmail();
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void configureFingerPrintHandler() {
        // Below Android M no handler is made, so the PIN field and the approve buttons keep the
        // visibility the layout gives them.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        fingerprintHandler = new FingerprintHandler(this, this);
        // Fingerprint mode needs biometric auth available on the device and the selected
        // certificate flagged for fingerprint; a null flag counts as off.
        if (fingerprintHandler.isBioAuthAvailable()) {
            if (certificate.fingerprint != null && certificate.fingerprint.booleanValue()) {
                pinTextInputLayout.setVisibility(View.GONE);
                forgotPinLinearLayout.setVisibility(View.GONE);
                btnApprove.setVisibility(View.GONE);
                btnApproveFingerprint.setVisibility(View.VISIBLE);

                // Runs when the user chooses to type the PIN instead. It restores the PIN
                // controls, hides the fingerprint button and opens the keyboard. The keyboard
                // request is posted so it runs after the field has taken focus.
                fingerprintHandler.setOnAskInformPinRunnable(new Runnable() {
                    @Override
                    public void run() {
                        pinTextInputLayout.setVisibility(View.VISIBLE);
                        btnApprove.setVisibility(View.VISIBLE);
                        forgotPinLinearLayout.setVisibility(View.VISIBLE);
                        btnApproveFingerprint.setVisibility(View.GONE);
                        txtPin.requestFocus();
                        txtPin.post(new Runnable() {
                            public void run() {
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.showSoftInput(txtPin, InputMethodManager.SHOW_IMPLICIT);
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Decrypts the stored certificate token for the selected installation and sends it as an
     * access-token answer. This skips the PIN and the secure WS task that onApprove uses.
     */
    @Override
    public void onFingerprintAuthenticationSuccess() {
        // As in onApprove, approval waits for the certificate's pending PIN check.
        if (certificate.isPinCheckRequired()) {
            Toast.makeText(this, getString(R.string.message_certificate_pin_check_required), Toast.LENGTH_LONG).show();
            return;
        }
        Preferences pref = Preferences.instance(this);
        String tokenCert = pref.getTokenCertificate(certificate.installation);
        ObfuscateKeyInstallation obfuscateKeyInstallation = new ObfuscateKeyInstallation(this);
        String tokenCertification = obfuscateKeyInstallation.decryptTokenCertificate(certificate.installation, tokenCert);
        Authentication.AnswerThirdPartAccessToken answer = new Authentication.AnswerThirdPartAccessToken();
        answer.accessToken = tokenCertification;
        this.authorize(true, answer);
    }

    /**
     * Builds a horizontal list of certificates whose PIN has been checked and selects the entry
     * automatically when there is exactly one. A tap updates both the selected certificate and the
     * highlighted item.
     */
    private void prepareRecyclerView() {
        LinearLayoutManager layoutManager
                = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);

        listCertificates = findViewById(R.id.listCertificates);
        listCertificates.setItemAnimator(new DefaultItemAnimator());
        listCertificates.setLayoutManager(layoutManager);
        // A maximum of zero for view type 0 keeps the pool from holding item views of that type,
        // so they are not reused between positions.
        listCertificates.getRecycledViewPool().setMaxRecycledViews(0, 0);
        listCertificates.addOnItemTouchListener(new RecyclerTouchListener(getApplication(), listCertificates, new RecyclerClickListener() {
            @Override
            public void onClick(View view, final int position) {
                // If the adapter lookup throws ClassCastException, it is ignored and the previous
                // selection stays.
                try {
                    certificate = adapter.getCertificate(position);
                    adapter.selectItem(position);
                } catch (ClassCastException ignored) {
                }
            }

            @Override
            public void onLongClick(View view, int position) {
            }
        }));

        List<Certificate> certificates = Certificate.listWithPinChecked();
        SimpleCertificatesAdapter certificatesAdapter = new SimpleCertificatesAdapter(this, certificates);
        if (certificates.size() == 1) {
            certificate = certificates.get(0);
            certificatesAdapter.selectItem(0);
        }

        listCertificates.setAdapter(certificatesAdapter);
    }

    private void showCertificates(String ni) {
        // Lists the certificates whose ni column equals the extra; at least one row is expected,
        // since the first becomes the selected certificate. This adapter replaces the one set in
        // prepareRecyclerView, and it is the one the tap listener and onResume use.
        List<Certificate> certificates = Certificate.findWithQuery(Certificate.class, "SELECT * FROM CERTIFICATE WHERE ni=?", ni);
        adapter = new SimpleCertificatesAdapter(getApplicationContext(), certificates);
        certificate = certificates.get(0);
        adapter.selectItem(0);
        listCertificates.setAdapter(adapter);
    }

    /**
     * receiverDetails calls this on an OK broadcast. It fills the title and body from the returned
     * details and closes any popup, or shows the task's error.
     */
    private void getDetails() {

        new AuthRequestThirdPartDetailsTask(this) {
            @Override
            protected void onPostExecute(TaskResult<Authentication> result) {
                if (result.isSuccessful()) {
                    Authentication details = result.getResult();
                    txtBody.setText(details.description);
                    txtTitulo.setText(details.title);
                    showPrincipal();
                } else {
                    showError(result);
                }
            }
        }.execute(authentication);
    }

    /**
     * Builds the final answer on authentication and sends it. The saved notification is found by
     * matching its JSON message text on both request id and type. For example, id 42 with type
     * autenticacao_aplicativo matches a message containing "idSolicitacao":"42" and
     * "typeNotification":"autenticacao_aplicativo". At least one match is expected, and the first
     * one supplies the otp.
     */
    private void authorize(boolean authorized, Authentication.AnswerThirdPart answerThirdPart) {
        String tipo = getIntent().getExtras().getString("tipo");
        String idSolicitacao = getIntent().getExtras().getString("idSolicitacao");

        List<Notification> notifications =
                Notification.findWithQuery(Notification.class,
                        "SELECT * FROM notification WHERE message like ? and message like ?",
                        "%\"idSolicitacao\":\"" + idSolicitacao + "\"%",
                        "%\"typeNotification\":\"" + tipo + "\"%");
        Notification notification = notifications.get(0);
        JSONObject message = notification.getJSONMessage();

        // The answer object has to be attached first, because certificateId and otp are written
        // onto it below.
        authentication.answerThirdPart = answerThirdPart;
        authentication.authorized = authorized;
        authentication.answerThirdPart.certificateId = certificate.getId();
        // If the message has no otp field, the answer's otp is set to null and authentication.otp
        // keeps its earlier value.
        try {
            authentication.answerThirdPart.otp = message.getString("otp");
            Authentication.OTP otp = new Authentication.OTP();
            otp.otp = authentication.answerThirdPart.otp;
            authentication.otp = otp;
        } catch (JSONException e) {
            authentication.answerThirdPart.otp = null;
        }

        // Two cases count as sent: a successful result, and a failed one whose status code is
        // still 200. Both show the toast, close popups and finish the activity. Any other failure
        // keeps the screen open and shows the error dialog with a back action label.
        new AuthRequestThirdPartTask(this) {
            @Override
            protected void onPreExecute() {
                showAguarde(getString(R.string.message_authorization_send_response));
            }

            @Override
            protected void onPostExecute(TaskResult<Boolean> result) {
                if (result.isSuccessful()) {
                    Toast.makeText(AuthorizationThirdPartActivity.this,
                            R.string.message_authorization_success_sent, Toast.LENGTH_SHORT).show();
                    showPrincipal();
                    AuthorizationThirdPartActivity.this.finish();
                } else {

                    if (result.getStatusCode() == 200) {
                        Toast.makeText(AuthorizationThirdPartActivity.this,
                                R.string.message_authorization_success_sent, Toast.LENGTH_SHORT).show();
                        showPrincipal();
                        AuthorizationThirdPartActivity.this.finish();
                    } else {
                        error = result.getError();
                        setErrorActionText("Voltar");
                        showError(result);
                    }
                }
            }
        }.execute(authentication);
    }

    @Override
    public void onApprove(String pin) {
        // If the certificate is waiting for its PIN check, approval is blocked and nothing is
        // stored or sent.
        if (certificate.isPinCheckRequired()) {
            Toast.makeText(this, getString(R.string.message_certificate_pin_check_required), Toast.LENGTH_LONG).show();
        } else {
            this.authorized = true;
            this.pin = pin;
            // The answer is built later, in receiverResponse, once this task broadcasts OK with
            // the same action.
            performSecureWSTask("AUTHORIZATION_THIRD_PART_ACTIVITY");
        }
    }

    @Override
    public void onDisapprove(String pin) {
        // Denial goes ahead whatever the certificate's PIN-check state.
        this.authorized = false;
        this.pin = pin;
        performSecureWSTask("AUTHORIZATION_THIRD_PART_ACTIVITY");
    }

    //Responsável por informar a respota de sucesso ou não
    @Override
    protected void setUpBroadcastReceiver() {
        // On OK, the PIN and choice saved by onApprove or onDisapprove become a PIN answer for
        // authorize. UPDATE_VERSION shows the update dialog, and any other result is shown as a
        // no-connection error.
        receiverResponse = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Results result = (Results) intent.getSerializableExtra("RESULT");

                switch (result) {
                    case OK:
                        Authentication.AnswerThirdPartPin answerThirdPartPin = new Authentication.AnswerThirdPartPin();
                        answerThirdPartPin.certificatePin = pin;
                        authorize(authorized, answerThirdPartPin);
                        break;
                    case UPDATE_VERSION:
                        showUpdate();
                        break;
                    default:

                        String dicaErro = context.getResources().getString(R.string.message_error_no_connection);

                        showError(dicaErro);
                }
            }
        };

        // Handles the details action that onCreate starts for signing requests; an OK result leads
        // to getDetails.
        receiverDetails = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Results result = (Results) intent.getSerializableExtra("RESULT");

                switch (result) {
                    case OK:
                        getDetails();
                        break;
                    case UPDATE_VERSION:
                        showUpdate();
                        break;
                    default:

                        String dicaErro = context.getResources().getString(R.string.message_error_no_connection);

                        showError(dicaErro);
                }
            }
        };

        // The filter actions are the same strings passed to performSecureWSTask, which is how each
        // result reaches its receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiverResponse, new IntentFilter("AUTHORIZATION_THIRD_PART_ACTIVITY"));
        LocalBroadcastManager.getInstance(this).registerReceiver(receiverDetails, new IntentFilter("AUTHORIZATION_THIRD_PART_DETAILS"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receivers are rebuilt and registered on each resume, to pair with the unregister
        // calls in onPause.
        setUpBroadcastReceiver();
        adapter.notifyDataSetChanged();
        // Opens UpdateLegacyActivity whenever the preferences show the app has never been
        // reliable.
        checkNeedsUpdateLegacy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Hides the keyboard for the PIN field before leaving, but only if it was shown
        // implicitly.
        imm.hideSoftInputFromWindow(txtPin.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
        // Unregistering here pairs with registration in onResume, so no result is handled while
        // paused and each receiver is registered only once at a time.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverResponse);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverDetails);
    }
}
