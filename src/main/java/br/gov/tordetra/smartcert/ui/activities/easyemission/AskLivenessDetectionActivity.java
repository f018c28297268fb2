/*
 * Guides a user through face capture and server-side biometric validation, then moves on to the
 * sign-term screen. A single LivenessDetectionLifeCycle field drives the screen. Lifecycle
 * callbacks, the camera permission result, the face capture result, the broadcast from the secure
 * web-service call and the SendBiometricDataTask callbacks each move it to a new state. updateUI
 * then redraws the description, the single Continue button and the waiting or main view from that
 * state, and handleContinueAction reads the same state to decide what the button does next.
 * Failure paths record lastStatusCode and lastError for the error action, and per-stage counters
 * switch the screen to a fallback state after three failures, which routes to issuance by
 * credential.
 */
package br.gov.tordetra.smartcert.ui.activities.easyemission;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.gov.tordetra.smartcert.Environment;
import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.SmartCert;
import br.gov.tordetra.smartcert.models.BiometricValidationDataDTO;
import br.gov.tordetra.smartcert.models.FacialBiometricsDTO;
import br.gov.tordetra.smartcert.models.PreIssuanceAuthorizationDTO;
import br.gov.tordetra.smartcert.refreshers.Results;
import br.gov.tordetra.smartcert.security.ObfuscateKeyInstallation;
import br.gov.tordetra.smartcert.ui.activities.BaseActivity;
import br.gov.tordetra.smartcert.ui.activities.GeralActivity;
import br.gov.tordetra.smartcert.ui.activities.TutorialActivity;
import br.gov.tordetra.smartcert.ui.asynctasks.SendBiometricDataTask;
import br.gov.tordetra.smartcert.ui.asynctasks.TaskResult;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import org.jose4j.lang.JoseException;

/**
 * Acts as the SendBiometricDataTask delegate, so the task reports its start, completion and
 * cancellation back through the three callbacks below.
 */
public class AskLivenessDetectionActivity extends BaseActivity implements SendBiometricDataTask.SendBiometricDataTaskDelegate {


    private TextView tvFormSalutation;
    private TextView tvFormDescription;
    private Button btContinue;
    private Button btBack;


    /**
     * Current step of the flow. Every handler writes it before calling updateUI, and the Continue
     * button's behaviour depends only on it.
     */
    private LivenessDetectionLifeCycle lifeCycle;

    /**
     * Values copied from the launching intent in loadExtras. They stay null or false if the intent
     * carried no extras.
     */
    private String personName;
    private Long referenceNumber;
    private String livenessToken;

    /**
     * isFromWizard picks the destination screens in scapeToIssuanceByCredential and
     * scapeToCallerActivity. Both flags are forwarded to AskSignTermActivity.
     */
    private boolean isFromWizard = false;
    private boolean isRequestStatusApproved = false;
    /**
     * A new receiver is created on every onResume and unregistered in onPause, so only the latest
     * instance is ever registered.
     */
    private BroadcastReceiver validateBiometricDataReceiver;
    private SendBiometricDataTask sendBiometricDataTask;

    /**
     * Base64 face image from the capture screen. It is stored before sendBiometricData and read
     * later in validateBiometricData to build the hash and the request.
     */
    private String personImage;
    /**
     * JWT from a successful validation response, passed on to AskSignTermActivity.
     */
    private String preIssuanceToken;

    /**
     * Independent failure budgets, one per stage. Each one moves the flow to
     * LIVENESS_DETECTION_NOT_VIABLE when it reaches 3. For example, failures one and two leave the
     * stage's error state in place, and the third switches the button to the fallback.
     */
    private int bioValidationErrorCounter = 0;
    private int startLivenessErrorCounter = 0;
    private int livenessComponentErrorCounter = 0;
    private int livenessGettingImageErrorCounter = 0;

