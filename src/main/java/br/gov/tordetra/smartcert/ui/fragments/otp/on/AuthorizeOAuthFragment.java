/*
 * Shows a pending OAuth authorization request for one chosen certificate and lets the user approve
 * it with a PIN or biometrics, or deny it. Once setChosenCertificate supplies the certificate and
 * the request arguments, the certificate card is filled in. An info task, picked by the "source"
 * argument, then loads the browser or app request details into the screen. Approve and deny first
 * run performSecureWSTask, and receivers registered in onResume under the same action names then
 * pass the stored credential or the token to the authorize or deny task. The outcome either
 * returns a result to the calling activity when the request was exported, or navigates to the main
 * menu.
 */
package br.gov.tordetra.smartcert.ui.fragments.otp.on;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.models.AuthorizeAppJSON;
import br.gov.tordetra.smartcert.models.AuthorizeBrowserJSON;
import br.gov.tordetra.smartcert.models.BrowserCredential;
import br.gov.tordetra.smartcert.models.Certificate;
import br.gov.tordetra.smartcert.models.Ni;
import br.gov.tordetra.smartcert.models.PeriodDTO;
import br.gov.tordetra.smartcert.preferences.Preferences;
import br.gov.tordetra.smartcert.refreshers.Results;
import br.gov.tordetra.smartcert.security.GenerateKeyOAuth;
import br.gov.tordetra.smartcert.security.ObfuscateKeyInstallation;
import br.gov.tordetra.smartcert.ui.activities.GeralActivity;
import br.gov.tordetra.smartcert.ui.asynctasks.AuthorizeInfoAppTask;
import br.gov.tordetra.smartcert.ui.asynctasks.AuthorizeInfoBrowserTask;
import br.gov.tordetra.smartcert.ui.asynctasks.DenyAuthorizeTask;
import br.gov.tordetra.smartcert.ui.asynctasks.OAuthAuthorizeTask;
import br.gov.tordetra.smartcert.ui.asynctasks.TaskResult;
import br.gov.tordetra.smartcert.ui.dialogs.SendRecoveryEmailDialog;
import br.gov.tordetra.smartcert.ui.fragments.BaseFragment;
import br.gov.tordetra.smartcert.ui.fragments.MenuPrincipalFragment;
import br.gov.tordetra.smartcert.ui.utils.DelayedTextWatcher;
import br.gov.tordetra.smartcert.ui.utils.ErrorHandler;
import br.gov.tordetra.smartcert.ui.utils.FingerprintHandler;
import br.gov.tordetra.smartcert.utils.Dates;

import com.google.android.material.textfield.TextInputLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Implements FingerprintHandler.Callback so that a successful biometric check arrives in
 * onFingerprintAuthenticationSuccess, the biometric counterpart of onApproveAction.
 */
public class AuthorizeOAuthFragment extends BaseFragment implements FingerprintHandler.Callback {


    /**
     * Built by onApproveAction or onFingerprintAuthenticationSuccess and read later by the
     * authorize receiver, so it must be set before the AUTHORIZATION_OAUTH_AUTHORIZE result
     * arrives.
     */
    private BrowserCredential credential;
    private AuthorizeBrowserJSON authorizeBrowserInfo;
    private AuthorizeAppJSON authorizeAppInfo;
    private TextView header;
    private TextView body;
    private EditText textPin;
    private TextInputLayout pinTextInputLayout;
    private Button approve;
    private Button disapprove;
    /**
     * Request token from the "tokenAuth" argument. In the app flow it is replaced by the
     * x-token-auth response header, and it feeds both the OTP hash and the deny task.
     */
    private String tokenAuth;
    /**
     * Null until setChosenCertificate runs, so updateInfoScreen, getFields and the task callbacks
     * all depend on that call having happened first.
     */
    private Bundle arguments;
    private Certificate certificate;
    private TextWatcher textPinChangeWatcher;
    private Button approveFingerprint;
    private FingerprintHandler fingerprintHandler;
    private LinearLayout forgotPinLinearLayout;
    private TextView forgotPinTextView;
    private TextView applicationNameTextView;
    /**
     * Set to true only for the "qrcode" and "web" sources. setupUIWithBrowserAppScenario applies
     * the scope-specific layout only when it is set.
     */
    private Boolean isBrowserScenario;
    private Button decSessionLength;
    private Button incSessionLength;
    private TextView sessionLengthTextView;
    /**
     * Index into sessionLengths chosen with the arrows. It is reset to 0 whenever a new non-empty
     * list is loaded.
     */
    private int currentSessionLengthIndex;
    /**
     * Periods offered for a signature session. Null means no period is sent on approval and the
     * arrow actions do nothing.
     */
    private List<PeriodDTO> sessionLengths;

