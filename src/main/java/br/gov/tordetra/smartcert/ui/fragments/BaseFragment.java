/*
 * Gives subclasses a popup set (InteractiveDialogs) and an AttestationManager, created per
 * fragment. onCreate builds the manager. setupPopups must run before any show or set popup method,
 * because those all forward to the dialogs field, which stays null until then. performSecureWSTask
 * passes the fragment and a callback to the manager, and subclasses implement
 * setUpBroadcastReceiver to react to what follows.
 */
package br.gov.tordetra.smartcert.ui.fragments;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.security.AttestationManager;
import br.gov.tordetra.smartcert.ui.asynctasks.TaskResult;
import br.gov.tordetra.smartcert.ui.dialogs.InteractiveDialogs;

abstract public class BaseFragment extends Fragment {

    public AttestationManager attestationManager;
    private InteractiveDialogs dialogs;
    /**
     * Replaced with a new callback on each performSecureWSTask call and kept in a field rather
     * than as a local.
     */
    protected AttestationManager.AttestationManagerCallback performSecureWSTaskcallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        attestationManager = new AttestationManager(getActivity());
    }

    protected void setUpToolBar() {
        // Needs the fragment's view, so it must be called after onCreateView; layouts without
        // R.id.toolbar are skipped, and the host must be an AppCompatActivity for the casts.
        Toolbar toolbar = (Toolbar) getView().findViewById(R.id.toolbar);
        if (toolbar != null) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    protected void setupPopups(View rootView) {
        // The dialogs are bound to the host activity, not to the given root view.
        dialogs = new InteractiveDialogs(getActivity());
    }

    protected void setErrorAction(final Runnable action) {
        dialogs.setErrorAction(action);
    }

    protected void setErrorActionText(String text) {
        dialogs.setErrorActionText(text);
    }

    protected void setCertoAction(final Runnable action) {
        dialogs.setCertoAction(action);
    }

    /**
     * Closes every open popup, which returns the user to the main screen content.
     */
    protected void showPrincipal() {
        dialogs.hidePopups();
    }

    protected void setTipAction(final Runnable action) {
        dialogs.setTipAction(action);
    }

    protected void showAguarde() {
        dialogs.showAguarde();
    }

    protected void showAguarde(String mensagem) {
        dialogs.showAguarde(mensagem);
    }

    public void showError() {
        dialogs.showError();
    }

    public void showError(String mensagem) {
        dialogs.showError(mensagem);
    }

    public void showError(String mensagem, final Runnable onClickAction) {
        dialogs.showError(mensagem, onClickAction);
    }

    public void showError(TaskResult<?> result) {
        dialogs.showError(result);
    }

    protected void showCerto() {
        dialogs.showCerto();
    }

    protected void setTipTitle(String title) {
        dialogs.setTipTitle(title);
    }

    protected void showCerto(String mensagem) {
        dialogs.showCerto(mensagem);
    }

    protected void showUpdate() {
        dialogs.showUpdate();
    }

    protected void showTip(String aviso, String title) {
        dialogs.showTip(aviso, title);
    }

    protected void performSecureWSTask(String type) {

       performSecureWSTaskcallback = new AttestationManager.AttestationManagerCallback() {
           @Override
           public void onPerformFinished(Boolean testPassed, String attestationType) {
               // The attestation result is not used here.
           }
       };
       // Passes this fragment along with the type tag, which subclasses also use as their
       // broadcast action name.
       attestationManager.performSecureWSTask(type, BaseFragment.this, performSecureWSTaskcallback);
    }

    /**
     * Each subclass registers its own receiver for the results of the secure task.
     */
    abstract protected void setUpBroadcastReceiver();
}
