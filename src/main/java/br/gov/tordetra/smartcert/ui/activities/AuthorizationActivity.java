/*
 * Lets the user approve or reject a pending authentication request for a stored certificate and
 * computer, both named by intent extras. onCreate looks up both records, fills the labels and
 * hosts an AuthorizeActionFragment, either marked as aborted or given the certificate's encrypted
 * PIN. The fragment callbacks store the chosen answer and the authorized flag, then call
 * performSecureWSTask with the "AUTHORIZATION_ACTIVITY" action. The receiver registered under that
 * same action name calls authorize on OK, and authorize sends the filled Authentication through
 * AuthRequestTask. On every resume, the otp is read from the stored notification that matches the
 * request id.
 */
package br.gov.tordetra.smartcert.ui.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.gov.tordetra.smartcert.Environment;
import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.models.Authentication;
import br.gov.tordetra.smartcert.models.Certificate;
import br.gov.tordetra.smartcert.models.Computer;
import br.gov.tordetra.smartcert.models.Notification;
import br.gov.tordetra.smartcert.refreshers.Results;
import br.gov.tordetra.smartcert.ui.asynctasks.AuthRequestTask;
import br.gov.tordetra.smartcert.ui.asynctasks.TaskResult;
import br.gov.tordetra.smartcert.ui.fragments.AuthorizeActionFragment;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthorizationActivity extends BaseActivity implements AuthorizeActionFragment.Listener {

    private ProgressDialog progressDialog;

    private TextView txCertificateName,
                     txComputerName,
                     txApplication;

    /**
     * Created and registered again on each onResume and unregistered in onPause, so it only
     * listens while the activity is in the foreground.
     */
    private BroadcastReceiver receiver = null;

    private String pin = null;

    private Certificate certificate;
    private Authentication authentication;
    /**
     * Set by the latest fragment callback and read later by the receiver, because the request is
     * only sent once the secure task reports OK.
     */
    private Authentication.Answer answer;

    private boolean authorized = false;

    /**
     * Starts empty. checkHandledNotification replaces it with the notification's otp, or with null
     * when that JSON has no otp key.
     */
    private String otp = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authorization_login);

        // All ids arrive as strings and are later parsed with Long.valueOf, so a non-numeric id
        // throws NumberFormatException instead of reaching the error branch.
        String idSolicitacao   = this.getIntent().getExtras().getString("idSolicitacao");
        String idCertificado   = this.getIntent().getExtras().getString("idCertificado");
        String idMaquina       = this.getIntent().getExtras().getString("idMaquina"    );
        String nomeAplicativo  = this.getIntent().getExtras().getString("nomeAplicativo");

        txCertificateName = findViewById(R.id.txCertificateName);
        txComputerName    = findViewById(R.id.txComputerName);
        txApplication     = findViewById(R.id.txApplication);

        // A present id with no matching record leaves the field null, which the check below treats
        // as invalid.
        this.certificate = idCertificado != null ? Certificate.findById(Certificate.class, Long.valueOf(idCertificado)) : null;
        Computer computer = idMaquina != null ? Computer.findById(Computer.class, Long.valueOf(idMaquina)) : null;

        Bundle bundle = new Bundle();
        AuthorizeActionFragment fragment = new AuthorizeActionFragment();

        // Only this branch creates authentication, so authorize relies on onCreate having passed
        // it.
        if (idSolicitacao != null && idCertificado != null && idMaquina != null && computer != null && this.certificate != null) {
            this.authentication = new Authentication();
            this.authentication.setId(Long.valueOf(idSolicitacao));
            txCertificateName.setText(certificate.name);
            txComputerName.setText(computer.name);
            txApplication.setText(nomeAplicativo);
        } else {
            String message = getString(R.string.message_error_unknown_auth, String.valueOf(idMaquina), String.valueOf(idCertificado));
            // When all three ids are present but a lookup failed, the unknown-request message is
            // replaced. For example, ids "5" and "9" with no computer 5 give the invalid-ids
            // message.
            if (idSolicitacao != null && idCertificado != null && idMaquina != null && (computer == null || this.certificate == null) ) {
                message = getString(R.string.message_error_invalid_auth_ids, idMaquina.toString(), idCertificado.toString());
            }
            bundle.putString("AUTHORIZE_ABORTED", "AUTHORIZE_ABORTED");
            fragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.containerAction, fragment).commit();
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        // A certificate without an email gets the aborted fragment. Otherwise the fragment
        // receives the encrypted PIN under ARGUMENT_PIN.
        if (!this.certificate.hasEmail()) {
            bundle.putString("AUTHORIZE_ABORTED", "AUTHORIZE_ABORTED");
            fragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.containerAction, fragment).commit();
            final String message = getString(R.string.message_email_no_defined);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } else {
            bundle.putString("ARGUMENT_PIN",this.certificate.encryptedPIN);
            fragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.containerAction, fragment).commit();
        }
        // Runs whichever fragment was shown, so a certificate that needs a PIN check gets the
        // toast and popup in both cases.
        if (this.certificate.isPinCheckRequired()) {
            final String message = getString(R.string.message_certificate_pin_check_required);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            showCheckPinPopup();
        }
    }

    private void showCheckPinPopup() {
        List<Certificate> certificates = Certificate.listWithPinCheckRequired();
        // The popup opens only when at least one stored certificate needs a PIN check, and it
        // always passes this activity's certificate id.
        if (certificates != null && certificates.size() > 0) {
            final Intent popupCheckPin = new Intent(this, CheckPinActivity.class);
            popupCheckPin.putExtra("certificadoId", this.certificate.getId());
            startActivity(popupCheckPin);
        }
    }

    private void checkHandledNotification(){
        // Matches notifications by substring on the raw JSON text. For idSolicitacao 123, the
        // first pattern is %"idSolicitacao":"123"%, so the match depends on that exact key/value
        // spacing.
        final String idSolicitacao = getIntent().getExtras().getString("idSolicitacao");
        String q = "SELECT * FROM notification WHERE message like ? and message like ?";
        final List<Notification> notifications = Notification.findWithQuery(Notification.class, q,
                "%\"idSolicitacao\":\"" + idSolicitacao + "\"%",
                "%\"typeNotification\":\"assinatura_driver\"%");
        // Only the first match supplies the otp. No match means the request was already handled,
        // so the activity shows a toast and closes.
        if(notifications != null && notifications.size() > 0){
            Notification notif = notifications.get(0);
            JSONObject message = notif.getJSONMessage();
            try {
                this.otp = message.getString("otp");
            } catch (JSONException e) {
                this.otp = null;
            }
        }else{
            Toast.makeText(AuthorizationActivity.this, getString(R.string.SOLICITACAO_TRATADA), Toast.LENGTH_LONG).show();
            finish();
        }
    }


    public Certificate getCertificate() {
        return this.certificate;
    }

    /**
     * Fills the shared authentication with the answer, the flag and the otp, then sends it
     * asynchronously. It does nothing if the activity is closing or no answer was chosen yet.
     */
    private void authorize(final boolean authorized, Authentication.Answer answer) {

        if (this.isFinishing() || this.isDestroyed()) {
            Environment.reportError(getLocalClassName(), "authorize(boolean, Authentication.Answer)", "Activity not active");
            return;
        }
        if (answer == null) {
            Environment.reportError(getLocalClassName(), "authorize(boolean, Authentication.Answer)", "answer is null");
            return;
        }

        this.authentication.answer = answer;
        this.authentication.answer.authorized = authorized;

        // The same otp is stored both on the answer and on a new OTP object attached to the
        // authentication.
        this.authentication.answer.otp = this.otp;

        Authentication.OTP newOTP = new Authentication.OTP();

        newOTP.otp = this.authentication.answer.otp;

        this.authentication.otp = newOTP;

        final AuthorizationActivity currentActivity = this;

        new AuthRequestTask(this) {
            @Override
            protected void onPreExecute() {
                showAguarde(getString(R.string.message_authorization_send_response));
            }
            @Override
            protected void onPostExecute(TaskResult<Boolean> result) {
                // Success closes the screen after a toast. On failure the error is shown, and only
                // a rejection closes the screen, so a failed approval can be retried.
                if(currentActivity != null && !currentActivity.isFinishing()) {
                    currentActivity.showPrincipal();
                    if (result.isSuccessful()) {
                        Toast.makeText(currentActivity, R.string.message_authorization_success_sent, Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        currentActivity.showError(result);
                        if (!authorized) {
                            finish();
                        }
                    }
                }
            }
        }.execute(this.authentication);
    }

    /**
     * Here the authorized flag comes from authOnLogin rather than being forced to true as in
     * onApprove.
     */
    public void onApproveFingerprint(String accesToken, boolean authOnLogin) {
        if (this.certificate.isPinCheckRequired()) {
            final String message = getString(R.string.message_certificate_pin_check_required);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } else {
            Authentication.AnswerAccessToken answerAccessToken = new Authentication.AnswerAccessToken();
            answerAccessToken.accessToken = accesToken;
            this.answer = answerAccessToken;
            authorized = authOnLogin;
            super.performSecureWSTask("AUTHORIZATION_ACTIVITY");
        }
    }

    @Override
    public void onApprove(String pin) {
        // Approval is blocked while the certificate still needs a PIN check. onDisapprove has no
        // such check, so a rejection can always be sent.
        if (this.certificate.isPinCheckRequired()) {
            final String message = getString(R.string.message_certificate_pin_check_required);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } else {
            this.authorized = true;
            Authentication.AnswerPin answerPin = new Authentication.AnswerPin();
            answerPin.certificatePin = pin;
            this.answer = answerPin;
            super.performSecureWSTask("AUTHORIZATION_ACTIVITY");
        }
    }

    /**
     * The PIN is still attached to the rejection answer.
     */
    @Override
    public void onDisapprove(String pin) {
        this.authorized = false;
        Authentication.AnswerPin answerPin = new Authentication.AnswerPin();
        answerPin.certificatePin = pin;
        this.answer = answerPin;
        super.performSecureWSTask("AUTHORIZATION_ACTIVITY");
    }

    @Override
    protected void setUpBroadcastReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                Results response = (Results) intent.getSerializableExtra("RESULT");
                switch(response) {
                    case UPDATE_VERSION:
                        showUpdate();
                        break;
                    case OK:
                        authorize(authorized, answer);
                        break;
                    default:
                        String message = context.getResources().getString(R.string.message_error_no_connection);
                        showError(message);
                        break;
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("AUTHORIZATION_ACTIVITY"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered before the checks, and checkHandledNotification reloads the
        // otp on every resume and may finish the activity.
        setUpBroadcastReceiver();
        checkNeedsUpdateLegacy();
        checkHandledNotification();
    }

    @Override protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so only one receiver is registered at a time.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }
}
