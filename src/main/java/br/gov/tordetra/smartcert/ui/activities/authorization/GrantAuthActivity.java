/*
 * Shows one OAuth authorization request for a stored certificate and lets the user approve it with
 * a PIN or a fingerprint, or deny it. onCreate reads the certificate and request from the intent
 * extras. The first onResume then fetches the request details by source ("app", or "qrcode"/"web")
 * and fills the screen, including signature-session period choices for browser requests. Approving
 * stores a BrowserCredential in the shared credential field, and denying relies on tokenAuth; both
 * call performSecureWSTask with an action name that matches a receiver registered in onResume, and
 * that receiver runs the authorize or deny task on OK. The receivers and the PIN watcher are
 * attached in onResume and removed in onPause, so those two methods must stay paired.
 */
package br.gov.tordetra.smartcert.ui.activities.authorization;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.gov.tordetra.smartcert.Environment;
import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.models.AuthorizeAppJSON;
import br.gov.tordetra.smartcert.models.AuthorizeBrowserJSON;
import br.gov.tordetra.smartcert.models.BrowserCredential;
import br.gov.tordetra.smartcert.models.Certificate;
import br.gov.tordetra.smartcert.models.Ni;
import br.gov.tordetra.smartcert.models.OAuthRequest;
import br.gov.tordetra.smartcert.models.PeriodDTO;
import br.gov.tordetra.smartcert.preferences.Preferences;
import br.gov.tordetra.smartcert.refreshers.Results;
import br.gov.tordetra.smartcert.security.GenerateKeyOAuth;
import br.gov.tordetra.smartcert.security.ObfuscateKeyInstallation;
import br.gov.tordetra.smartcert.ui.activities.BaseActivity;
import br.gov.tordetra.smartcert.ui.activities.GeralActivity;
import br.gov.tordetra.smartcert.ui.asynctasks.AuthorizeInfoAppTask;
import br.gov.tordetra.smartcert.ui.asynctasks.AuthorizeInfoBrowserTask;
import br.gov.tordetra.smartcert.ui.asynctasks.DenyAuthorizeTask;
import br.gov.tordetra.smartcert.ui.asynctasks.OAuthAuthorizeTask;
import br.gov.tordetra.smartcert.ui.asynctasks.TaskResult;
import br.gov.tordetra.smartcert.ui.customs.CertificateCard;
import br.gov.tordetra.smartcert.ui.dialogs.SendRecoveryEmailDialog;
import br.gov.tordetra.smartcert.ui.utils.DelayedTextWatcher;
import br.gov.tordetra.smartcert.ui.utils.ErrorHandler;
import br.gov.tordetra.smartcert.ui.utils.FingerprintHandler;

import com.google.android.material.textfield.TextInputLayout;

import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;

