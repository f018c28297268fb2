/*
 * Drives the contextual action bar shown while certificates are selected. It inflates the
 * certificates_actionmode menu, keeps four of its items, and shows or hides them from two flags
 * given at construction and changed later. Each clicked action goes to the Listener and then
 * closes the mode. Closing clears the adapter's selection and tells the listener to drop its mode
 * reference. The enable, show and refresh methods use the stored menu items, so they work only
 * after onCreateActionMode has run.
 */
package br.gov.tordetra.smartcert.ui.adapters.actionmode;

import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.RecyclerView;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.ui.adapters.CertificatesAdapter;

public class CertificatesActionModeCallback implements ActionMode.Callback {

    /**
     * Must be a CertificatesAdapter at runtime, because onDestroyActionMode casts it to clear the
     * selection.
     */
    private RecyclerView.Adapter adapter;
    private Listener listener;
    private MenuItem addFingerPrintMenuItem;
    private MenuItem removeFingerPrintMenuItem;
    private MenuItem forgotPinMenuItem;
    private MenuItem checkPinMenuItem;
    /**
     * Fixed at construction. When false, both fingerprint toggle methods leave the two fingerprint
     * items as they are.
     */
    private boolean hasFingerprintAvailable;
    /**
     * Holds the last value passed in. When true, check-pin is shown and both fingerprint items are
     * hidden.
     */
    private boolean hasPinCheckRequired;

    public CertificatesActionModeCallback(RecyclerView.Adapter adapter, Listener listener, boolean hasFingerprintAvailable, boolean hasPinCheckRequired) {
        this.adapter = adapter;
        this.listener = listener;
        this.hasFingerprintAvailable = hasFingerprintAvailable;
        this.hasPinCheckRequired = hasPinCheckRequired;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.certificates_actionmode, menu);
        addFingerPrintMenuItem = mode.getMenu().findItem(R.id.action_fingerprint);
        removeFingerPrintMenuItem = mode.getMenu().findItem(R.id.action_remove_fingerprint);
        forgotPinMenuItem = mode.getMenu().findItem(R.id.action_recovery_pin);
        checkPinMenuItem = mode.getMenu().findItem(R.id.action_check_pin);
        // A pending PIN check outranks fingerprint actions, so both fingerprint items are hidden.
        // When it is false, they keep the visibility set by the menu resource.
        checkPinMenuItem.setVisible(hasPinCheckRequired);
        if (hasPinCheckRequired){
            addFingerPrintMenuItem.setVisible(false);
            removeFingerPrintMenuItem.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Every branch except exit notifies the listener before finishing. Unknown ids fall
        // through, and the method still reports the click as handled.
        if (item.getItemId() == R.id.action_delete) {
            listener.onRemoveCertificate();
            mode.finish();
        } else if(item.getItemId() == R.id.action_fingerprint) {
            listener.onFingerprintCertificate();
            mode.finish();
        } else if(item.getItemId() == R.id.action_remove_fingerprint) {
            listener.onRemoveFingerprintCertificate();
            mode.finish();
        } else if(item.getItemId() == R.id.action_email) {
            listener.onEditEmail();
            mode.finish();
        } else if(item.getItemId() == R.id.action_recovery_pin) {
            listener.onRecoveryPin();
            mode.finish();
        } else if(item.getItemId() == R.id.action_exit) {
            mode.finish();
        } else if(item.getItemId() == R.id.action_check_pin) {
            listener.onCheckPin();
            mode.finish();
        }

        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        ((CertificatesAdapter) adapter).removeSelection();
        listener.setNullToActionMode();
    }

    public void enableFingerprintAddMode(){
        if (hasFingerprintAvailable){
            addFingerPrintMenuItem.setVisible(true);
            removeFingerPrintMenuItem.setVisible(false);
        }
    }

    public void showForgotPinMenuItem(boolean doesCertificateWithPinExist){
        forgotPinMenuItem.setVisible(doesCertificateWithPinExist);
    }

    public void refreshCheckPinStatus(Boolean pinCheckRequired) {
        hasPinCheckRequired = pinCheckRequired;
        checkPinMenuItem.setVisible(hasPinCheckRequired);
        if (hasPinCheckRequired){
            addFingerPrintMenuItem.setVisible(false);
            removeFingerPrintMenuItem.setVisible(false);
        }
    }

    public void enableFingerprintRemoveMode(){
        if (hasFingerprintAvailable){
            addFingerPrintMenuItem.setVisible(false);
            removeFingerPrintMenuItem.setVisible(true);
        }
    }

    public interface Listener {
        void onRemoveCertificate();
        void setNullToActionMode();
        void onFingerprintCertificate();
        void onRemoveFingerprintCertificate();
        void onEditEmail();
        void onRecoveryPin();
        void onCheckPin();
    }
}