    private LinearLayout sessionInfoLayout;

    private TextView scopeMessageTextView;
    private LinearLayout sessionLengthLayout;
    /**
     * Both receivers are rebuilt and registered in onResume and unregistered in onPause, so
     * results that arrive while paused are not handled here.
     */
    private BroadcastReceiver oAuthAuthorizeReceiver = null;
    private BroadcastReceiver oAuthDenyReceiver = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_authorize_oauth, container, false);

        setupPopups(rootView);

        header = rootView.findViewById(R.id.txtHeader);
        body = rootView.findViewById(R.id.txtBody);
        approve = rootView.findViewById(R.id.btnApprove);
        approveFingerprint = rootView.findViewById(R.id.btnApproveFingerprint);
        disapprove = rootView.findViewById(R.id.btnDisapprove);
        textPin = rootView.findViewById(R.id.etPIN);
        pinTextInputLayout = rootView.findViewById(R.id.pinTextInputLayout);
        forgotPinLinearLayout = rootView.findViewById(R.id.forgotPinLinearLayout);
        forgotPinTextView = rootView.findViewById(R.id.forgotPinTextView);

        sessionInfoLayout = rootView.findViewById(R.id.layoutSessionInfo);
        applicationNameTextView = rootView.findViewById(R.id.txtApplicationName);
        scopeMessageTextView = rootView.findViewById(R.id.txtScopeMessage);
        sessionLengthLayout = rootView.findViewById(R.id.layoutSessionLength);
        decSessionLength = rootView.findViewById(R.id.btnDecSessionLength);
        incSessionLength = rootView.findViewById(R.id.btnIncSessionLength);
        sessionLengthTextView = rootView.findViewById(R.id.txtSessionLength);


        // When showError is displayed, its action goes back through the activity. authorize
        // relabels this action before showing its own error.
        setErrorAction(new Runnable() {
            @Override
            public void run() {
                getActivity().onBackPressed();
            }
        });

        disapprove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDenyAction();
            }
        });

        approveFingerprint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // fingerprintHandler is created by configureFingerPrintHandler, which runs from
                // setChosenCertificate, so this click relies on that call having happened.
                fingerprintHandler.showFingerprintDialog();
            }
        });

        approve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onApproveAction();
            }
        });

        getActivity().setTitle(R.string.fragment_otp_title);

        forgotPinTextView.setOnClickListener(view -> showForgotPinDialog());
        decSessionLength.setOnClickListener(view -> decSessionAction());
        incSessionLength.setOnClickListener(view -> incSessionAction());

        // Reset to the app case here. updateInfoScreen sets it to true for browser sources before
        // the info task runs.
        this.isBrowserScenario = false;
        return rootView;
    }

    /**
     * Moves to the previous period. At index 0 nothing happens, so the index never goes below
     * zero.
     */
    private void decSessionAction() {
        if (sessionLengths == null) {
            return;
        }

        if (currentSessionLengthIndex > 0 ) {
            currentSessionLengthIndex--;
            updateSessionUI();
        }
    }

    private void incSessionAction() {
        if (sessionLengths == null) {
            return;
        }

        // With three periods the index stops at 2: from 2 the test 2 < 2 fails and nothing
        // changes.
        if (currentSessionLengthIndex < sessionLengths.size() - 1) {
            currentSessionLengthIndex++;
            updateSessionUI();
        }
    }

    /**
     * Fills in the application, scope message and session section from the browser info. It stops
     * quietly, with nothing shown, if the info, its scope, the certificate or its ni is missing,
     * because the ni length is needed below. The common part is shown in any scenario; the
     * per-scope messages and the session arrows are applied only when isBrowserScenario is true.
     */
    private void setupUIWithBrowserAppScenario(AuthorizeBrowserJSON authorizeBrowserJSON) {
        if (authorizeBrowserJSON == null) {
            return;
        }

        authorizeBrowserInfo = authorizeBrowserJSON;

        AuthorizeBrowserJSON.ScopeType scopeType = authorizeBrowserInfo.getScope();

        if (scopeType == null) {
            return;
        }

        if (certificate == null) {
            return;
        }

        String certificateNi = certificate.ni;

        if (certificateNi == null) {
            return;
        }

        // The application name is shown with the environment in parentheses, for example "Portal
        // (production)".
        applicationNameTextView.setText(authorizeBrowserJSON.getApplication() + " (" + authorizeBrowserJSON.getEnviroment() + ")");

        // This server message is the default text; a fixed string replaces it for each known scope
        // below.
        scopeMessageTextView.setText(authorizeBrowserJSON.getScope().getMessage());
        sessionInfoLayout.setVisibility(View.VISIBLE);

        // The forgot-PIN link is offered only when the certificate has an email.
        if (certificate.hasEmail()) {
            forgotPinTextView.setVisibility(View.VISIBLE);
        }

        if (!isBrowserScenario) return;

        // SINGLE_SIGNATURE, AUTHENTICATION_SESSION and MULTI_SIGNATURE hide the period selector
        // and leave sessionLengths as it was. Only SIGNATURE_SESSION loads a period list.
        switch (scopeType) {
            case SINGLE_SIGNATURE: {
                sessionLengthLayout.setVisibility(View.GONE);
                scopeMessageTextView.setText(getString(R.string.single_signature_oauth_message));
            }
            break;

            case AUTHENTICATION_SESSION: {
                sessionLengthLayout.setVisibility(View.GONE);
                scopeMessageTextView.setText(getString(R.string.authentication_session_oauth_message));
            }
            break;

            case SIGNATURE_SESSION: {
                scopeMessageTextView.setText(getString(R.string.signature_session_oauth_message));

                // CPF (11 digits) or CNPJ (14 digits) decides which periods apply
                if (certificateNi.length() == Ni.NI_TYPE_CPF_LEN) {
                    this.sessionLengths = authorizeBrowserJSON.getPeriodosPF();
                } else if (certificateNi.length() == Ni.NI_TYPE_CNPJ_LEN) {
                    this.sessionLengths = authorizeBrowserJSON.getPeriodosPJ();
                } else {
                    // An ni of any other length gets no periods.
                    this.sessionLengths = null;
                }

                if (sessionLengths != null && !sessionLengths.isEmpty()) {
                    // Starting at the first period means a fresh list always shows the first
                    // label, with the decrease arrow hidden.
                    currentSessionLengthIndex = 0;
                    sessionLengthLayout.setVisibility(View.VISIBLE);
                    updateSessionUI();
                } else {
                    // An empty list counts as none, so approving sends no period.
                    this.sessionLengths = null;
                    sessionLengthLayout.setVisibility(View.GONE);
                }
            }
            break;

            case MULTI_SIGNATURE: {
                scopeMessageTextView.setText(getString(R.string.multi_signature_oauth_message));
                sessionLengthLayout.setVisibility(View.GONE);
            }
            break;

            default:
                break;
        }
    }

    /**
     * Hides any arrow that cannot move further and shows the selected label. With three periods,
     * index 0 hides decrease, index 1 shows both, and index 2 hides increase. INVISIBLE keeps each
     * arrow's space in the layout. Callers must make sure sessionLengths is non-null and
     * non-empty.
     */
    private void updateSessionUI() {
        if (currentSessionLengthIndex == 0) {
            decSessionLength.setVisibility(View.INVISIBLE);
        } else {
            decSessionLength.setVisibility(View.VISIBLE);
        }

        if (currentSessionLengthIndex >= sessionLengths.size() - 1) {
            incSessionLength.setVisibility(View.INVISIBLE);
        } else {
            incSessionLength.setVisibility(View.VISIBLE);
        }

        sessionLengthTextView.setText(sessionLengths.get(currentSessionLengthIndex).getLabel());
    }

    /**
     * Denying also goes through performSecureWSTask. Its broadcast reaches oAuthDenyReceiver,
     * which then runs denyAuthorize.
     */
    private void onDenyAction() {
        performSecureWSTask("AUTHORIZATION_OAUTH_DENY");
    }

    /**
     * Builds a PIN credential and starts the secure check; the authorize receiver sends this
     * credential later. The OTP is generateHash over tokenAuth and the installation key unmasked
     * from the certificate, so tokenAuth must already hold its final value, including the header
     * value in the app flow.
     */
    private void onApproveAction() {
        if (!validatePin())
            return;

        BrowserCredential.BrowserCredentialPin c = new BrowserCredential.BrowserCredentialPin();
        ObfuscateKeyInstallation oki = new ObfuscateKeyInstallation(getContext());
        GenerateKeyOAuth key = new GenerateKeyOAuth();
        String keyInstalation = oki.unmaskKeyInstallation(certificate);
        c.setPin(textPin.getText().toString());
        c.setTokenAuth(tokenAuth);
        c.setInstallation(certificate.installation);
        c.setOtp(key.generateHash(tokenAuth, keyInstalation));

        // The chosen period's code is added only when a signature-session list is loaded.
        if (sessionLengths != null) {
            c.setPeriodoSignatureSession(sessionLengths.get(currentSessionLengthIndex).getCodigo());
        }

        // Kept in the field because the request is sent later, from the broadcast receiver, not
        // from here.
        credential = c;

        performSecureWSTask("AUTHORIZATION_OAUTH_AUTHORIZE");
    }

    /**
     * The checks apply only while the PIN field is visible; in biometric mode the field is gone
     * and this returns true. A blank or whitespace-only PIN gives the empty error. Otherwise an
     * untrimmed length under PIN_MIN_LENGTH gives the length error. Passing clears any earlier
     * error.
     */
    private boolean validatePin() {
        if (pinTextInputLayout.getVisibility() == View.VISIBLE && textPin.getText().toString().trim().isEmpty()) {
            pinTextInputLayout.setError(getString(R.string.message_error_pin_empty));
            textPin.requestFocus();
            return false;
        }

        if (pinTextInputLayout.getVisibility() == View.VISIBLE && textPin.getText().length() < Certificate.Emission.PIN_MIN_LENGTH) {
            pinTextInputLayout.setError(getString(R.string.message_error_pin_length));
            textPin.requestFocus();
            return false;
        }

        pinTextInputLayout.setErrorEnabled(false);
        return true;
    }

    /**
     * Uses the certificate set by setChosenCertificate.
     */
    public void showForgotPinDialog() {
        new SendRecoveryEmailDialog(getActivity(), certificate);

    }

    /**
     * Switches to biometric approval on API 23 or higher when isBioAuthAvailable is true and the
     * certificate's fingerprint is true. The PIN field, the forgot-PIN row and the PIN approve
     * button are hidden in favour of the fingerprint button. Otherwise the PIN layout stays as
     * inflated.
     */
    private void configureFingerPrintHandler() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.fingerprintHandler = new FingerprintHandler(getActivity(), this);

            if (fingerprintHandler.isBioAuthAvailable() && certificate.fingerprint != null && certificate.fingerprint == true) {
                pinTextInputLayout.setVisibility(View.GONE);
                forgotPinLinearLayout.setVisibility(View.GONE);
                approve.setVisibility(View.GONE);
                approveFingerprint.setVisibility(View.VISIBLE);

                // fall back to PIN entry when the user asks for it
                fingerprintHandler.setOnAskInformPinRunnable(new Runnable() {
                    @Override
                    public void run() {
                        pinTextInputLayout.setVisibility(View.VISIBLE);
                        approve.setVisibility(View.VISIBLE);
                        forgotPinLinearLayout.setVisibility(View.VISIBLE);
                        approveFingerprint.setVisibility(View.GONE);

                        // Focus is requested first and the keyboard is shown in a posted runnable,
                        // after the field has become visible again.
                        textPin.requestFocus();
                        textPin.post(new Runnable() {
                            @Override
                            public void run() {
                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.showSoftInput(textPin, InputMethodManager.SHOW_IMPLICIT);
                            }
                        });
                    }
                });
            }
        }
    }

    private void updateBioUI() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Receivers are registered on each resume to pair with the unregister calls in onPause.
        setUpBroadcastReceiver();

        FragmentActivity activity = getActivity();

        if (activity == null) {
            return;
        }

        // A new watcher is made on every resume and removed in onPause, so only one is attached at
        // a time. Its action re-runs validatePin as the user types.
        textPinChangeWatcher = new DelayedTextWatcher(activity, new Runnable() {
            @Override
            public void run() {
                validatePin();
            }
        });

        textPin.addTextChangedListener(textPinChangeWatcher);
    }

    @Override
    public void onPause() {
        super.onPause();
        InputMethodManager imm =
                (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard before the fragment leaves the foreground.
        imm.hideSoftInputFromWindow(this.textPin.getWindowToken(), InputMethodManager.SHOW_IMPLICIT);

        if(textPinChangeWatcher != null){
            textPin.removeTextChangedListener(textPinChangeWatcher);
        }
        // A result broadcast while paused finds no receiver here, so it does not act on a hidden
        // screen.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(oAuthAuthorizeReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(oAuthDenyReceiver);
    }

    /**
     * Sends the credential to the authorize task and shows the wait screen meanwhile. On success,
     * an exported request returns RESULT_OK with redirect_uri set to the task's result string and
     * finishes the activity; otherwise the main menu is shown. In both cases backPress is reset to
     * 0 and a success toast appears. On failure the error screen's action reads "Voltar" and runs
     * the back action set in onCreateView.
     */
    private void authorize(BrowserCredential browserCredential) {
        new OAuthAuthorizeTask(getContext()) {

            @Override
            protected void onPreExecute() {
                showAguarde();
            }

            @Override
            protected void onPostExecute(TaskResult<String> taskResult) {
                showPrincipal();

                final GeralActivity activity = (GeralActivity) getActivity();
                // getBoolean returns false for a missing key, so without "exported" the in-app
                // path is taken.
                Boolean exported = arguments.getBoolean("exported");
                if (taskResult.isSuccessful()) {
                    if (exported != null && exported) {
                        Intent intent = new Intent();
                        intent.putExtra("redirect_uri", taskResult.getResult());
                        GeralActivity.backPress = 0;
                        activity.setResult(Activity.RESULT_OK, intent);
                        activity.finish();
                    } else {
                        GeralActivity.backPress = 0;
                        activity.navigateToFragment(new MenuPrincipalFragment(), false);
                    }
                    Toast.makeText(AuthorizeOAuthFragment.this.getContext(), R.string.message_authorization_success_sent, Toast.LENGTH_SHORT).show();
                } else {
                    setErrorActionText("Voltar");
                    showError(taskResult);
                }
            }
        }.execute(browserCredential);
    }

    /**
     * Sends tokenAuth to the deny task. On success, an exported request returns RESULT_OK with
     * code "access_denied" and an empty msg, so the caller gets a normal result saying the user
     * refused; otherwise the main menu is shown. Failures go to ErrorHandler with the activity.
     */
    private void denyAuthorize() {
        new DenyAuthorizeTask(getContext()) {
            @Override
            protected void onPreExecute() {
                showAguarde();
            }

            @Override
            protected void onPostExecute(TaskResult<Void> taskResult) {
                showPrincipal();

                final GeralActivity activity = (GeralActivity) getActivity();
                Boolean exported = arguments.getBoolean("exported");
                if (taskResult.isSuccessful()) {
                    if (exported != null && exported) {
                        Intent intent = new Intent();
                        intent.putExtra("code", "access_denied");
                        intent.putExtra("msg", "");
                        activity.setResult(Activity.RESULT_OK, intent);
                        activity.finish();
                    } else {
                        activity.navigateToFragment(new MenuPrincipalFragment(), false);
                    }
                    Toast.makeText(AuthorizeOAuthFragment.this.getContext(), R.string.message_authorization_success_sent, Toast.LENGTH_SHORT).show();
                } else {
                    ErrorHandler.handle(activity, taskResult);
                    showPrincipal();
                }
            }
        }.execute(tokenAuth);
    }

    /**
     * Reads "source" and "tokenAuth" and starts the matching info task. "qrcode" and "web" load
     * browser details; "app" loads app details using the OAuth fields from getFields. A null or
     * unknown source starts no task.
     */
    private void updateInfoScreen() {
        final String source = arguments.getString("source");
        tokenAuth = arguments.getString("tokenAuth");

        if (source != null) {
            switch (source) {
                case "qrcode":
                case "web":
                    this.isBrowserScenario = true;
                    // showPrincipal runs only on success here; on failure, showError replaces the
                    // wait screen.
                    new AuthorizeInfoBrowserTask(getContext()) {
                        @Override
                        protected void onPreExecute() {
                            showAguarde();
                        }

                        @Override
                        protected void onPostExecute(TaskResult<AuthorizeBrowserJSON> taskResult) {
                            if (taskResult.isSuccessful()) {
                                AuthorizeBrowserJSON authorizeBrowserData = taskResult.getResult();
                                String apl = authorizeBrowserData.getApplication(), ip = authorizeBrowserData.getBrowser(), enviroment = authorizeBrowserData.getSystem();
                                String msg = String.format(getString(R.string.text_authorize_browser), apl, ip, enviroment);
                                body.setText(msg);
                                setupUIWithBrowserAppScenario(authorizeBrowserData);
                                showPrincipal();

                            } else {
                                // If error is null, reading error.code throws. The catch then sets
                                // code 0, an empty msg and the task's generic message.
                                br.gov.tordetra.smartcert.models.Error error = taskResult.getError();
                                String msg;
                                Intent intent = new Intent();
                                try {
                                    intent.putExtra("code", error.code);
                                    intent.putExtra("msg", error.message);
                                    msg = error.message;
                                } catch (Exception e) {
                                    intent.putExtra("code", 0);
                                    intent.putExtra("msg", "");
                                    msg = taskResult.getErrorMessage(getActivity());
                                }
                                // RESULT_CANCELED is set but the activity keeps running; the user
                                // leaves through the error action.
                                getActivity().setResult(Activity.RESULT_CANCELED, intent);
                                showError(msg);
                            }
                        }
                    }.execute(tokenAuth);
                    break;
                case "app":
                    this.isBrowserScenario = false;
                    // The fields are read from the current arguments before the task starts.
                    final Map<String, String> fields = getFields();
                    new AuthorizeInfoAppTask(getContext()) {
                        @Override
                        protected void onPreExecute() {
                            showAguarde();
                        }

                        @Override
                        protected void onPostExecute(TaskResult<AuthorizeAppJSON> taskResult) {
                            showPrincipal();
                            if (taskResult.isSuccessful()) {
                                AuthorizeAppJSON authorizeAppData = taskResult.getResult();
                                // Name and scope are HTML-unescaped before being formatted into
                                // the message. For example, "&amp;" is shown as "&".
                                String apl = StringEscapeUtils.unescapeHtml(authorizeAppData.getName()), scope = StringEscapeUtils.unescapeHtml(authorizeAppData.getScope());
                                okhttp3.Headers headers = taskResult.getHeaders();
                                // In the app flow tokenAuth becomes the x-token-auth header from
                                // this response, and approve and deny use this value from then on.
                                tokenAuth = headers.get("x-token-auth");
                                String msg = String.format(getString(R.string.text_authorize_app), apl, scope);
                                body.setText(msg);
                            } else {
                                br.gov.tordetra.smartcert.models.Error error = taskResult.getError();
                                Intent intent = new Intent();
                                // In the app flow, a failed info request ends the activity right
                                // away and hands the server's code and message, if any, back to the
                                // caller. A failure with no error object (no network) carries none.
                                if (error != null) {
                                    intent.putExtra("code", error.code);
                                    intent.putExtra("msg", error.message);
                                }
                                Activity activity = getActivity();
                                activity.setResult(Activity.RESULT_CANCELED, intent);
                                activity.finish();
                            }
                        }
                    }.execute(fields);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Copies the known OAuth request parameters from the arguments into the map sent by
     * AuthorizeInfoAppTask. Only keys that are present are added, so a missing parameter is absent
     * rather than null, while a present key with a null value is still put. Any
     * NullPointerException, such as from null arguments, is swallowed, and the map built so far is
     * returned, possibly empty.
     */
    private Map<String, String> getFields() {
        Map<String, String> fields = new HashMap();
        try {
            if (arguments.containsKey("response_type")) {
                String responseType = arguments.getString("response_type");
                fields.put("response_type", responseType);
            }
            if (arguments.containsKey("code_challenge_method")) {
                String codeChallengeMethod = arguments.getString("code_challenge_method");
                fields.put("code_challenge_method", codeChallengeMethod);
            }
            if (arguments.containsKey("client_id")) {
                String clientId = arguments.getString("client_id");
                fields.put("client_id", clientId);
            }
            if (arguments.containsKey("scope")) {
                String scope = arguments.getString("scope");
                fields.put("scope", scope);
            }
            if (arguments.containsKey("redirect_uri")) {
                String redirectUri = arguments.getString("redirect_uri");
                fields.put("redirect_uri", redirectUri);
            }
            if (arguments.containsKey("code_challenge")) {
                String codeChallenge = arguments.getString("code_challenge");
                fields.put("code_challenge", codeChallenge);
            }
            if (arguments.containsKey("state")) {
                String state = arguments.getString("state");
                fields.put("state", state);
            }
            if (arguments.containsKey("login_hint")) {
                String loginHint = arguments.getString("login_hint");
                fields.put("login_hint", loginHint);
            }

        } catch (NullPointerException exception) {

        }
        return fields;
    }

    /**
     * Sends the access token stored in Preferences for this installation, decrypted with
     * decryptTokenCertificate, instead of a PIN. The OTP and the optional period are built as in
     * onApproveAction, and the credential goes through the same authorize broadcast.
     */
    @Override
    public void onFingerprintAuthenticationSuccess() {
        String accessTokenEncoded = Preferences.instance(getContext()).getTokenCertificate(certificate.installation);
        ObfuscateKeyInstallation obKey = new ObfuscateKeyInstallation(getContext());
        String accessToken = obKey.decryptTokenCertificate(certificate.installation, accessTokenEncoded);
        BrowserCredential.BrowserCredentialAccessToken authorizationRequest = new BrowserCredential.BrowserCredentialAccessToken();

        ObfuscateKeyInstallation oki = new ObfuscateKeyInstallation(getContext());
        GenerateKeyOAuth key = new GenerateKeyOAuth();
        String keyInstalation = oki.unmaskKeyInstallation(certificate);
        authorizationRequest.setAccessToken(accessToken);
        authorizationRequest.setTokenAuth(tokenAuth);
        authorizationRequest.setInstallation(certificate.installation);
        authorizationRequest.setOtp(key.generateHash(tokenAuth, keyInstalation));

        if (sessionLengths != null) {
            authorizationRequest.setPeriodoSignatureSession(sessionLengths.get(currentSessionLengthIndex).getCodigo());
        }

        credential = authorizationRequest;

        performSecureWSTask("AUTHORIZATION_OAUTH_AUTHORIZE");
    }

    /**
     * Builds both receivers and registers them under the action names passed to
     * performSecureWSTask. Each reads a Results value from the "RESULT" extra. OK runs the pending
     * authorize or deny, UPDATE_VERSION shows the update screen, and any other value shows the
     * no-connection message.
     */
    @Override
    protected void setUpBroadcastReceiver() {
        oAuthAuthorizeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Results result = (Results) intent.getSerializableExtra("RESULT");
                switch (result) {
                    case OK:
                        authorize(credential);
                        break;
                    case UPDATE_VERSION:
                        showUpdate();
                        break;
                    default:
                        String msg = context.getResources()
                                .getString(R.string.message_error_no_connection);
                        showError(msg);
                }
            }
        };

        oAuthDenyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Results result = (Results) intent.getSerializableExtra("RESULT");
                switch (result) {
                    case OK:
                        denyAuthorize();
                        break;
                    case UPDATE_VERSION:
                        showUpdate();
                        break;
                    default:
                        String msg = context.getResources()
                                .getString(R.string.message_error_no_connection);
                        showError(msg);
                }
            }
        };

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(oAuthAuthorizeReceiver,
                new IntentFilter("AUTHORIZATION_OAUTH_AUTHORIZE"));

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(oAuthDenyReceiver,
                new IntentFilter("AUTHORIZATION_OAUTH_DENY"));
    }

    /**
     * Entry point for the screen. It stores the certificate and arguments, fills the certificate
     * card, configures biometrics and then loads the request details. It uses getView, so it must
     * be called after onCreateView has returned.
     */
    public void setChosenCertificate(Certificate certificate, Bundle arguments, int position) {
        this.arguments = arguments;
        this.certificate = certificate;

        View rootView = getView();
        TextView nameTv = rootView.findViewById(R.id.txtName);
        rootView.findViewById(R.id.card_view).setVisibility(View.VISIBLE);
        nameTv.setText(certificate.name);

        colorCertificate(certificate);
        putBadge(certificate);
        putMessageValidate(getContext(), certificate);
        // configureFingerPrintHandler reads certificate, so it must follow the assignments above.
        configureFingerPrintHandler();
        updateInfoScreen();
    }

    /**
     * Picks the card background. bg_certificado_cinza is used for a certificate that is expired,
     * needs a PIN check or has no defined email. Otherwise the ni length decides:
     * bg_certificado_azul for a CPF-length ni, bg_certificado_roxo for a CNPJ-length one, and
     * bg_certificado_cinza for any other length.
     */
    private void colorCertificate(Certificate certificate) {
        View viewCertificate = getView().findViewById(R.id.card_view);
        if(certificate.isExpired() || certificate.isPinCheckRequired() || !certificate.isEmailDefined()){
            viewCertificate.setBackgroundResource(R.drawable.bg_certificado_cinza);
            return;
        } else if(certificate.ni.length() == Ni.NI_TYPE_CPF_LEN){
            viewCertificate.setBackgroundResource(R.drawable.bg_certificado_azul);
            return;
        } if(certificate.ni.length() == Ni.NI_TYPE_CNPJ_LEN){
            viewCertificate.setBackgroundResource(R.drawable.bg_certificado_roxo);
            return;
        } else {
            viewCertificate.setBackgroundResource(R.drawable.bg_certificado_cinza);
            return;
        }
    }

    /**
     * Sets each badge icon from its own flag, while txtWarning shows only one message. The checks
     * run in order and each later match overwrites the text, so check-PIN wins over expired, then
     * expiring soon, then email not defined. For example, an expired certificate that also needs a
     * PIN check shows check_pin_necessary.
     */
    private void putBadge(Certificate certificate) {
        View rootView = getView();
        TextView txtWarning = rootView.findViewById(R.id.txtWarning);
        ImageView icBiometric = rootView.findViewById(R.id.ic_fingerprint);
        ImageView icWarning = rootView.findViewById(R.id.ic_certificate_warning);
        ImageView icExpired = rootView.findViewById(R.id.ic_certificate_expired);
        ImageView icMail = rootView.findViewById(R.id.ic_certificate_email);
        ImageView icCheckPin = rootView.findViewById(R.id.ic_check_pin);
        ImageView icEmailNotDefined = rootView.findViewById(R.id.ic_email_no_defined);
        // Starts hidden, so it is visible only when one of the checks below sets a message.
        txtWarning.setVisibility(View.INVISIBLE);
        if(certificate.isEmailDefined()){
            icEmailNotDefined.setVisibility(View.GONE);
        } else {
            icEmailNotDefined.setVisibility(View.VISIBLE);
            txtWarning.setText(R.string.email_no_defined);
            txtWarning.setVisibility(View.VISIBLE);
        }
        if(certificate.periodOfExpired()){
            icWarning.setVisibility(View.VISIBLE);
            txtWarning.setText(R.string.expiring_soon);
            txtWarning.setVisibility(View.VISIBLE);
        }else{
            icWarning.setVisibility(View.GONE);
        }
        if(certificate.isExpired()){
            icExpired.setVisibility(View.VISIBLE);
            txtWarning.setText(R.string.certificate_expired);
            txtWarning.setVisibility(View.VISIBLE);
        }else{
            icExpired.setVisibility(View.GONE);
        }
        if(certificate.isPinCheckRequired()){
            icCheckPin.setVisibility(View.VISIBLE);
            txtWarning.setText(R.string.check_pin_necessary);
            txtWarning.setVisibility(View.VISIBLE);
        }else{
            icCheckPin.setVisibility(View.GONE);
        }
        if(certificate.hasEmail()){
            icMail.setVisibility(View.VISIBLE);
        }else{
            icMail.setVisibility(View.GONE);
        }
        // fingerprint is a nullable Boolean; null counts as off.
        if(certificate.fingerprint != null && certificate.fingerprint){
            icBiometric.setVisibility(View.VISIBLE);
        }else{
            icBiometric.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the expiration date, formatted by Dates.formatUsingDefaultOnlyDatePattern. The
     * text_expired prefix is used when the certificate is expired and the text_validity prefix
     * otherwise.
     */
    private void putMessageValidate(Context context,Certificate certificate) {
        TextView txtValidate = getView().findViewById(R.id.txtExpiration);

        if(certificate.isExpired()){
            txtValidate.setText(context.getString(R.string.text_expired)+" "+ Dates.formatUsingDefaultOnlyDatePattern(certificate.expiration));
        }else{
            txtValidate.setText(context.getString(R.string.text_validity)+" "+Dates.formatUsingDefaultOnlyDatePattern(certificate.expiration));
        }
    }


}