public class GrantAuthActivity
        extends BaseActivity
        implements FingerprintHandler.Callback
{

    /**
     * Loaded from the "certificateId" extra in loadExtras; updateUI shows an error and stops when
     * it is null, so later code that reads its fields assumes it is set.
     */
    private Certificate certificate;
    /**
     * Request read from the "oAuthRequest" extra; its source string ("app", "qrcode" or "web")
     * picks both the info task and where the user is sent after approve or deny.
     */
    private OAuthRequest oAuthRequest;

    private TextInputLayout pinTextInputLayout;
    private LinearLayout forgotPinLinearLayout;
    private TextView forgotPinTextView;
    private Bundle arguments;
    /**
     * Set in onCreate and cleared on the first onResume, so updateUI (and its network fetch) runs
     * once per creation and not on every return to the foreground.
     */
    private boolean isFromCreation = false;
    /**
     * Both receivers are rebuilt and registered in each onResume and unregistered in onPause.
     */
    private BroadcastReceiver oAuthAuthorizeReceiver = null;
    private BroadcastReceiver oAuthDenyReceiver = null;

    private CertificateCard certificateCard;
    /**
     * Starts as the request's token, but in the "app" scenario it is replaced by the
     * "x-token-auth" response header; the credential, the OTP hash and the deny task all use the
     * current value.
     */
    private String tokenAuth;
    /**
     * Filled by onApproveAction or onFingerprintAuthenticationSuccess just before the secure task
     * starts, then read by the authorize receiver when the OK result arrives.
     */
    private BrowserCredential credential;

    private AuthorizeBrowserJSON authorizeBrowserInfo;
    private AuthorizeAppJSON authorizeAppInfo;

    private TextView header;
    private TextView body;
    private Button approve;
    private Button approveFingerprint;
    private Button disapprove;
    private EditText textPin;

    private LinearLayout sessionInfoLayout;
    private TextView applicationNameTextView;
    private TextView scopeMessageTextView;

    private LinearLayout sessionLengthLayout;
    private Button decSessionLength;
    private Button incSessionLength;
    private TextView sessionLengthTextView;

    private FingerprintHandler fingerprintHandler;
    private TextWatcher textPinChangeWatcher;

    /**
     * Boxed Boolean, set false in setupUI and overwritten in updateInfoScreen before any info task
     * runs, so it is never null when read.
     */
    private Boolean isBrowserScenario;

    // List containing session number lengths related to certificate type (pj or pf)
    private List<PeriodDTO> sessionLengths;

    // currentSessionLengthIndex indicates which session length (index of sessionLengths list) is currently selected
    private int currentSessionLengthIndex;

    @Override
    protected void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        Environment.serproidLog("*** GrantAuthActivity.onCreate");
        Environment.showTaskInfo();
        setContentView(R.layout.activity_grant_auth);
        isFromCreation = true;

        // setupUI must run before onResume, which attaches the watcher to textPin and needs the
        // views it looks up.
        setupUI();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        Environment.serproidLog("*** GrantAuthActivity.onStart");
        Environment.showTaskInfo();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Environment.serproidLog("*** GrantAuthActivity.onResume");
        Environment.showTaskInfo();
        // Registers new receivers on every resume; onPause unregisters them, so broadcasts sent
        // while paused are not handled here.
        setUpBroadcastReceiver();
        // A new watcher is made on each resume, which is why onPause must remove the old one;
        // otherwise watchers would pile up and validatePin would run once per stacked watcher.
        textPinChangeWatcher = new DelayedTextWatcher(this, new Runnable()
        {
            @Override
            public void run()
            {
                validatePin();
            }
        });
        textPin.addTextChangedListener(textPinChangeWatcher);

        // The flag is cleared before updateUI so a later pause and resume does not start the info
        // task a second time.
        if (isFromCreation)
        {
            isFromCreation = false;
            updateUI();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        Environment.serproidLog("*** GrantAuthActivity.onPause");
        Environment.showTaskInfo();

        // Hides the keyboard tied to the PIN field so it does not stay open over whatever screen
        // comes next.
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(textPin.getWindowToken(), 0);

        if (textPinChangeWatcher != null)
        {
            textPin.removeTextChangedListener(textPinChangeWatcher);
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(oAuthAuthorizeReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(oAuthDenyReceiver);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        Environment.serproidLog("*** GrantAuthActivity.onStop");
        Environment.showTaskInfo();
    }

    /**
     * Reads the extras first so the certificate and request are ready before updateUI uses them,
     * then binds views and click handlers. No network work happens here.
     */
    private void setupUI()
    {
        loadExtras();

        certificateCard = findViewById(R.id.card_view);
        header = findViewById(R.id.txtHeader);
        body = findViewById(R.id.txtBody);
        approve = findViewById(R.id.btnApprove);
        approveFingerprint = findViewById(R.id.btnApproveFingerprint);
        disapprove = findViewById(R.id.btnDisapprove);
        textPin = findViewById(R.id.etPIN);
        pinTextInputLayout = findViewById(R.id.pinTextInputLayout);

        forgotPinLinearLayout = findViewById(R.id.forgotPinLinearLayout);
        forgotPinTextView = findViewById(R.id.forgotPinTextView);

        sessionInfoLayout = findViewById(R.id.layoutSessionInfo);
        applicationNameTextView = findViewById(R.id.txtApplicationName);
        scopeMessageTextView = findViewById(R.id.txtScopeMessage);

        sessionLengthLayout = findViewById(R.id.layoutSessionLength);
        decSessionLength = findViewById(R.id.btnDecSessionLength);
        incSessionLength = findViewById(R.id.btnIncSessionLength);
        sessionLengthTextView = findViewById(R.id.txtSessionLength);

        // Default action of the error screen. The browser info failure path replaces it with one
        // that carries the server's error bundle.
        setErrorAction(new Runnable()
        {
            @Override
            public void run()
            {
                scapeToMainMenu();
            }
        });

        disapprove.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onDenyAction();
            }
        });

        approveFingerprint.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // fingerprintHandler is created only in configureFingerPrintHandler, on API 23 or
                // newer.
                fingerprintHandler.showFingerprintDialog();
            }
        });

        approve.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onApproveAction();
            }
        });

        setTitle(R.string.fragment_otp_title);

        forgotPinTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showForgotPinDialog();
            }
        });

        decSessionLength.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                decSessionAction();
            }
        });

        incSessionLength.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                incSessionAction();
            }
        });

        // Default for the "app" path; updateInfoScreen sets it again from the request source.
        isBrowserScenario = false;

    }

    /**
     * Entry point of the first display. Without a certificate or request, it shows an error whose
     * action leaves through scapeToMainMenu. Otherwise it shows the card, picks PIN or fingerprint
     * mode, and starts the info fetch.
     */
    private void updateUI()
    {

        if ((certificate == null) || (oAuthRequest == null))
        {
            showError(getString(R.string.access_auth_on_otp_error));
            return;
        }

        certificateCard.setCertificate(certificate);
        certificateCard.setVisibility(View.VISIBLE);
        configureFingerPrintHandler();

        updateInfoScreen();
    }

    /**
     * With no extras at all, both fields stay null and updateUI reports the error.
     */
    private void loadExtras()
    {
        Bundle extras = getIntent().getExtras();

        if (extras != null)
        {
            // Bundle.getLong returns a primitive long (0 when the key is absent), and it is boxed
            // here.
            Long certificateId = extras.getLong("certificateId");
            if (certificateId != null)
            {
                certificate = Certificate.findById(Certificate.class, certificateId);
            }
            oAuthRequest = (OAuthRequest) extras.getSerializable("oAuthRequest");
        }
    }

    /**
     * Steps to the previous period, stopping at index 0. It does nothing when the scope offered no
     * periods.
     */
    private void decSessionAction()
    {
        if (sessionLengths == null)
        {
            return;
        }
        if (currentSessionLengthIndex > 0)
        {
            currentSessionLengthIndex = currentSessionLengthIndex - 1;
            updateSessionUI();
        }
    }

    /**
     * Steps to the next period, stopping at the last index. With 3 periods, index 0 → 1 → 2, and a
     * further press leaves it at 2 because 2 is not below size - 1 = 2.
     */
    private void incSessionAction()
    {
        if (sessionLengths == null)
        {
            return;
        }
        if (currentSessionLengthIndex < sessionLengths.size() - 1)
        {
            currentSessionLengthIndex = currentSessionLengthIndex + 1;
            updateSessionUI();
        }
    }

    /**
     * Fills the application name, environment and scope message from the browser info, then, for
     * the browser scenario only, sets the text and period picker for each scope. Each early return
     * leaves the session panel hidden and sessionLengths untouched.
     */
    private void setupUIWithBrowserAppScenario(AuthorizeBrowserJSON jsonInfo)
    {
        if (jsonInfo == null)
        {
            return;
        }
        authorizeBrowserInfo = jsonInfo;

        AuthorizeBrowserJSON.ScopeType scope = authorizeBrowserInfo.getScope();

        if (scope == null)
        {
            return;
        }

        if (certificate == null)
        {
            return;
        }

        // The certificate's number length tells the period list to use: a length equal to
        // Ni.NI_TYPE_CPF_LEN selects the PF periods, one equal to Ni.NI_TYPE_CNPJ_LEN selects the
        // PJ periods, and any other length offers none.
        String certificateNumber = certificate.ni;
        if (certificateNumber == null)
        {
            return;
        }

        applicationNameTextView.setText(jsonInfo.getApplication() + " (" + jsonInfo.getEnviroment() + ")");
        scopeMessageTextView.setText(jsonInfo.getScope().getMessage());
        sessionInfoLayout.setVisibility(View.VISIBLE);

        // The forgot-PIN link only appears when the certificate has an email, since the recovery
        // dialog sends to that address.
        if (certificate.hasEmail())
        {
            forgotPinTextView.setVisibility(View.VISIBLE);
        }

        if (isBrowserScenario)
        {
            switch (scope)
            {
                case SIGNATURE_SESSION:
                    scopeMessageTextView.setText(getString(R.string.signature_session_oauth_message));
                    if (certificateNumber.length() == Ni.NI_TYPE_CPF_LEN)
                    {
                        sessionLengths = jsonInfo.getPeriodosPF();
                    }
                    else if (certificateNumber.length() == Ni.NI_TYPE_CNPJ_LEN)
                    {
                        sessionLengths = jsonInfo.getPeriodosPJ();
                    }
                    else
                    {
                        sessionLengths = null;
                    }

                    if (sessionLengths != null && !sessionLengths.isEmpty())
                    {
                        // A fresh list always starts at its first period, which is also the period
                        // sent if the user never touches the arrows.
                        currentSessionLengthIndex = 0;
                        sessionLengthLayout.setVisibility(View.VISIBLE);
                        updateSessionUI();
                    }
                    else
                    {
                        // An empty list counts as none, so approving sends no period.
                        sessionLengths = null;
                        sessionLengthLayout.setVisibility(View.GONE);
                    }
                    break;
                // Non-session scopes hide the picker but leave sessionLengths as it was; it starts
                // null, so no period is sent unless an earlier signature-session response set it.
                case AUTHENTICATION_SESSION:
                    sessionLengthLayout.setVisibility(View.GONE);
                    scopeMessageTextView.setText(getString(R.string.authentication_session_oauth_message));
                    break;
                case SINGLE_SIGNATURE:
                    sessionLengthLayout.setVisibility(View.GONE);
                    scopeMessageTextView.setText(getString(R.string.single_signature_oauth_message));
                    break;
                case MULTI_SIGNATURE:
                    scopeMessageTextView.setText(getString(R.string.multi_signature_oauth_message));
                    sessionLengthLayout.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Precondition: sessionLengths is non-null and non-empty, as every caller checks first. The
     * arrows use INVISIBLE rather than GONE, so the label keeps its place. At index 0 of a 1-item
     * list, both arrows are hidden.
     */
    private void updateSessionUI()
    {
        if (currentSessionLengthIndex == 0)
        {
            decSessionLength.setVisibility(View.INVISIBLE);
        }
        else
        {
            decSessionLength.setVisibility(View.VISIBLE);
        }

        if (currentSessionLengthIndex >= sessionLengths.size() - 1)
        {
            incSessionLength.setVisibility(View.INVISIBLE);
        }
        else
        {
            incSessionLength.setVisibility(View.VISIBLE);
        }

        sessionLengthTextView.setText(sessionLengths.get(currentSessionLengthIndex).getLabel());
    }

    /**
     * Denial needs no PIN. The deny receiver runs denyAuthorize when the secure task reports OK.
     */
    private void onDenyAction()
    {
        performSecureWSTask("AUTHORIZATION_OAUTH_ON_DENY");
    }

    /**
     * PIN path. It builds a credential from the typed PIN, the current tokenAuth, the
     * certificate's installation and an OTP hashed from tokenAuth and the unmasked installation
     * key. The actual authorize call waits for the secure task's OK broadcast.
     */
    private void onApproveAction()
    {

        if (!validatePin())
            return;

        BrowserCredential.BrowserCredentialPin credentialPin = new BrowserCredential.BrowserCredentialPin();

        ObfuscateKeyInstallation obfsInstance = new ObfuscateKeyInstallation(this);
        GenerateKeyOAuth generateKey = new GenerateKeyOAuth();

        String unobfsInstKey = obfsInstance.unmaskKeyInstallation(certificate);
        credentialPin.setPin(textPin.getText().toString());
        credentialPin.setTokenAuth(tokenAuth);
        credentialPin.setInstallation(certificate.installation);
        credentialPin.setOtp(generateKey.generateHash(tokenAuth, unobfsInstKey));

        // A period code is attached only when the signature-session picker was filled. The code
        // comes from the period the user has selected.
        if (sessionLengths != null)
        {
            credentialPin.setPeriodoSignatureSession(sessionLengths.get(currentSessionLengthIndex).getCodigo());
        }

        credential = credentialPin;

        performSecureWSTask("AUTHORIZATION_OAUTH_ON_AUTHORIZE");
    }

    /**
     * Also runs from the delayed text watcher while the user types. The checks apply only while
     * the PIN field is visible, so fingerprint mode always passes. The empty check trims spaces,
     * but the length check counts them.
     */
    private boolean validatePin()
    {
        if ((pinTextInputLayout.getVisibility() == View.VISIBLE) && textPin.getText().toString().trim().isEmpty())
        {
            pinTextInputLayout.setError(getString(R.string.message_error_pin_empty));
            textPin.requestFocus();
            return false;
        }
        else if ((pinTextInputLayout.getVisibility() == View.VISIBLE) && textPin.getText().length() < Certificate.Emission.PIN_MIN_LENGTH)
        {
            pinTextInputLayout.setError(getString(R.string.message_error_pin_length));
            textPin.requestFocus();
            return false;
        }
        else
        {
            // Clears any earlier error text once the PIN passes both checks.
            pinTextInputLayout.setErrorEnabled(false);
        }
        return true;
    }

    public void showForgotPinDialog()
    {
        new SendRecoveryEmailDialog(GrantAuthActivity.this, certificate);
    }

    /**
     * Fingerprint mode needs API 23 or newer, available biometrics, and a certificate whose
     * fingerprint flag is exactly true (a null flag counts as false). In that mode the PIN field,
     * forgot-PIN link and PIN approve button are hidden, and only the fingerprint button is shown.
     */
    private void configureFingerPrintHandler()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            fingerprintHandler = new FingerprintHandler(this, this);
            if ((fingerprintHandler.isBioAuthAvailable()) && (certificate.fingerprint != null && certificate.fingerprint))
            {
                pinTextInputLayout.setVisibility(View.GONE);
                forgotPinLinearLayout.setVisibility(View.GONE);
                approve.setVisibility(View.GONE);
                approveFingerprint.setVisibility(View.VISIBLE);
                // Fallback the handler can run to switch back to PIN entry; it restores the PIN
                // controls and hides the fingerprint button.
                fingerprintHandler.setOnAskInformPinRunnable(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        pinTextInputLayout.setVisibility(View.VISIBLE);
                        approve.setVisibility(View.VISIBLE);
                        forgotPinLinearLayout.setVisibility(View.VISIBLE);
                        approveFingerprint.setVisibility(View.GONE);
                        textPin.requestFocus();
                        // Showing the keyboard is posted to the view's queue, so it runs after the
                        // focus and visibility changes have been applied.
                        textPin.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.showSoftInput(textPin, InputMethodManager.SHOW_IMPLICIT);
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Sends the prepared credential. On success, a QR-code request just closes this screen through
     * scapeToMainMenu. Other sources return to GeralActivity with RESULT_OK and the server's
     * redirect URI, then finish. On failure, the error screen's action text changes, but the
     * action itself remains the one set earlier.
     */
    private void authorize(BrowserCredential credential)
    {
        new OAuthAuthorizeTask(this)
        {
            @Override
            protected void onPreExecute()
            {
                showAguarde();
            }

            @Override
            protected void onPostExecute(TaskResult<String> result)
            {
                showPrincipal();

                if (result.isSuccessful())
                {
                    if (oAuthRequest.getSource().equals("qrcode"))
                    {
                        scapeToMainMenu();
                    }
                    else
                    {
                        Bundle extras = new Bundle();
                        String redirectUri = result.getResult();
                        extras.putInt("activity_result", Activity.RESULT_OK);
                        extras.putString("redirect_uri", redirectUri);
                        scapeToMainMenuWith(extras);
                        finish();
                    }
                    // Shown on both success paths, after navigation has been started.
                    Toast.makeText(GrantAuthActivity.this, R.string.message_authorization_success_sent, Toast.LENGTH_SHORT).show();
                }
                else
                {
                    setErrorActionText("Voltar");
                    showError(result);
                }
            }
        }.execute(credential);
    }

    /**
     * Sends the denial for the current tokenAuth. For non-QR sources, success returns
     * "access_denied" with RESULT_OK to GeralActivity. Failures go to ErrorHandler instead of this
     * screen's error view.
     */
    private void denyAuthorize()
    {
        new DenyAuthorizeTask(this)
        {
            @Override
            protected void onPreExecute()
            {
                showAguarde();
            }

            @Override
            protected void onPostExecute(TaskResult<Void> result)
            {
                showPrincipal();
                if (result.isSuccessful())
                {
                    if (oAuthRequest.getSource().equals("qrcode"))
                    {
                        scapeToMainMenu();
                    }
                    else
                    {
                        Bundle extras = new Bundle();
                        extras.putInt("activity_result", Activity.RESULT_OK);
                        extras.putString("code", "access_denied");
                        extras.putString("msg", "");
                        scapeToMainMenuWith(extras);
                        finish();
                    }
                    Toast.makeText(GrantAuthActivity.this, R.string.message_authorization_success_sent, Toast.LENGTH_SHORT).show();
                }
                else
                {
                    ErrorHandler.handle(GrantAuthActivity.this, result);
                }
            }
        }.execute(tokenAuth);
    }

    /**
     * tokenAuth is read before the switch because the browser task uses it as its argument. A
     * source other than the three known ones starts no task and leaves the screen unfilled.
     */
    private void updateInfoScreen()
    {
        tokenAuth = oAuthRequest.getTokenAuth();

        switch (oAuthRequest.getSource())
        {
            case "app":
                isBrowserScenario = false;
                // App scenario: the request parameters go to the server, and the reply's name and
                // scope are HTML-unescaped before being formatted into the body text.
                new AuthorizeInfoAppTask(this)
                {
                    @Override
                    protected void onPreExecute()
                    {
                        showAguarde();
                    }

                    @Override
                    protected void onPostExecute(TaskResult<AuthorizeAppJSON> result)
                    {
                        showPrincipal();

                        if (result.isSuccessful())
                        {
                            AuthorizeAppJSON authInfo = result.getResult();

                            String appName = StringEscapeUtils.unescapeHtml(authInfo.getName());
                            String scope = StringEscapeUtils.unescapeHtml(authInfo.getScope());
                            // The token for the later authorize or deny calls comes from this
                            // response header, not from the original request.
                            tokenAuth = result.getHeaders().get("x-token-auth");
                            String text = String.format(getString(R.string.text_authorize_app), appName, scope);

                            body.setText(text);
                        }
                        else
                        {
                            // On failure, it returns straight to GeralActivity with
                            // RESULT_CANCELED and the server's error code and message, and closes
                            // this screen without showing an error.
                            br.gov.tordetra.smartcert.models.Error error = result.getError();
                            Bundle extras = new Bundle();
                            extras.putInt("activity_result", Activity.RESULT_CANCELED);
                            extras.putString("code", error.code);
                            extras.putString("msg", error.message);

                            scapeToMainMenuWith(extras);
                            finish();
                        }
                    }
                }.execute(oAuthRequest.getParams());
                break;
            case "qrcode":
            case "web":
                isBrowserScenario = true;
                new AuthorizeInfoBrowserTask(this)
                {
                    @Override
                    protected void onPreExecute()
                    {
                        showAguarde();
                    }

                    // showPrincipal runs only after setupUIWithBrowserAppScenario, so the main
                    // view appears already filled with the session info.
                    @Override
                    protected void onPostExecute(TaskResult<AuthorizeBrowserJSON> result)
                    {
                        String message = null;
                        if (result.isSuccessful())
                        {
                            AuthorizeBrowserJSON authInfo = result.getResult();
                            String application = authInfo.getApplication();
                            String browser = authInfo.getBrowser();
                            String system = authInfo.getSystem();
                            String text = String.format(getString(R.string.text_authorize_browser), application, browser, system);

                            body.setText(text);
                            setupUIWithBrowserAppScenario(authInfo);
                            showPrincipal();
                        }
                        else
                        {
                            br.gov.tordetra.smartcert.models.Error error = result.getError();
                            final Bundle extras = new Bundle();
                            // If reading the error's fields throws (for example, when no error
                            // object is attached), the result's own message and code "0" are used
                            // instead.
                            try
                            {
                                extras.putString("code", error.code);
                                extras.putString("msg", error.message);
                                message = error.message;
                            }
                            catch (Exception e)
                            {
                                message = result.getErrorMessage(GrantAuthActivity.this);
                                extras.putString("code", "0");
                                extras.putString("msg", message);
                            }
                            extras.putInt("activity_result", Activity.RESULT_CANCELED);
                            // Replaces the default error action, so leaving the error screen
                            // passes this failure's code, message and RESULT_CANCELED back to
                            // GeralActivity.
                            setErrorAction(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scapeToMainMenuWith(extras);
                                }
                            });

                            showError(message);
                        }
                    }
                }.execute(tokenAuth);
                break;
            default:
                break;
        }
    }

    /**
     * Fingerprint path. It decrypts the certificate's stored token for this installation and sends
     * it as an access-token credential in place of a PIN; the OTP and optional period are built
     * the same way as in onApproveAction.
     */
    @Override
    public void onFingerprintAuthenticationSuccess()
    {
        String encryptedTokenCert = Preferences.instance(this).getTokenCertificate(certificate.installation);
        String tokenCert = new ObfuscateKeyInstallation(this).decryptTokenCertificate(certificate.installation, encryptedTokenCert);

        ObfuscateKeyInstallation obfsInstance = new ObfuscateKeyInstallation(this);
        String unobfsInstKey = obfsInstance.unmaskKeyInstallation(certificate);

        GenerateKeyOAuth generateKey = new GenerateKeyOAuth();

        BrowserCredential.BrowserCredentialAccessToken credentialToken = new BrowserCredential.BrowserCredentialAccessToken();
        credentialToken.setAccessToken(tokenCert);
        credentialToken.setTokenAuth(tokenAuth);
        credentialToken.setInstallation(certificate.installation);
        credentialToken.setOtp(generateKey.generateHash(tokenAuth, unobfsInstKey));

        if (sessionLengths != null)
        {
            credentialToken.setPeriodoSignatureSession(sessionLengths.get(currentSessionLengthIndex).getCodigo());
        }

        credential = credentialToken;

        performSecureWSTask("AUTHORIZATION_OAUTH_ON_AUTHORIZE");
    }

    private void updateBioUI()
    {
    }

    /**
     * Each receiver reads a Results value from the "RESULT" extra. OK continues with authorize or
     * deny, UPDATE_VERSION shows the update prompt, and any other value shows the no-connection
     * error.
     */
    @Override
    protected void setUpBroadcastReceiver()
    {
        // OAuth broadcast
        oAuthAuthorizeReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                Results result = (Results) intent.getSerializableExtra("RESULT");
                switch (result)
                {
                    case OK:
                        // Uses the credential stored just before performSecureWSTask was called,
                        // so the approve handlers must set it first.
                        authorize(credential);
                        break;
                    case UPDATE_VERSION:
                        showUpdate();
                        break;
                    default:
                        String error = context.getResources().getString(R.string.message_error_no_connection);
                        showError(error);
                        break;
                }
            }
        };

        oAuthDenyReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                Results result = (Results) intent.getSerializableExtra("RESULT");
                switch (result)
                {
                    case OK:
                        denyAuthorize();
                        break;
                    case UPDATE_VERSION:
                        showUpdate();
                        break;
                    default:
                        String error = context.getResources().getString(R.string.message_error_no_connection);
                        showError(error);
                        break;
                }
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(oAuthAuthorizeReceiver, new IntentFilter("AUTHORIZATION_OAUTH_ON_AUTHORIZE"));
        LocalBroadcastManager.getInstance(this).registerReceiver(oAuthDenyReceiver, new IntentFilter("AUTHORIZATION_OAUTH_ON_DENY"));
    }

    /**
     * Cancel path. QR-code requests, or a missing request, simply finish this screen. App and web
     * requests start GeralActivity with RESULT_CANCELED and code "canceled", using CLEAR_TOP.
     */
    private void scapeToMainMenu()
    {
        if ((oAuthRequest == null) || (oAuthRequest.getSource().equals("qrcode")))
        {
            finish();
            return;
        }

        Intent mainActivity = new Intent(this, GeralActivity.class);
        mainActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Bundle extras = new Bundle();
        extras.putInt("activity_result", Activity.RESULT_CANCELED);
        extras.putString("code", "canceled");
        extras.putString("msg", "");

        // CALLBACK_APP sets the screen GeralActivity opens with, and that screen reads the result
        // extras in this bundle.
        extras.putInt("START_WITH", GeralActivity.CALLBACK_APP);
        mainActivity.putExtras(extras);
        startActivity(mainActivity);
    }

    /**
     * Shared by all paths that report a result. Callers pass the result keys ("activity_result",
     * plus "redirect_uri" or "code" and "msg"), and CLEAR_TOP is set as in scapeToMainMenu.
     */
    private void scapeToMainMenuWith(Bundle bundle)
    {
        Intent mainActivity = new Intent(this, GeralActivity.class);
        mainActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mainActivity.putExtras(bundle);
        // START_WITH is written after the caller's bundle, so CALLBACK_APP always wins over any
        // START_WITH the bundle carries.
        mainActivity.putExtra("START_WITH", GeralActivity.CALLBACK_APP);
        startActivity(mainActivity);
    }
}
