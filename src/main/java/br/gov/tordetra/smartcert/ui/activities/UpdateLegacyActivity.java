/*
 * Drives a one-screen flow that registers the device's data with the server again. The confirm
 * button either finishes, jumps straight to success, or starts an attestation, and the attestation
 * callback then uploads the registration data in a background task. A single status field with
 * four states decides both what confirm does and what setupUI shows, so every transition sets
 * status and then calls setupUI. The dialogs, device and attester built in onCreate are shared by
 * the button handler, the attestation callback and the task callbacks.
 */
package br.gov.tordetra.smartcert.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.SmartCert;
import br.gov.tordetra.smartcert.models.AtestadoAteDTO;
import br.gov.tordetra.smartcert.models.CadastroLegadoDTO;
import br.gov.tordetra.smartcert.models.Device;
import br.gov.tordetra.smartcert.preferences.Preferences;
import br.gov.tordetra.smartcert.security.AttestationManagerAction;
import br.gov.tordetra.smartcert.security.Attester;
import br.gov.tordetra.smartcert.security.AttesterDelegate;
import br.gov.tordetra.smartcert.security.ObfuscateKeyInstallation;
import br.gov.tordetra.smartcert.ui.asynctasks.TaskResult;
import br.gov.tordetra.smartcert.ui.asynctasks.UpdateLegacyTask;
import br.gov.tordetra.smartcert.ui.dialogs.InteractiveDialogs;

import com.scottyab.rootbeer.RootBeer;

public class UpdateLegacyActivity extends BaseActivity implements AttesterDelegate {

    private TextView txtTitle;
    private TextView txtBody;

    private Button btnCancel;
    private Button btnConfirm;

    private InteractiveDialogs dialogs;
    private Device            device;
    private Attester          attester;

    /**
     * INITIAL is set in onCreate and UPDATING while attestation or upload runs. SUCCESS and ERROR
     * end a round, and ERROR shows confirm again so the user can retry.
     */
    private enum UpdateStatus { INITIAL, UPDATING, SUCCESS, ERROR }
    private UpdateStatus status;

    /**
     * Left empty because this screen registers no receiver.
     */
    @Override protected void setUpBroadcastReceiver() {}


    // --------------------------------------------------------------------------------------------
    // Lifecycle
    // --------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_legacy);

