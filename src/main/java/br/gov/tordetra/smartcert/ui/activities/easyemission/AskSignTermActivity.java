/*
 * Drives one step of certificate issuance: the user confirms, a pre-issuance request runs, and the
 * screen then opens the next screen based on the reply. onCreate reads the launch extras, sets the
 * text and buttons, and installs the error action. The continue button calls performSecureWSTask
 * with the same action name that the receiver, registered in onResume, listens for; an OK result
 * starts PreIssueWithTokenTask. The task's completion callback opens SignTermActivity when the
 * reply carries a term, otherwise IssueWithTokenActivity. lastStatusCode and lastError carry each
 * outcome to the error action, which decides whether to restart the flow.
 */
package br.gov.tordetra.smartcert.ui.activities.easyemission;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.gov.tordetra.smartcert.Environment;
import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.models.CertificadoMobileDTO;
import br.gov.tordetra.smartcert.models.PreEmissaoDTO;
import br.gov.tordetra.smartcert.models.PreIssuanceWithTokenDTO;
import br.gov.tordetra.smartcert.models.TermoDigital;
import br.gov.tordetra.smartcert.refreshers.Results;
import br.gov.tordetra.smartcert.ui.activities.BaseActivity;
import br.gov.tordetra.smartcert.ui.activities.GeralActivity;
import br.gov.tordetra.smartcert.ui.asynctasks.PreIssueWithTokenTask;
import br.gov.tordetra.smartcert.ui.asynctasks.TaskResult;

/**
 * Acts as the task's delegate, so the start, completion and cancel callbacks below come back to
 * this activity.
 */
public class AskSignTermActivity extends BaseActivity implements PreIssueWithTokenTask.PreIssueWithTokenTaskDelegate {

    private TextView tvFormBody;
    private Button btContinue;
    private Button btBack;

    private String personName;
    private String preIssuanceToken;
    /**
     * Filled only after a successful pre-issuance, copied from preIssuanceToken, and forwarded to
     * the next screen under the key "issuanceToken".
     */
    private String issuanceToken;
    private CertificadoMobileDTO certificadoMobileDTO;
    /**
     * Stays null when the activity starts without extras; with extras but no "referenceNumber"
     * key, Bundle.getLong gives 0.
     */
    private Long referenceNumber;
    /**
     * Chooses between the two texts for the body and the continue button in setupUI.
     */
    private boolean isRequestStatusApproved;
    private BroadcastReceiver preIssueBradcastReceiver;
    private PreIssueWithTokenTask preIssueWithTokenTask;

    private TermoDigital term;

    /**
     * Forwarded to every next screen and decides where the back button goes.
     */
    private boolean isFromWizard;

