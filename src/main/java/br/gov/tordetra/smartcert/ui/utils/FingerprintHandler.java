/*
 * Runs fingerprint authentication behind a dialog and reports success to a Callback.
 * showFingerprintDialog checks support, enrollment and screen lock, then startAuth shows the
 * dialog and starts the framework scan with this object receiving the results. Pausing the dialog
 * cancels the scan through the shared cancellationSignal. Errors, help and failed matches are
 * shown as toasts.
 */
package br.gov.tordetra.smartcert.ui.utils;

import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import br.gov.tordetra.smartcert.ui.dialogs.FingerprintDialog;

public class FingerprintHandler extends FingerprintManager.AuthenticationCallback{

    private FingerprintDialog dialog;
    /**
     * Created anew for each scan; the dialog's pause hook cancels it and sets it back to null, so
     * cancelling twice is skipped.
     */
    private CancellationSignal cancellationSignal;

    private Callback callback;
    private FragmentActivity activity;
    /**
     * Passed to the dialog at the moment the scan starts, so it must be set before
     * showFingerprintDialog to take effect.
     */
    private Runnable onAskInformPinRunnable;

    public FingerprintHandler(FragmentActivity activity, Callback callback ) {
        this.callback = callback;
        this.activity = activity;
    }

    public void setOnAskInformPinRunnable(Runnable runnable ) {
        this.onAskInformPinRunnable = runnable;
    }

    private void startAuth(FingerprintManager fingerprintManager, Runnable runnable ) {
        cancellationSignal = new CancellationSignal();
        this.dialog = FingerprintDialog.newInstance();
        // The dialog is shown before authenticate is called, so that the dialog field is set by
        // the time success arrives.
        this.dialog.show(this.activity.getSupportFragmentManager(), "FingerprintDialog");

        this.dialog.setOnAskInformPin(runnable);

        this.dialog.setOnPauseRunnable(new Runnable() {
            @Override
            public void run() {
                if (cancellationSignal != null) {
                    cancellationSignal.cancel();
                    cancellationSignal = null;
                }
            }
        });

        // No crypto object is passed, so success only confirms a matching finger and unlocks no
        // key.
        fingerprintManager.authenticate(null, cancellationSignal, 0, this, null);
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {

        // FINGERPRINT_ERROR_CANCELED also arrives after this handler cancels on pause, so no
        // message is shown for it.
        if( errMsgId != FingerprintManager.FINGERPRINT_ERROR_CANCELED )
            Toast.makeText(this.activity, errString, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onAuthenticationFailed() {
        // A finger that was read but not recognized lands here; the scan itself stays active for
        // another try.
        Toast.makeText(this.activity, "Impressão digital desconhecida", Toast.LENGTH_LONG).show();
    }


    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        Toast.makeText(this.activity, helpString, Toast.LENGTH_LONG).show();
    }


    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        // The callback runs before the dialog is dismissed.
        this.callback.onFingerprintAuthenticationSuccess();
        this.dialog.dismiss();


    }

    /**
     * Below Android M nothing happens and no message is shown.
     */
    public void showFingerprintDialog(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            KeyguardManager keyguardManager = (KeyguardManager)this.activity.getSystemService(Context.KEYGUARD_SERVICE);
            FingerprintManager fingerprintManager = (FingerprintManager) this.activity.getSystemService(Context.FINGERPRINT_SERVICE);

            // The checks run in order, and each failure shows its own toast and stops before the
            // dialog appears.
            if (fingerprintManager == null) {
                ErrorHandler.handle(this.activity, "Não há suporte a autenticação biométrica");
                return;
            }

            if (!fingerprintManager.isHardwareDetected()) {
                ErrorHandler.handle(this.activity, "Não há suporte a autenticação biométrica");
                return;
            }

            if (!fingerprintManager.hasEnrolledFingerprints()) {
                ErrorHandler.handle(this.activity, "Não há biometria cadastrada");
                return;
            }

            // A secure lock screen is required as well, and only then does authentication begin.
            if (!keyguardManager.isKeyguardSecure()) {
                ErrorHandler.handle(this.activity, "Habilite segurança de tela");
            }else{
                // Begin authentication process
                startAuth(fingerprintManager, onAskInformPinRunnable);
            }

        }
    }

    /**
     * Checks hardware and enrolled fingerprints only, not the lock screen, so true here does not
     * promise that showFingerprintDialog will start a scan.
     */
    public boolean isBioAuthAvailable() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FingerprintManager fingerprintManager = (FingerprintManager) this.activity.getSystemService(Context.FINGERPRINT_SERVICE);

            if (fingerprintManager == null) {
                return false;
            }

            if(fingerprintManager.isHardwareDetected() ){
                return fingerprintManager.hasEnrolledFingerprints();
            }
        }

        return false;
    }

    public interface Callback {
        public void onFingerprintAuthenticationSuccess();
    }

}