        txtTitle  = findViewById(R.id.txtTitle);
        txtBody   = findViewById(R.id.txtBody);
        btnCancel = findViewById(R.id.btnCancel);
        btnConfirm= findViewById(R.id.btnConfirm);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { cancelAction(); }
        });
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { confirmAction(); }
        });

        // Status must be set before setupUI, which switches on it and writes to the views looked
        // up above.
        status  = UpdateStatus.INITIAL;
        setupUI();

        dialogs = new InteractiveDialogs(this);
        // May be null, in which case confirmAction finishes instead of attesting.
        device  = SmartCert.device();

        // The action passed here comes back in the delegate callback, where any other action is
        // treated as an error.
        attester = new Attester(this, AttestationManagerAction.UPDATE_LEGACY, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    // --------------------------------------------------------------------------------------------
    // Buttons Actions
    // --------------------------------------------------------------------------------------------

    private void confirmAction() {
        // Taps during UPDATING are ignored, so a second attestation cannot start while one is
        // pending. In SUCCESS, confirm just closes the screen.
        switch (status) {
            case UPDATING: break;
            case SUCCESS: finish(); break;

            case INITIAL:
            case ERROR:
                if (device != null) {
                    // A device flagged reliable before skips attestation and goes to SUCCESS
                    // without contacting the server.
                    Boolean attested = Preferences.instance(this).getHasEverBeenReliable();
                    if (!attested) {
                        // UPDATING hides the confirm button first. The wait dialog then covers the
                        // screen until attesterDidPeformAttestation hides it.
                        status = UpdateStatus.UPDATING;
                        setupUI();

                        dialogs.showAguarde(getString(R.string.attestation_getting_attestation_token));
                        attester.performAttestation();
                    } else {
                        status = UpdateStatus.SUCCESS;
                        setupUI();
                    }
                } else {
                    finish();
                };
        }
    }

    private void cancelAction() { finish(); }


    // --------------------------------------------------------------------------------------------
    // UI
    // --------------------------------------------------------------------------------------------

    private void setupUI() {
        switch (status) {
            case INITIAL:
                txtTitle.setText(getString(R.string.recovery_legacy_title_initial));
                txtBody.setText(getString(R.string.recovery_legacy_description_initial));
                btnConfirm.setVisibility(View.VISIBLE);
                break;
            case UPDATING:
                txtTitle.setText(getString(R.string.recovery_legacy_title_initial));
                txtBody.setText(getString(R.string.recovery_legacy_description_initial));
                btnConfirm.setVisibility(View.GONE);
                break;

            case ERROR:
                txtTitle.setText(getString(R.string.recovery_legacy_title_error));
                txtBody.setText(getString(R.string.recovery_legacy_description_error));
                btnConfirm.setVisibility(View.VISIBLE);
                break;
            case SUCCESS:
                txtTitle.setText(getString(R.string.recovery_legacy_title_success));
                txtBody.setText(getString(R.string.recovery_legacy_description_success));
                btnConfirm.setVisibility(View.GONE);
                break;

        }
    }


    // --------------------------------------------------------------------------------------------
    // Attestation Delegate
    // --------------------------------------------------------------------------------------------

    @Override
    public void attesterDidPeformAttestation(Boolean success, AttestationManagerAction action, String token, String errorMessage) {
        // The wait dialog is hidden on every outcome, before the result is checked.
        dialogs.hidePopups();

        // A failed attestation, or one answered for a different action, ends in ERROR, where
        // confirm is visible again.
        if (!success || (action != AttestationManagerAction.UPDATE_LEGACY) ) {
            status = UpdateStatus.ERROR;
            setupUI();
            return;
        }

        performUpdateLegacy(token);
    }

    private void performUpdateLegacy(String attestationToken) {
        // The token is stored before the upload, whether or not the upload then succeeds.
        Preferences.instance(this).setAttestationToken(attestationToken);

        String deviceId      = device.name;
        String pushToken     = Preferences.instance(this).getPushId();
        String key           = new ObfuscateKeyInstallation(this).getDevicePublicKeyAsPem();
        String platform      = "ANDROID";
        // The root check result is only sent in the payload and is not used to stop the flow here.
        Boolean isRooted     = new RootBeer(this).isRooted();

        // Sends the stored value without its first four characters; a value of 10 characters sends
        // its last 6.
        String jwt           = Preferences.instance(this).getJWT().substring(4);

        CadastroLegadoDTO dto = new CadastroLegadoDTO(deviceId, key, pushToken, platform, attestationToken, isRooted, jwt);

        // Inside the anonymous task, this refers to the task, so the activity is captured here for
        // the Preferences calls.
        final UpdateLegacyActivity context = this;
        UpdateLegacyTask task = new UpdateLegacyTask(this) {
            @Override
            protected void onPreExecute() {
                if (dialogs != null) {
                    dialogs.showAguarde(getString(R.string.recovery_legacy_updating));
                }
            }
            @Override
            protected void onPostExecute(TaskResult<AtestadoAteDTO> atestadoateTaskResult) {
                dialogs.hidePopups();

                // On success, the returned attested-until value is saved and the reliable flag is
                // set, so a later confirm takes the branch without attestation.
                if (atestadoateTaskResult.isSuccessful()) {
                    Long when = atestadoateTaskResult.getResult().getAtestadoAte();
                    Preferences.instance(context).setAttestedUntil(when);
                    Preferences.instance(context).setHasEverBeenReliable(true);

                    status = UpdateStatus.SUCCESS;
                    setupUI();
                } else {
                    // Any unsuccessful result ends in ERROR and shows confirm again. Because the
                    // reliable flag stays unset, a retry attests again.
                    status = UpdateStatus.ERROR;
                    setupUI();
                }
            }
        };
        task.execute(dto);
    }

}