    //Error
    private int lastStatusCode;
    /**
     * Written on every outcome before an error is shown and read by the error action; local errors
     * set 0/null so that no restart branch matches.
     */
    private br.gov.tordetra.smartcert.models.Error lastError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ask_sign_term);
        // Must run before setupUI, which reads isRequestStatusApproved to choose the texts.
        loadExtras();
        setupUI();
        setupActionError();
    }

    @Override
    protected void onResume() {
        // The receiver is only live between onResume and onPause, so results that arrive while the
        // screen is in the background are not handled.
        super.onResume();

        //BROADCAST RECEIVERS
        setUpBroadcastReceiver();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Unregisters the instance built in the last onResume; each resume builds a new receiver,
        // so register and unregister always act on the same object.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(preIssueBradcastReceiver);
    }

    private void loadExtras(){
        Bundle extras = getIntent().getExtras();

        // Without extras every field keeps its default, so isRequestStatusApproved is false and
        // the second text is shown.
        if (extras != null) {
            personName = extras.getString("personName");
            preIssuanceToken = extras.getString("preIssuanceToken");
            this.referenceNumber = extras.getLong("referenceNumber");
            this.isRequestStatusApproved = extras.getBoolean("isRequestStatusApproved");
            this.isFromWizard = extras.getBoolean("isFromWizard");
        }
    }

    private void setupUI(){
        tvFormBody = findViewById(R.id.tvFormBody);
        btContinue = findViewById(R.id.btContinue);
        btBack = findViewById(R.id.btBack);

        if (isRequestStatusApproved) {
            tvFormBody.setText(this.getString(R.string.ask_sign_term_body));
            btContinue.setText(this.getString(R.string.ask_sign_term_continue_button_title));
        }
        else {
            tvFormBody.setText(this.getString(R.string.ask_sign_term_body_2));
            btContinue.setText(this.getString(R.string.ask_sign_term_continue_button_title_2));
        }

        btContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AskSignTermActivity.this.handlePreIssuance();
            }
        });

        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scapeToCallerActivity();
            }
        });
    }

    private void setupActionError(){
        this.setErrorAction(new Runnable() {
            @Override
            public void run() {
                // A 404 always restarts the flow; a 403 restarts it only for the two listed error
                // codes; any other status, including the 0 used for local errors, only shows the
                // error.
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

/*************************************************************************************************/

    private void handlePreIssuance() {
        Environment.serproidLog("handlePreIssuance com jwt");

        // This name must match the IntentFilter in setUpBroadcastReceiver, or the receiver never
        // sees the result.
        performSecureWSTask("PRE_ISSUE_WITH_TOKEN");
    }

/*************************************************************************************************/

    @Override
    protected void setUpBroadcastReceiver(){
        preIssueBradcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Results result = (Results) intent.getSerializableExtra("RESULT");
                switch (result) {
                    case UPDATE_VERSION:
                        showUpdate();
                        break;

                    // Only OK goes on to the real pre-issuance request; every other result except
                    // UPDATE_VERSION shows a generic error.
                    case OK:
                        preissue();
                        break;

                    default:
                        // Clears the previous outcome so the error action does not restart the
                        // flow for this local error.
                        lastStatusCode = 0;
                        lastError = null;
                        String errorMessage = context.getResources().getString(R.string.message_pre_issuance_error);
                        showError(errorMessage);
                        break;
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(preIssueBradcastReceiver,new IntentFilter("PRE_ISSUE_WITH_TOKEN"));
    }

/*************************************************************************************************/

    private void preissue() {
        // Sends the token and reference number exactly as they came in the launch extras.
        PreIssuanceWithTokenDTO params = new PreIssuanceWithTokenDTO(preIssuanceToken, referenceNumber);
        preIssueWithTokenTask = new PreIssueWithTokenTask(this);
        preIssueWithTokenTask.execute(params);
    }

    @Override
    public void preIssueWithTokenTaskWillStart() {
        showAguarde(getString(R.string.message_pre_issuance_in_progress));
    }

    @Override
    public void preIssueWithTokenTaskDidComplete(TaskResult<PreEmissaoDTO> taskResult) {

        // Runs before any branch, so every completion leaves the waiting state set in
        // preIssueWithTokenTaskWillStart.
        showPrincipal();

        if (taskResult != null) {
            lastStatusCode = taskResult.getStatusCode();
            lastError = taskResult.getError();

            if (taskResult.isSuccessful()) {
                PreEmissaoDTO currentPreEmissao = taskResult.getResult();

                // The issuance token sent on is the same token used for pre-issuance.
                this.issuanceToken = preIssuanceToken;
                this.certificadoMobileDTO = currentPreEmissao.certificado;

                this.term = currentPreEmissao.termoDigital;
                // A reply without a term skips signing; for example, a null termoDigital goes
                // straight to IssueWithTokenActivity, which then receives a null "term".
                if (this.term == null) {
                    this.goToIssuance();
                }
                else {
                    this.goToSignTerm();
                }
            }
            else {
                // The status code and error are already stored, so the error action can check for
                // 403 or 404 when this error is handled.
                showError(taskResult);
            }
        }
        else {
            // A null result has no status, so the outcome is treated as a local error that never
            // restarts the flow.
            lastStatusCode = 0;
            lastError = null;
            showError(getString(R.string.message_pre_issuance_error));
        }
    }

    @Override
    public void preIssueWithTokenTaskDidCancel() {
        lastStatusCode = 0;
        lastError = null;
        // A cancel likewise clears the stored outcome, so it only shows a message.
        showError(getString(R.string.message_pre_issuance_canceled));
    }

/*************************************************************************************************/

    private void goToSignTerm(){
        Intent nextIntent = new Intent(AskSignTermActivity.this, SignTermActivity.class);
        nextIntent.putExtra("personName", this.personName);
        nextIntent.putExtra("issuanceToken", this.issuanceToken);
        nextIntent.putExtra("referenceNumber", this.referenceNumber);
        nextIntent.putExtra("term", this.term);
        nextIntent.putExtra("certificate", this.certificadoMobileDTO);
        nextIntent.putExtra("isFromWizard", this.isFromWizard);
        // If SignTermActivity is already on the back stack, the activities above it are cleared
        // and that instance gets the intent again instead of a new copy.
        nextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(nextIntent);
    }

    private void goToIssuance(){
        Intent intent = new Intent(AskSignTermActivity.this, IssueWithTokenActivity.class);
        intent.putExtra("personName", this.personName);
        intent.putExtra("issuanceToken", this.issuanceToken);
        intent.putExtra("referenceNumber", this.referenceNumber);
        intent.putExtra("certificate", this.certificadoMobileDTO);
        intent.putExtra("term", this.term);
        intent.putExtra("isFromWizard", this.isFromWizard);
        // Uses the same flags as goToSignTerm, so going back after issuance does not create a
        // second issuance screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }


    private void scapeToCallerActivity(){
        Intent nextIntent;

        if (this.isFromWizard) {
            nextIntent = new Intent(AskSignTermActivity.this, AskInstallCertificateActivity.class);
        }
        else {
            nextIntent = new Intent(AskSignTermActivity.this, GeralActivity.class);
            // Tells GeralActivity to open on its certificate list.
            nextIntent.putExtra("START_WITH", GeralActivity.LIST_CERTIFICATE);
        }
        // NEW_TASK with CLEAR_TASK throws away the whole task, so the back button cannot return to
        // this screen or to earlier ones.
        nextIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(nextIntent);
    }

    private void restartFlow(){
        // Sends the user back to personal data entry and keeps the wizard flag, so the restarted
        // flow still knows where it came from.
        Intent nextIntent = new Intent(AskSignTermActivity.this, EnterPersonalDataActivity.class);
        nextIntent.putExtra("isFromWizard", this.isFromWizard);
        nextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(nextIntent);
    }
}