    /**
     * Status and error of the last failure, read by the runnable from setupActionError. Paths that
     * set both to 0/null make that runnable do nothing, because no case matches 0.
     */
    private int lastStatusCode;
    private br.gov.tordetra.smartcert.models.Error lastError;

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private final int PERMISSIONS_REQUEST_CAMERA = 7;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ask_liveness_detection);


        // Extras must be loaded before setupUI, which puts personName into the salutation text.
        loadExtras();
        // Starting state, so the first onResume triggers component startup.
        lifeCycle = LivenessDetectionLifeCycle.STARTING_COMPONENT;
        // setupUI must run before any updateUI call, since updateUI dereferences tvFormDescription
        // and btContinue. The first updateUI comes from onResume.
        setupUI();
        setupActionError();
    }

    @Override
    protected void setUpBroadcastReceiver() {
        // Receives the outcome of the secure web-service call started by sendBiometricData. That
        // call uses the same "VALIDATE_BIOMETRIC_DATA" action name this receiver filters on.
        validateBiometricDataReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Results result = (Results) intent.getSerializableExtra("RESULT");
                switch (result){
                    // The secure call setup succeeded, so the real biometric request is built and
                    // sent.
                    case OK: {
                        validateBiometricData();
                    }
                    break;
                    // Moves to the error state so the Continue button is enabled again, then asks
                    // the user to update.
                    case UPDATE_VERSION: {
                        lifeCycle = LivenessDetectionLifeCycle.VALIDATING_BIOMETRICS_ERROR;
                        updateUI();
                        showUpdate();
                    }
                    break;
                    default: {
                        lifeCycle = LivenessDetectionLifeCycle.VALIDATING_BIOMETRICS_ERROR;
                        // Cleared so the error action ignores this generic failure instead of
                        // acting on a stale status from an earlier response.
                        lastStatusCode = 0;
                        lastError = null;
                        updateUI();
                        String message = context.getResources().getString(R.string.message_biometric_verification_error);
                        showError(message);
                    }
                }

            }
        };

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        manager.registerReceiver(validateBiometricDataReceiver, new IntentFilter("VALIDATE_BIOMETRIC_DATA"));

    }

    @Override
    protected void onResume(){
        super.onResume();
        // Registered here and unregistered in onPause, so broadcasts are only handled while the
        // screen is in the foreground.
        setUpBroadcastReceiver();
        // Only the initial state starts the component. When the permission dialog returns with a
        // grant, the state is still STARTING_COMPONENT, so the next onResume continues the
        // startup.
        if (lifeCycle == LivenessDetectionLifeCycle.STARTING_COMPONENT) {
            startBiometricsComponent();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == PERMISSIONS_REQUEST_CAMERA) {
            // An empty grantResults array means the request was interrupted, and it is treated
            // like a denial. Granted results need no handling here, because onResume picks up the
            // flow.
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The error state enables the button with the restart label, so pressing
                        // it asks for the permission again.
                        lifeCycle = LivenessDetectionLifeCycle.STARTING_COMPONENT_ERROR;
                        updateUI();
                        Toast.makeText(AskLivenessDetectionActivity.this, getString(R.string.ask_liveness_detection_message_no_camera_permission_granted), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        manager.unregisterReceiver(validateBiometricDataReceiver);
    }

    private void loadExtras() {
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            this.personName = extras.getString("personName");
            // Bundle.getLong returns 0 when the key is missing, so referenceNumber is 0 rather
            // than null in that case.
            this.referenceNumber = extras.getLong("referenceNumber");
            this.livenessToken = extras.getString("livenessToken");
            this.isRequestStatusApproved = extras.getBoolean("isRequestStatusApproved");
            this.isFromWizard = extras.getBoolean("isFromWizard");
        }
    }

    private void setupUI() {

        this.tvFormSalutation = findViewById(R.id.tvFormSalutation);
        this.tvFormDescription = findViewById(R.id.tvFormDescription);

        this.btContinue = findViewById(R.id.btContinue);
        this.btBack = findViewById(R.id.btBack);

        this.tvFormSalutation.setText(getString(R.string.ask_liveness_detection_form_salutation_text, this.personName));

        btContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleContinueAction();
            }
        });

        // Disabled until updateUI reaches a state that enables it, so the user cannot act before
        // the component is ready.
        btContinue.setEnabled(false);

        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });


    }

    /**
     * Registers with BaseActivity a runnable that maps the last server failure to an action. A
     * missing facial record or a 412 ends the liveness path. LIVENESS_F, LIVENESS_BQI and
     * FACIAL_BIOMETRIC_AUTH_ERROR share bioValidationErrorCounter. An expired-flow code restarts
     * data entry, and a 404 returns to the caller.
     */
    private void setupActionError() {
        setErrorAction(new Runnable() {
            @Override
            public void run() {

                switch (lastStatusCode){
                    case 403: {
                        // lastError is null for failures that carried no error body, so nothing
                        // more happens for such a 403.
                        if (lastError != null) {
                            switch (lastError.code) {
                                case "REQUESTER_FACIAL_BIOMETRIC_ABSENCE":{
                                    lifeCycle = LivenessDetectionLifeCycle.LIVENESS_DETECTION_NOT_VIABLE;
                                    updateUI();
                                }
                                break;
                                // This code and LIVENESS_BQI below share one counter with the 401
                                // case. For example, one LIVENESS_F, one LIVENESS_BQI and then one
                                // FACIAL_BIOMETRIC_AUTH_ERROR bring it to 3 and end the liveness
                                // path.
                                case "LIVENESS_F":{
                                    bioValidationErrorCounter ++;
                                    if (bioValidationErrorCounter >= 3) {
                                        lifeCycle = LivenessDetectionLifeCycle.LIVENESS_DETECTION_NOT_VIABLE;
                                        updateUI();
                                    }
                                }
                                break;
                                case "LIVENESS_BQI": {
                                    bioValidationErrorCounter ++;
                                    if (bioValidationErrorCounter >= 3) {
                                        lifeCycle = LivenessDetectionLifeCycle.LIVENESS_DETECTION_NOT_VIABLE;
                                        updateUI();
                                    }
                                }
                                break;
                                // Sends the user back to EnterPersonalDataActivity and clears the
                                // task.
                                case "SEM_AUTORIZACAO_FLUXO_INSTALACAO_OU_EXPIRADO":{
                                    restartFlow();
                                }
                                break;
                            }
                        }
                    }
                    break;
                    case 401: {
                        if (lastError != null) {
                            switch (lastError.code) {
                                case "FACIAL_BIOMETRIC_AUTH_ERROR": {
                                    bioValidationErrorCounter++;

                                    if (bioValidationErrorCounter >= 3) {
                                        lifeCycle = LivenessDetectionLifeCycle.LIVENESS_DETECTION_NOT_VIABLE;
                                        updateUI();
                                    }
                                }
                                break;
                            }
                        }
                    }
                    break;
                    // Any 412 ends the liveness path at once, whatever the error code is.
                    case 412: {
                        lifeCycle = LivenessDetectionLifeCycle.LIVENESS_DETECTION_NOT_VIABLE;
                        updateUI();
                    }
                    break;
                    case 404: {
                        scapeToCallerActivity();
                    }
                    break;
                }

            }
        });
    }

    /**
     * Maps each state to a description text, button label, enabled flag, and either showAguarde
     * with a message or showPrincipal. States where work is still running disable the button.
     */
    private void updateUI() {
        switch (lifeCycle) {
            case STARTING_COMPONENT:{
                this.tvFormDescription.setText(getString(R.string.ask_liveness_detection_form_description));
                btContinue.setText(getString(R.string.ask_liveness_detection_capture_button_title));
                btContinue.setEnabled(false);
                showAguarde(getString(R.string.message_loading_biometric_validator_resource));
            }
            break;
            case STARTING_COMPONENT_ERROR:{
                this.tvFormDescription.setText(getString(R.string.ask_liveness_detection_form_description));
                btContinue.setText(getString(R.string.ask_liveness_detection_restart_button_title));
                btContinue.setEnabled(true);
                showPrincipal();
            }
            break;
            // These four states cover the time between the capture request and the validation
            // result, so they share the disabled button and the processing message.
            case BIOMETRICS_VALIDATED:
            case VALIDATING_BIOMETRICS:
            case LIVENESS_DETECTION_IN_PROGRESS:
            case LIVENESS_DETECTION_SUCCESSFULLY: {
                this.tvFormDescription.setText(getString(R.string.ask_liveness_detection_form_description));
                btContinue.setText(getString(R.string.ask_liveness_detection_capture_button_title));
                btContinue.setEnabled(false);
                showAguarde(getString(R.string.message_biometric_processing));
            }
            break;
            case READ_TO_LIVENESS_DETECTION:{
                this.tvFormDescription.setText(getString(R.string.ask_liveness_detection_form_description));
                btContinue.setText(getString(R.string.ask_liveness_detection_capture_button_title));
                btContinue.setEnabled(true);
                showPrincipal();
            }
            break;
            case LIVENESS_DETECTION_ERROR:
            case VALIDATING_BIOMETRICS_ERROR: {
                this.tvFormDescription.setText(getString(R.string.ask_liveness_detection_form_description));
                btContinue.setText(getString(R.string.ask_liveness_detection_capture_button_title));
                btContinue.setEnabled(true);
                showPrincipal();
            }
            break;
            // The only state that changes the description and labels the button for the fallback
            // path, which handleContinueAction routes to scapeToIssuanceByCredential.
            case LIVENESS_DETECTION_NOT_VIABLE:{
                this.tvFormDescription.setText(getString(R.string.ask_liveness_detection_form_description_error));
                btContinue.setText(getString(R.string.ask_liveness_detection_plan_b_button_title));
                btContinue.setEnabled(true);
                showPrincipal();
            }
            break;
        }
    }

    private void startBiometricsComponent() {
        // Without the camera permission it only asks for it. The UI stays as it is until the
        // result arrives or onResume runs again.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA ) != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSIONS_REQUEST_CAMERA);
        } else {
            // Draws the STARTING_COMPONENT waiting view before initLivenessFlow moves straight on
            // to the ready state.
            updateUI();
            initLivenessFlow();
        }
    }

    private void initLivenessFlow() {
        onInitLivenessFlow();
    }

    /**
     * Marks the component as ready and enables the capture button.
     */
    public void onInitLivenessFlow() {
        lifeCycle = LivenessDetectionLifeCycle.READ_TO_LIVENESS_DETECTION;
        updateUI();
    }

    /**
     * Dispatches the single button by state. States whose button is disabled in updateUI have no
     * case, so a press in those states does nothing.
     */
    private void handleContinueAction() {
        switch (lifeCycle){
            // The restart label appears in this state, and pressing it repeats the permission
            // check and component start.
            case STARTING_COMPONENT_ERROR: {
                startBiometricsComponent();
                break;
            }
            // The first capture and retries after a capture or validation error all go through the
            // same launch of FaceDetectionActivity.
            case READ_TO_LIVENESS_DETECTION:
            case LIVENESS_DETECTION_ERROR: {
                lifeCycle = LivenessDetectionLifeCycle.LIVENESS_DETECTION_IN_PROGRESS;
                updateUI();
                performLivenessDetection();
                break;
            }
            case VALIDATING_BIOMETRICS_ERROR: {
                lifeCycle = LivenessDetectionLifeCycle.LIVENESS_DETECTION_IN_PROGRESS;
                updateUI();
                performLivenessDetection();
                break;
            }
            // Taken only if the button is pressed after validation. A successful completion
            // already navigates from sendBiometricDataTaskDidComplete.
            case BIOMETRICS_VALIDATED: {
                goToAskSignTerm();
            }
            break;
            case LIVENESS_DETECTION_NOT_VIABLE: {
                scapeToIssuanceByCredential();
            }
            break;
        }
    }

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity reaches the STARTED state.
     */
    ActivityResultLauncher<Intent> faceDetectionLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // A successful capture must come back with data holding "faceImageBase64". A
                    // missing extras bundle throws, and that is reported as a generic capture
                    // error.
                    if(result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                        try {
                            onFaceDetectionFinishedSuccessfully(result.getData().getExtras().getString("faceImageBase64"));
                        }catch (Exception e){
                            onFaceDetectionFinishedWithError(SmartCert.getSerproIDContext().getString(R.string.facial_detector_generic_error));
                        }
                    } else if(result.getResultCode() == Activity.RESULT_CANCELED && result.getData() != null){
                        try {
                            Bundle data = result.getData().getExtras();
                            if (data.containsKey("alertMessage")) {
                                onFaceDetectionCanceled(data.getString("alertMessage"));
                            } else if (data.containsKey("errorMessage")) {
                                onFaceDetectionFinishedWithError(data.getString("errorMessage"));
                            } else {
                                onFaceDetectionCanceled();
                            }
                        }catch (Exception e){
                            onFaceDetectionCanceled();
                        }
                    } else {
                        onFaceDetectionCanceled();
                    }
                }
            });

    /**
     * The state must already be LIVENESS_DETECTION_IN_PROGRESS so that a later component error is
     * counted against livenessComponentErrorCounter.
     */
    private void performLivenessDetection() {
        Intent intent = new Intent(this, FaceDetectionActivity.class);
        faceDetectionLauncher.launch(intent);
    }

    private void back() {
        scapeToCallerActivity();
    }

    /**
     * Runs on the UI thread because it changes the state and views. A non-null image goes straight
     * to sendBiometricData, which shows the progress view itself, so no updateUI call is made
     * here.
     */
    private void onFaceDetectionFinishedSuccessfully(String faceImage) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if(faceImage != null){
                            lifeCycle = LivenessDetectionLifeCycle.LIVENESS_DETECTION_SUCCESSFULLY;
                            personImage = faceImage;
                            sendBiometricData();
                        }else{
                            lastStatusCode = 0;
                            lastError = null;
                            lifeCycle = LivenessDetectionLifeCycle.LIVENESS_DETECTION_ERROR;
                            updateUI();
                            showError(getString(R.string.liveness_detection_error));
                        }
                    }catch (Exception e){
                        lastStatusCode = 0;
                        lastError = null;
                        // Only exceptions thrown while handling the image count against this
                        // budget. The third one switches to the fallback.
                        livenessGettingImageErrorCounter ++;
                        if (livenessGettingImageErrorCounter >= 3) {
                            lifeCycle = LivenessDetectionLifeCycle.LIVENESS_DETECTION_NOT_VIABLE;
                        }else{
                            lifeCycle = LivenessDetectionLifeCycle.LIVENESS_DETECTION_ERROR;
                        }
                        updateUI();
                        showError(getString(R.string.liveness_detection_error));
                    }
                }
            });

    }

    /**
     * Chooses the counter from the state the failure arrived in. Startup states count toward
     * startLivenessErrorCounter and capture states count toward livenessComponentErrorCounter, and
     * each moves to NOT_VIABLE on its third failure.
     */
    private void onFaceDetectionFinishedWithError(String errorMessage){
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                lastStatusCode = 0;
                lastError = null;
                switch (lifeCycle) {
                    case STARTING_COMPONENT:
                    case STARTING_COMPONENT_ERROR: {
                        startLivenessErrorCounter++;
                        if (startLivenessErrorCounter >= 3) {
                            lifeCycle = LivenessDetectionLifeCycle.LIVENESS_DETECTION_NOT_VIABLE;
                        }else{
                            lifeCycle = LivenessDetectionLifeCycle.STARTING_COMPONENT_ERROR;
                        }

                    }
                    break;
                    // For example, a first and second component error during capture leave
                    // LIVENESS_DETECTION_ERROR with the button enabled for a retry, and the third
                    // switches to NOT_VIABLE.
                    case LIVENESS_DETECTION_IN_PROGRESS:
                    case LIVENESS_DETECTION_ERROR: {
                        livenessComponentErrorCounter ++;
                        if (livenessComponentErrorCounter >= 3) {
                            lifeCycle = LivenessDetectionLifeCycle.LIVENESS_DETECTION_NOT_VIABLE;
                        }else{
                            lifeCycle = LivenessDetectionLifeCycle.LIVENESS_DETECTION_ERROR;
                        }
                    }
                    break;
                    // Failures in any other state drop back to the startup error state, whose
                    // button restarts the component.
                    default: {
                        lifeCycle = LivenessDetectionLifeCycle.STARTING_COMPONENT_ERROR;
                    }
                }
                updateUI();
                showError(errorMessage);
            }
        });
    }

    /**
     * A plain cancel returns to the ready state without a message and without touching any
     * counter.
     */
    private void onFaceDetectionCanceled() {
        showPrincipal();
        lifeCycle = LivenessDetectionLifeCycle.READ_TO_LIVENESS_DETECTION;
        updateUI();
    }

    /**
     * Shows the component's alert message. It clears the last status first so the error action
     * does not react to an earlier server failure.
     */
    private void onFaceDetectionCanceled(String errorMessage) {
        Environment.serproidLog("onFaceDetectionCanceled");
        lastStatusCode = 0;
        lastError = null;
        lifeCycle = LivenessDetectionLifeCycle.READ_TO_LIVENESS_DETECTION;
        updateUI();
        showError(errorMessage);
    }

    /**
     * Only starts the secure web-service call. The result arrives through the broadcast receiver,
     * and on OK validateBiometricData sends the actual data.
     */
    private void sendBiometricData() {

        lifeCycle = LivenessDetectionLifeCycle.VALIDATING_BIOMETRICS;
        showAguarde(getString(R.string.message_biometric_verification_in_progress));
        performSecureWSTask("VALIDATE_BIOMETRIC_DATA");
    }

    /**
     * Builds the request from the captured image. It computes a hash of personImage, places it as
     * the "bio" claim in a JWT from generateJWT, and wraps that with livenessToken, the image, the
     * device id and referenceNumber. The request is then sent on SendBiometricDataTask with this
     * activity as delegate.
     */
    private void validateBiometricData() {
        try {

            ObfuscateKeyInstallation obfuscateKeyInstallation = new ObfuscateKeyInstallation(this);
            String hashBiometria = obfuscateKeyInstallation.generateHash(personImage,true);

            HashMap<String,String> extraClaims = new HashMap<>();
            extraClaims.put("bio",hashBiometria);

            String jwtBiometria = obfuscateKeyInstallation.generateJWT(this, extraClaims);

            Long deviceId = SmartCert.device().getId();

            // Logs only whether livenessToken is non-null, never the token itself.
            Environment.serproidLog("sendBiometricData: livenessDetectionToken present: " + (livenessToken != null));
            FacialBiometricsDTO facialBiometricsDTO = new FacialBiometricsDTO(livenessToken, jwtBiometria, personImage);
            BiometricValidationDataDTO biometricsDTO = new BiometricValidationDataDTO(deviceId, referenceNumber, facialBiometricsDTO);

            sendBiometricDataTask = new SendBiometricDataTask(this);
            sendBiometricDataTask.execute(biometricsDTO);


        } catch (NoSuchAlgorithmException | JoseException e) {
            lastStatusCode = 0;
            lastError = null;
            lifeCycle = LivenessDetectionLifeCycle.VALIDATING_BIOMETRICS_ERROR;
            updateUI();
            showError(getString(R.string.message_biometric_verification_error));
        }
    }



    /**
     * Required by the delegate interface. The progress view is already shown by sendBiometricData,
     * so nothing more is needed at start.
     */
    @Override
    public void sendBiometricDataTaskWillStart() {

    }

    @Override
    public void sendBiometricDataTaskDidComplete(TaskResult<PreIssuanceAuthorizationDTO> result) {
        // The progress view is dismissed first so both outcomes continue from the main view.
        showPrincipal();
        if (result != null) {
            // Stored before showError so the error action sees this response's status and error
            // code.
            lastStatusCode = result.getStatusCode();
            lastError = result.getError();

            if (result.isSuccessful()) {
                lifeCycle = LivenessDetectionLifeCycle.BIOMETRICS_VALIDATED;
                updateUI();
                // The token must be saved before goToAskSignTerm, which passes it as the
                // "preIssuanceToken" extra.
                preIssuanceToken = result.getResult().getJwt();
                goToAskSignTerm();
            } else {
                lifeCycle = LivenessDetectionLifeCycle.VALIDATING_BIOMETRICS_ERROR;
                updateUI();
                showError(result);
            }
        } else {
            lastStatusCode = 0;
            lastError = null;
            lifeCycle = LivenessDetectionLifeCycle.VALIDATING_BIOMETRICS_ERROR;
            updateUI();
            showError(getString(R.string.message_biometric_verification_error));
        }

    }

    /**
     * A cancelled task is handled like a failed validation, with a cancel-specific message and no
     * status code.
     */
    @Override
    public void sendBiometricDataTaskDidCancel() {
        lastStatusCode = 0;
        lastError = null;
        lifeCycle = LivenessDetectionLifeCycle.VALIDATING_BIOMETRICS_ERROR;
        updateUI();
        showError(getString(R.string.message_biometric_verification_canceled));
    }

    /**
     * Passes on every value the next screen needs, including the token from the validation
     * response.
     */
    private void goToAskSignTerm() {
        Intent eeNextIntent = new Intent(this, AskSignTermActivity.class);
        eeNextIntent.putExtra("personName", this.personName);
        eeNextIntent.putExtra("preIssuanceToken", this.preIssuanceToken);
        eeNextIntent.putExtra("referenceNumber", referenceNumber);
        eeNextIntent.putExtra("isRequestStatusApproved", isRequestStatusApproved);
        eeNextIntent.putExtra("isFromWizard", isFromWizard);
        // NEW_TASK with CLEAR_TASK makes the new screen the root of a fresh task, so Back cannot
        // return into this flow.
        eeNextIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(eeNextIntent);
    }

    /**
     * States in their usual order: component startup, ready, capture, then server validation. Each
     * step has an error state, and NOT_VIABLE is the fallback reached after repeated failures.
     */
    private enum LivenessDetectionLifeCycle{
        STARTING_COMPONENT,
        STARTING_COMPONENT_ERROR,
        READ_TO_LIVENESS_DETECTION,
        LIVENESS_DETECTION_IN_PROGRESS,
        LIVENESS_DETECTION_ERROR,
        LIVENESS_DETECTION_SUCCESSFULLY,
        LIVENESS_DETECTION_NOT_VIABLE,
        VALIDATING_BIOMETRICS,
        VALIDATING_BIOMETRICS_ERROR,
        BIOMETRICS_VALIDATED,
    }



    /**
     * Leaves the liveness path for issuance by credential. A wizard run opens TutorialActivity and
     * any other run opens GeralActivity, each with its own START_WITH constant.
     */
    private void scapeToIssuanceByCredential() {
        Intent intent;
        if (isFromWizard) {
            intent = new Intent(this, TutorialActivity.class);
            intent.putExtra("START_WITH", TutorialActivity.ISSUANCE_BY_CREDENTIAL);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else {
            intent = new Intent(this, GeralActivity.class);
            intent.putExtra("START_WITH", GeralActivity.ISSUANCE_BY_CREDENTIAL);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        startActivity(intent);
    }

    /**
     * Used by the Back button and for a 404 response. A wizard run returns to
     * AskInstallCertificateActivity, and any other run goes to the certificate list in
     * GeralActivity.
     */
    private void scapeToCallerActivity() {
        Intent intent;
        if (isFromWizard) {
            intent = new Intent(this, AskInstallCertificateActivity.class);
        } else {
            intent = new Intent(this, GeralActivity.class);
            intent.putExtra("START_WITH", GeralActivity.LIST_CERTIFICATE);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Starts data entry again and keeps isFromWizard, so the restarted flow uses the same
     * destination screens.
     */
    private void restartFlow() {
        Intent intent = new Intent(this, EnterPersonalDataActivity.class);
        intent.putExtra("isFromWizard", this.isFromWizard);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
