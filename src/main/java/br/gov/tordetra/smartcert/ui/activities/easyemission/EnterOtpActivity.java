/*
 * Drives a one-time-code screen as a small state machine held in lifeCycle. The code is sent by
 * SMS or e-mail, the typed six-digit code is validated, the device is registered when
 * needsRegistration is set, and the user then moves on to liveness detection. Taps and
 * background-task callbacks set lifeCycle; updateUI redraws the three states it knows, and
 * handleEnterOtp starts the work each state calls for. Each task callback records the status code
 * and error, which the error action reads after a failure to restart the flow, leave it, or resend
 * the code. The channel selector screen reports back through an activity result that makes the
 * next onResume redraw and resend.
 */
package br.gov.tordetra.smartcert.ui.activities.easyemission;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.models.CredencialComDispositivoDTO;
import br.gov.tordetra.smartcert.models.Device;
import br.gov.tordetra.smartcert.models.DispositivoCadastroDTO;
import br.gov.tordetra.smartcert.models.DispositivoDTO;
import br.gov.tordetra.smartcert.models.DispositivoMobileDTO;
import br.gov.tordetra.smartcert.models.RegistrationWithTokenRequestDTO;
import br.gov.tordetra.smartcert.models.SendAuthOtpRequestDTO;
import br.gov.tordetra.smartcert.models.SendAuthOtpResponseDTO;
import br.gov.tordetra.smartcert.models.ValidateOtpRequestDTO;
import br.gov.tordetra.smartcert.models.ValidateOtpResponseDTO;
import br.gov.tordetra.smartcert.preferences.Preferences;
import br.gov.tordetra.smartcert.security.ObfuscateKeyInstallation;
import br.gov.tordetra.smartcert.ui.activities.BaseActivity;
import br.gov.tordetra.smartcert.ui.activities.GeralActivity;
import br.gov.tordetra.smartcert.ui.asynctasks.RegistrationWithTokenTask;
import br.gov.tordetra.smartcert.ui.asynctasks.SendAuthOtpByEmailTask;
import br.gov.tordetra.smartcert.ui.asynctasks.SendAuthOtpBySmsTask;
import br.gov.tordetra.smartcert.ui.asynctasks.TaskResult;
import br.gov.tordetra.smartcert.ui.asynctasks.ValidateAuthOtpTask;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Each of the four background tasks gets this activity as its delegate and reports its WillStart,
 * DidComplete or DidCancel events back here.
 */
public class EnterOtpActivity extends BaseActivity implements
    SendAuthOtpBySmsTask.SendAuthOtpBySmsTaskDelegate, SendAuthOtpByEmailTask.SendAuthOtpByEmailTaskDelegate,
    ValidateAuthOtpTask.ValidateAuthOtpTaskDelegate, RegistrationWithTokenTask.RegistrationWithTokenTaskDelegate {
    private Button btBack;
    private Button btContinue;
    private TextView tvFormBody;
    private TextView tvReSendOTP;
    private TextView tvProgress;
    private TextInputLayout laOtp;
    private TextInputEditText etOtp;

    /**
     * Only SENDING_OTP, OTP_SENT_SUCCESSFULLY and SENDING_OTP_ERROR change views in updateUI; the
     * other states only steer handleContinueAction and handleEnterOtp.
     */
    private enum EnterOtpLifeCycle {
        SENDING_OTP,
        OTP_SENT_SUCCESSFULLY,
        SENDING_OTP_ERROR,
        CHOOSE_OTP_CHANNEL,
        CHOOSE_OTP_CHANNEL_CANCELED,
        VALIDATING_OTP,
        OTP_VALIDATED_SUCCESSFULLY,
        VALIDATING_OTP_ERROR,
        REGISTERING_DEVICE,
        DEVICE_REGISTERED_SUCCESSFULLY,
        REGISTERING_DEVICE_ERROR,
        REGISTERING_DEVICE_NOT_VIABLE
    }

    /**
     * Status code and error of the last task result, read by the action built in setupActionError.
     * Local failures reset them to 0 and null, so that action then does nothing.
     */
    private int lastStatusCode;
    private br.gov.tordetra.smartcert.models.Error lastError;
    /**
     * Sent with the registration token when the device is registered; its pushId and privilegiado
     * values are stored with the new device.
     */
    private DispositivoCadastroDTO deviceRegistrationData;
    private String personName;
    private boolean needsRegistration;
    /**
     * Token returned by OTP validation; used for device registration and also passed on as
     * livenessToken.
     */
    private String registrationToken;
    private String cpf;
    private String birthDate;
    private Long referenceNumber;
    private String phoneNumber;
    private String email;
    private Boolean hasCellPhone;
    /**
     * Set only when e-mail was asked for, here or on the channel selector; isSMSChannel checks it
     * first, so it overrides an available phone.
     */
    private Boolean chosenEmailChannel = false;
    private boolean isRequestStatusApproved;
    /**
     * Decides where scapeToCallerActivity goes and is passed on to every next screen.
     */
    private boolean isFromWizard;
    private String livenessToken;

    private EnterOtpLifeCycle lifeCycle = EnterOtpLifeCycle.SENDING_OTP;
    /**
     * One-shot flags consumed by onResume. They are set in onCreate and again when the channel
     * selector returns OK, so the UI is redrawn and the code sent once per such event.
     */
    private boolean mustSendOtpAutomatically = false;
    private boolean mustUpdateUIOnResume = false;
    /**
     * Token from the send response; it is paired with the typed code and the reference number in
     * the validation request.
     */
    private String otpHasBeenSendToken;
    private SendAuthOtpBySmsTask sendAuthOtpBySmsTask;
    private SendAuthOtpByEmailTask sendAuthOtpByEmailTask;
    private ValidateAuthOtpTask validateAuthOtpTask;
    private RegistrationWithTokenTask registrationWithTokenTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_otp);

        // The first send is deferred to onResume rather than started here, so it begins once the
        // screen is in the foreground.
        mustUpdateUIOnResume = true;
        mustSendOtpAutomatically = true;

        loadExtras();
        setupUI();
        setupActionError();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each flag is cleared before it is acted on, so later resumes, such as coming back from
        // another app, neither redraw nor resend.
        if (mustUpdateUIOnResume) {
            mustUpdateUIOnResume = false;
            updateUI();
        }

        if (mustSendOtpAutomatically) {
            mustSendOtpAutomatically = false;
            // Forcing SENDING_OTP makes handleEnterOtp call sendOtp even when lifeCycle was left
            // elsewhere, such as CHOOSE_OTP_CHANNEL after the selector returned.
            lifeCycle = EnterOtpLifeCycle.SENDING_OTP;
            handleEnterOtp();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        tryHideKeyboard();
    }

    /**
     * Reads the values passed by the previous screen. chosenEmailChannel defaults to false, so SMS
     * is preferred whenever a phone is available. When the bundle is absent, every field keeps its
     * default.
     */
    private void loadExtras() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            needsRegistration = extras.getBoolean("needsRegistration");
            deviceRegistrationData = (DispositivoCadastroDTO) extras.getSerializable("deviceRegistrationData");
            personName = extras.getString("personName");
            cpf = extras.getString("cpf");
            birthDate = extras.getString("birthDate");
            referenceNumber = extras.getLong("referenceNumber");
            phoneNumber = extras.getString("phoneNumber");
            hasCellPhone = extras.getBoolean("hasCellPhone");
            email = extras.getString("email");
            isRequestStatusApproved = extras.getBoolean("isRequestStatusApproved");
            chosenEmailChannel = extras.getBoolean("chosenEmailChannel", false);
            isFromWizard = extras.getBoolean("isFromWizard");
        }
    }

    private void setupUI() {
        tvFormBody = findViewById(R.id.tvFormBody);
        tvReSendOTP = findViewById(R.id.tvReSendOtp);
        tvProgress = findViewById(R.id.tvProgress);
        laOtp = findViewById(R.id.laOtp);
        etOtp = findViewById(R.id.etOtp);
        btContinue = findViewById(R.id.btContinue);
        btBack = findViewById(R.id.btBack);

        tvReSendOTP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleReSendOTP();
            }
        });

        btContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleContinueAction();
            }
        });

        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
    }

    /**
     * Hands setErrorAction the action to take on errors. It looks only at lastStatusCode and
     * lastError, so any status other than 403 and 404, a 403 without an error, or an unlisted
     * error code leaves the user on this screen.
     */
    private void setupActionError() {
        Runnable action = new Runnable() {
            @Override
            public void run() {
                switch (lastStatusCode) {
                    case 403:
                        if (lastError != null) {
                            switch (lastError.code) {
                                // Authorisation for this flow is no longer valid, so the user
                                // starts over from personal data entry.
                                case "CERTIFICATE_REQUEST_STATUS_INSTALL_NOT_POSSIBLE":
                                case "SEM_AUTORIZACAO_FLUXO_INSTALACAO_OU_EXPIRADO":
                                    restartFlow();
                                    break;
                                // Too many wrong codes: the user leaves to the caller screen
                                // instead of trying again.
                                case "OTP_BLOCKED_LIMIT_AUTH_ERRORS":
                                    scapeToCallerActivity();
                                    break;
                                // A rejected code clears the field and restarts the countdown
                                // through updateUI, then asks for a new code, through the channel
                                // selector when both a phone and an e-mail are known.
                                case "OTP_INVALID":
                                    lifeCycle = EnterOtpLifeCycle.OTP_SENT_SUCCESSFULLY;
                                    updateUI();
                                    handleReSendOTP();
                                    break;
                            }
                        }
                        break;
                    case 404:
                        restartFlow();
                        break;
                }
            }
        };
        setErrorAction(action);
    }

    /**
     * Seconds the user waits before the resend link appears.
     */
    private static final int SECONDS_TO_SHOW_RESEND_OPTION = 30;

    private int elapsedSeconds = 0;
    private Timer timer;

    /**
     * Shows a countdown and reveals the resend link when it ends. Any running timer is cancelled
     * first, so two tickers never update the same views. Ticks run every 1000 ms starting at once:
     * tick 1 shows 30 with "s" and sets elapsedSeconds to 1; tick 30 shows 1 with an empty suffix
     * and reaches 30; tick 31, about 30 s in, hides the countdown, stops the timer and shows the
     * link.
     */
    private void updateDelayedDisplayUI() {
        // Workaround to avoid memory leak detection
        WeakReference<Activity> activityWeakReference = new WeakReference<>(this);

        elapsedSeconds = 0;

        tvReSendOTP.setVisibility(View.INVISIBLE);
        // The starting count is shown at once, before the first timer tick.
        tvProgress.setText(getString(R.string.enter_otp_progress_text, SECONDS_TO_SHOW_RESEND_OPTION, "s"));
        tvProgress.setVisibility(View.VISIBLE);

        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(
            new TimerTask() {
                @Override
                public void run() {
                    // Workaround to avoid memory leak detection:
                    Activity activity = activityWeakReference.get();
                    // The task runs on the timer thread and holds the activity only weakly. The first
                    // tick after the activity is finishing or destroyed stops the timer.
                    if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                        timer.cancel();
                        return;
                    }

                    // View updates and changes to elapsedSeconds are posted to the UI thread, so
                    // only that thread touches them.
                    activity.runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (elapsedSeconds >= SECONDS_TO_SHOW_RESEND_OPTION) {
                                    tvProgress.setVisibility(View.INVISIBLE);
                                    if (timer != null) {
                                        timer.cancel();
                                    }
                                    tvReSendOTP.setVisibility(View.VISIBLE);
                                } else {
                                    int secondsToShowResendOption = SECONDS_TO_SHOW_RESEND_OPTION - elapsedSeconds;
                                    if (secondsToShowResendOption > 1) {
                                        tvProgress.setText(getString(R.string.enter_otp_progress_text, secondsToShowResendOption, "s"));
                                    } else {
                                        tvProgress.setText(getString(R.string.enter_otp_progress_text, secondsToShowResendOption, ""));
                                    }
                                    ++elapsedSeconds;
                                }
                            }
                        }
                    );
                }
            },
            0, 1000
        );
    }

    /**
     * Redraws the views for the current lifeCycle. Every other state falls to default and leaves
     * the screen as last drawn, so the views keep showing one of these three states while
     * validation or registration runs.
     */
    private void updateUI() {
        String channelType;
        String channelValue;

        switch (lifeCycle) {
            case SENDING_OTP:
                // While the code is being sent, the input, countdown, resend link and Continue are
                // hidden and any countdown is stopped.
                tvFormBody.setText(getString(R.string.sending_otp_body_text));
                laOtp.setVisibility(View.INVISIBLE);
                tvReSendOTP.setVisibility(View.INVISIBLE);
                tvProgress.setVisibility(View.INVISIBLE);
                if (timer != null) {
                    timer.cancel();
                }
                btContinue.setText(R.string.enter_otp_continue_button_title);
                btContinue.setVisibility(View.INVISIBLE);
                break;

            case OTP_SENT_SUCCESSFULLY:
                // The body names the channel isSMSChannel picks, together with the phone number or
                // the e-mail address.
                if (isSMSChannel()) {
                    channelType = getString(R.string.enter_otp_sending_channel_sms_text);
                    channelValue = phoneNumber;
                } else {
                    channelType = getString(R.string.enter_otp_sending_channel_email_text);
                    channelValue = email;
                }
                tvFormBody.setText(getString(R.string.enter_otp_body_text, channelType, channelValue));
                // The field is cleared and enabled for a fresh code, and updateDelayedDisplayUI
                // restarts the 30-second countdown.
                etOtp.setText("");
                etOtp.setEnabled(true);
                laOtp.setVisibility(View.VISIBLE);
                updateDelayedDisplayUI();
                btContinue.setText(R.string.enter_otp_continue_button_title);
                btContinue.setVisibility(View.VISIBLE);
                break;

            case SENDING_OTP_ERROR:
                if (isSMSChannel()) {
                    channelType = getString(R.string.enter_otp_sending_channel_sms_text);
                    channelValue = phoneNumber;
                } else {
                    channelType = getString(R.string.enter_otp_sending_channel_email_text);
                    channelValue = email;
                }
                // After a send failure, the field is shown disabled and the resend link is offered
                // at once, without a countdown.
                tvFormBody.setText(getString(R.string.error_sending_otp_body_text, channelType, channelValue));
                etOtp.setText("");
                etOtp.setEnabled(false);
                laOtp.setVisibility(View.VISIBLE);
                tvReSendOTP.setVisibility(View.VISIBLE);
                tvProgress.setVisibility(View.INVISIBLE);
                if (timer != null) {
                    timer.cancel();
                }
                btContinue.setText(R.string.error_sending_otp_continue_button_title);
                btContinue.setVisibility(View.INVISIBLE);
                break;

            default:
                break;
        }
    }

    /**
     * When both a phone and an e-mail exist, the user picks the channel on the selector screen;
     * otherwise the code is resent at once on the same channel.
     */
    private void handleReSendOTP() {
        if (canChooseChannel()) {
            lifeCycle = EnterOtpLifeCycle.CHOOSE_OTP_CHANNEL;
            handleEnterOtp();
        } else {
            lifeCycle = EnterOtpLifeCycle.SENDING_OTP;
            updateUI();
            handleEnterOtp();
        }
    }

    /**
     * Maps Continue to the next step for the current state. After a send failure it resends. After
     * a sent code, a cancelled channel choice or a failed validation, it validates the typed code.
     * After validation or a failed registration, it registers the device. Other states ignore the
     * tap.
     */
    private void handleContinueAction() {
        tryHideKeyboard();
        switch (lifeCycle) {
            case SENDING_OTP_ERROR:
                lifeCycle = EnterOtpLifeCycle.SENDING_OTP;
                updateUI();
                handleEnterOtp();
                break;

            case OTP_SENT_SUCCESSFULLY:
            case CHOOSE_OTP_CHANNEL_CANCELED:
            case VALIDATING_OTP_ERROR:
                lifeCycle = EnterOtpLifeCycle.VALIDATING_OTP;
                updateUI();
                handleEnterOtp();
                break;

            case OTP_VALIDATED_SUCCESSFULLY:
            case REGISTERING_DEVICE_ERROR:
                lifeCycle = EnterOtpLifeCycle.REGISTERING_DEVICE;
                updateUI();
                handleEnterOtp();
                break;

            default:
                break;
        }
    }

    /**
     * Registered in a field initializer, so it exists before the activity is started, as AndroidX
     * requires for registerForActivityResult.
     */
    ActivityResultLauncher<Intent> selOtpChannelLauncher =
        registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // On OK, the selector's choice replaces chosenEmailChannel, and the flags make
                    // the next onResume redraw and send on that channel. On cancel,
                    // CHOOSE_OTP_CHANNEL_CANCELED lets Continue validate the code already typed
                    // against the earlier send.
                    if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                        Intent data = result.getData();
                        Bundle extras = data.getExtras();
                        chosenEmailChannel = extras.getBoolean("chosenEmailChannel", false);

                        // After return from SelOtpChannelActivity (with OK result)
                        mustUpdateUIOnResume = true;
                        mustSendOtpAutomatically = true;
                    } else {
                        // After return from SelOtpChannelActivity (with CANCELED result)
                        lifeCycle = EnterOtpLifeCycle.CHOOSE_OTP_CHANNEL_CANCELED;
                    }
                }
            }
        );

    /**
     * Starts the work for the current state. States that wait for a tap or a task result fall to
     * default. It is called after each lifeCycle change that needs action.
     */
    private void handleEnterOtp() {
        switch (lifeCycle) {
            case SENDING_OTP:
                sendOtp();
                break;

            case CHOOSE_OTP_CHANNEL:
                goChooseOtpChannel();
                break;

            case VALIDATING_OTP:
                validateOtp(etOtp.getText().toString());
                break;

            case REGISTERING_DEVICE:
                registerDevice();
                break;

            case REGISTERING_DEVICE_NOT_VIABLE:
                scapeToCallerActivity();
                break;

            case DEVICE_REGISTERED_SUCCESSFULLY:
                goBioValidation();
                break;

            default:
                break;
        }
    }

    /**
     * Needs cpf, birth date and reference number; without them no code can be sent, and the user
     * is returned to the caller screen. The channel decides which task sends the same request.
     */
    private void sendOtp() {
        if (cpf != null
            && birthDate != null
            && referenceNumber != null) {
            SendAuthOtpRequestDTO sendAuthOtpRequestDTO = new SendAuthOtpRequestDTO(cpf, birthDate, referenceNumber);

            if (isSMSChannel()) {
                sendAuthOtpBySmsTask = new SendAuthOtpBySmsTask(this);
                sendAuthOtpBySmsTask.execute(sendAuthOtpRequestDTO);
            } else {
                sendAuthOtpByEmailTask = new SendAuthOtpByEmailTask(this);
                sendAuthOtpByEmailTask.execute(sendAuthOtpRequestDTO);
            }
        } else {
            // Cleared so the error action does not react to an earlier task result.
            lastStatusCode = 0;
            lastError = null;

            showError(getString(R.string.message_auth_otp_send_not_viable));
            scapeToCallerActivity();
        }
    }

    @Override
    public void sendAuthOtpBySmsTaskWillStart() {
        showAguarde(getString(R.string.message_auth_otp_send_in_progress));
    }

    /**
     * showPrincipal runs first, whatever the outcome. On success the token is kept and
     * OTP_SENT_SUCCESSFULLY shows the input and countdown. On failure the error state is drawn,
     * then the result's error is shown; its status and error drive the error action. A null result
     * leaves lifeCycle and the views unchanged.
     */
    @Override
    public void sendAuthOtpBySmsTaskDidComplete(TaskResult<SendAuthOtpResponseDTO> taskResult) {
        showPrincipal();

        if (taskResult != null) {
            lastStatusCode = taskResult.getStatusCode();
            lastError = taskResult.getError();

            if (taskResult.isSuccessful()) {
                SendAuthOtpResponseDTO sendAuthOtpResponseDTO = taskResult.getResult();

                otpHasBeenSendToken = sendAuthOtpResponseDTO.getToken();
                lifeCycle = EnterOtpLifeCycle.OTP_SENT_SUCCESSFULLY;
                updateUI();
            } else {
                lifeCycle = EnterOtpLifeCycle.SENDING_OTP_ERROR;
                updateUI();
                showError(taskResult);
            }
        }
    }

    @Override
    public void sendAuthOtpBySmsTaskDidCancel() {
        // A cancelled send is treated as a send failure; cleared error fields keep the error
        // action idle.
        lastStatusCode = 0;
        lastError = null;
        lifeCycle = EnterOtpLifeCycle.SENDING_OTP_ERROR;
        updateUI();

        showError(getString(R.string.message_auth_otp_canceled));
    }

    @Override
    public void sendAuthOtpByEmailTaskWillStart() {
        showAguarde(getString(R.string.message_auth_otp_send_in_progress));
    }

    /**
     * Mirrors the SMS callback, so both channels end in the same states.
     */
    @Override
    public void sendAuthOtpByEmailTaskDidComplete(TaskResult<SendAuthOtpResponseDTO> taskResult) {
        showPrincipal();

        if (taskResult != null) {
            lastStatusCode = taskResult.getStatusCode();
            lastError = taskResult.getError();
            if (taskResult.isSuccessful()) {
                SendAuthOtpResponseDTO sendAuthOtpResponseDTO = taskResult.getResult();

                otpHasBeenSendToken = sendAuthOtpResponseDTO.getToken();
                lifeCycle = EnterOtpLifeCycle.OTP_SENT_SUCCESSFULLY;
                updateUI();
            } else {
                lifeCycle = EnterOtpLifeCycle.SENDING_OTP_ERROR;
                updateUI();
                showError(taskResult);
            }
        }
    }

    @Override
    public void sendAuthOtpByEmailTaskDidCancel() {
        lastStatusCode = 0;
        lastError = null;
        lifeCycle = EnterOtpLifeCycle.SENDING_OTP_ERROR;
        updateUI();

        showError(getString(R.string.message_auth_otp_canceled));
    }

    /**
     * Checks the format locally before any network call: "123456" is sent, while "12345" (wrong
     * length) or "12a456" (not a number) sets VALIDATING_OTP_ERROR and shows an error without a
     * request, leaving Continue to retry.
     */
    private void validateOtp(String otp) {
        lifeCycle = EnterOtpLifeCycle.VALIDATING_OTP;

        if (isOtpWellFormed(otp)) {
            ValidateOtpRequestDTO validateOtpRequestDTO = new ValidateOtpRequestDTO(otpHasBeenSendToken, otp, referenceNumber);

            validateAuthOtpTask = new ValidateAuthOtpTask(this);
            validateAuthOtpTask.execute(validateOtpRequestDTO);
        } else {
            lastStatusCode = 0;
            lastError = null;
            lifeCycle = EnterOtpLifeCycle.VALIDATING_OTP_ERROR;

            showError(getString(R.string.message_otp_not_valid));
        }
    }

    @Override
    public void validateAuthOtpTaskWillStart() {
        showAguarde(getString(R.string.message_otp_verification_in_progress));
    }

    /**
     * On success, the returned token serves as both the registration token and the liveness token,
     * and registration starts at once without another tap. A failure or a null result sets
     * VALIDATING_OTP_ERROR, so Continue validates whatever is typed again.
     */
    @Override
    public void validateAuthOtpTaskDidComplete(TaskResult<ValidateOtpResponseDTO> taskResult) {
        showPrincipal();

        if (taskResult != null) {
            lastStatusCode = taskResult.getStatusCode();
            lastError = taskResult.getError();

            if (taskResult.isSuccessful()) {
                ValidateOtpResponseDTO validateOtpResponseDTO = taskResult.getResult();

                livenessToken = registrationToken = validateOtpResponseDTO.getToken();
                lifeCycle = EnterOtpLifeCycle.OTP_VALIDATED_SUCCESSFULLY;

                handleRegistrationDevice();
            } else {
                lifeCycle = EnterOtpLifeCycle.VALIDATING_OTP_ERROR;
                showError(taskResult);
            }
        } else {
            lastStatusCode = 0;
            lastError = null;
            lifeCycle = EnterOtpLifeCycle.VALIDATING_OTP_ERROR;

            showError(getString(R.string.message_otp_verification_error));
        }
    }

    /**
     * Draws nothing new, since updateUI ignores REGISTERING_DEVICE, then dispatches to
     * registerDevice.
     */
    private void handleRegistrationDevice() {
        lifeCycle = EnterOtpLifeCycle.REGISTERING_DEVICE;
        updateUI();

        handleEnterOtp();
    }

    @Override
    public void validateAuthOtpTaskDidCancel() {
        // A cancelled validation can be retried with Continue, because lifeCycle stays on
        // VALIDATING_OTP_ERROR.
        lastStatusCode = 0;
        lastError = null;
        lifeCycle = EnterOtpLifeCycle.VALIDATING_OTP_ERROR;

        showError(getString(R.string.message_otp_verification_canceled));
    }

    /**
     * Sends the registration request only when needsRegistration is set; otherwise it goes
     * straight to DEVICE_REGISTERED_SUCCESSFULLY and the liveness step. A missing token or missing
     * registration data makes registration not viable, which sends the user back to the caller
     * screen.
     */
    private void registerDevice() {
        if (needsRegistration) {
            if (registrationToken == null || deviceRegistrationData == null) {
                lastStatusCode = 0;
                lastError = null;
                lifeCycle = EnterOtpLifeCycle.REGISTERING_DEVICE_NOT_VIABLE;

                showError(getString(R.string.message_registration_device_not_viable));
                handleEnterOtp();
            } else {
                CredencialComDispositivoDTO credencialComDispositivoDTO =
                    new CredencialComDispositivoDTO(registrationToken, deviceRegistrationData);

                RegistrationWithTokenRequestDTO registrationWithTokenRequestDTO =
                    new RegistrationWithTokenRequestDTO(referenceNumber, credencialComDispositivoDTO);

                registrationWithTokenTask = new RegistrationWithTokenTask(this);
                registrationWithTokenTask.execute(registrationWithTokenRequestDTO);
            }
        } else {
            lifeCycle = EnterOtpLifeCycle.DEVICE_REGISTERED_SUCCESSFULLY;
            handleEnterOtp();
        }
    }

    @Override
    public void registrationWithTokenTaskWillStart() {
        showAguarde(getString(R.string.message_registering_device));
    }

    /**
     * On success the device is stored locally before moving on to liveness detection. Failures set
     * REGISTERING_DEVICE_ERROR, so Continue retries registration with the same token and no new
     * code.
     */
    @Override
    public void registrationWithTokenTaskDidComplete(TaskResult<DispositivoMobileDTO> taskResult) {
        showPrincipal();

        if (taskResult != null) {
            lastStatusCode = taskResult.getStatusCode();
            lastError = taskResult.getError();

            if (taskResult.isSuccessful()) {
                DispositivoMobileDTO dispositivoMobileDTO = taskResult.getResult();

                createDevice(dispositivoMobileDTO);
                livenessToken = registrationToken;
                lifeCycle = EnterOtpLifeCycle.DEVICE_REGISTERED_SUCCESSFULLY;
                handleEnterOtp();
            } else {
                lifeCycle = EnterOtpLifeCycle.REGISTERING_DEVICE_ERROR;
                showError(taskResult);
            }
        } else {
            lastStatusCode = 0;
            lastError = null;
            lifeCycle = EnterOtpLifeCycle.REGISTERING_DEVICE_ERROR;

            showError(getString(R.string.message_registration_device_error));
        }
    }

    @Override
    public void registrationWithTokenTaskDidCancel() {
        lastStatusCode = 0;
        lastError = null;
        lifeCycle = EnterOtpLifeCycle.REGISTERING_DEVICE_ERROR;

        showError(getString(R.string.message_registration_device_cancel));
    }

    /**
     * SMS is used only when e-mail was not chosen and hasCellPhone holds with a non-empty number;
     * for example, hasCellPhone true with phone "" gives e-mail. Every other case falls back to
     * e-mail.
     */
    private boolean isSMSChannel() {
       if (chosenEmailChannel) {
           return false;
       }

       if (hasCellPhone) {
           if (phoneNumber != null && !phoneNumber.isEmpty()) {
               return true;
           }
       }

       return false;
    }

    /**
     * The choice is offered only when both a usable phone (hasCellPhone with a non-empty number)
     * and a non-empty e-mail exist.
     */
    private boolean canChooseChannel() {
        if (hasCellPhone
            && phoneNumber != null && !phoneNumber.isEmpty()
            && email != null && !email.isEmpty()) {
            return true;
        }

        return false;
    }

    /**
     * Accepts exactly six characters that Long.parseLong can parse.
     */
    private boolean isOtpWellFormed(String otp) {
        if (otp == null) {
            return false;
        }

        if (otp.length() != 6) { // OTPs are supposed to have length equal to 6.
            return false;
        }

        try {
            Long.valueOf(Long.parseLong(otp)); // OTPs are supposed to be numeric.
        } catch (NumberFormatException e) {
            return false;
        }

        return true;
    }

    /**
     * Joins the server response (id, name, attestation end) with values known here (the device
     * public key as PEM, pushId and privilegiado) in Device.create, then records the attestation
     * date and two flags in Preferences. deviceRegistrationData was checked non-null in
     * registerDevice before the request was sent.
     */
    private void createDevice(DispositivoMobileDTO dispositivoMobileDTO) {
        DispositivoDTO dispositivoDTO = dispositivoMobileDTO.getDispositivo();
        Preferences preferences = Preferences.instance(this);
        ObfuscateKeyInstallation obfuscateKeyInstallation = new ObfuscateKeyInstallation(this);
        String devicePublicKeyAsPem = obfuscateKeyInstallation.getDevicePublicKeyAsPem();

        Device.create(
            dispositivoDTO.getId(),
            dispositivoDTO.nome,
            devicePublicKeyAsPem,
            deviceRegistrationData.pushId,
            deviceRegistrationData.privilegiado,
            dispositivoDTO.atestadoAte);

        preferences.setAttestedUntil(dispositivoDTO.atestadoAte);
        preferences.setPushIdUpdated(true);
        preferences.setHasEverBeenReliable(true);
    }

    /**
     * Forwards every value this screen received to the selector; only chosenEmailChannel is read
     * back in the result callback.
     */
    private void goChooseOtpChannel() {
        Intent intent = new Intent(this, SelOtpChannelActivity.class);

        intent.putExtra("needsRegistration", needsRegistration);
        intent.putExtra("deviceRegistrationData", deviceRegistrationData);
        intent.putExtra("personName", personName);
        intent.putExtra("cpf", cpf);
        intent.putExtra("birthDate", birthDate);
        intent.putExtra("referenceNumber", referenceNumber);
        intent.putExtra("phoneNumber", phoneNumber);
        intent.putExtra("hasCellPhone", hasCellPhone);
        intent.putExtra("email", email);
        intent.putExtra("chosenEmailChannel", chosenEmailChannel);
        intent.putExtra("isRequestStatusApproved", isRequestStatusApproved);
        intent.putExtra("isFromWizard", isFromWizard);

        // Before go to SelOtpChannelActivity
        selOtpChannelLauncher.launch(intent);
    }

    /**
     * Starting a new task with a cleared stack removes this screen, so going back from liveness
     * detection cannot reopen the code step.
     */
    private void goBioValidation() {
        Intent intent = new Intent(this, AskLivenessDetectionActivity.class);

        intent.putExtra("personName", personName);
        intent.putExtra("referenceNumber", referenceNumber);
        intent.putExtra("livenessToken", livenessToken);
        intent.putExtra("isRequestStatusApproved", isRequestStatusApproved);
        intent.putExtra("isFromWizard", isFromWizard);

        // Start in a fresh task, clearing the current back stack
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private void back() {
        // Return to caller activity
        finish();
    }

    /**
     * Sends wizard users to AskInstallCertificateActivity and everyone else to GeralActivity
     * opened on its certificate list, clearing the back stack either way.
     */
    private void scapeToCallerActivity() {
        Intent intent;

        if (isFromWizard) {
            intent = new Intent(this, AskInstallCertificateActivity.class);
        } else {
            intent = new Intent(this, GeralActivity.class);
            intent.putExtra("START_WITH", GeralActivity.LIST_CERTIFICATE);
        }

        // Start in a fresh task, clearing the current back stack
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses an EnterPersonalDataActivity already in the back stack and
     * finishes the screens above it, this one included; only isFromWizard is passed along.
     */
    private void restartFlow() {
        Intent intent = new Intent(this, EnterPersonalDataActivity.class);

        intent.putExtra("isFromWizard", isFromWizard);

        // Specify the intent should open only once
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    @Override
    protected void setUpBroadcastReceiver() {
        // No broadcasts are handled by this screen.
    }
}
