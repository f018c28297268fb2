package br.gov.tordetra.smartcert.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import br.gov.tordetra.smartcert.Environment;
import br.gov.tordetra.smartcert.preferences.Preferences;
import br.gov.tordetra.smartcert.security.AttestationManager;
import br.gov.tordetra.smartcert.ui.asynctasks.TaskResult;
import br.gov.tordetra.smartcert.ui.dialogs.InteractiveDialogs;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

/**
 * Base for screens. It wraps InteractiveDialogs for the waiting, error, success, tip and update
 * popups, and owns the AttestationManager for secure web-service calls. Subclasses implement
 * setUpBroadcastReceiver to receive those calls' results.
 */
public abstract class BaseActivity extends AppCompatActivity {

    public AttestationManager attestationManager;

    private InteractiveDialogs dialogs;

    /**
     * A cópia do callback responsável por receber o resultado do perform Secure Task.
     */
    protected AttestationManager.AttestationManagerCallback performSecureWSTaskcallback;

    /**
     * Gerenciador de rate de avaliação in-app da play store
     */
    private ReviewManager reviewManager;

    /**
     * Fluxo responsável por gerenciar a tarefa de avaliação in-app da play store
     */
    private Task<Void> rateFlow;

    /**
     * Informações a serem avaliadas
     */
    private Task<ReviewInfo> reviewInfoTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both are created here, so the dialog helpers and performSecureWSTask work only after
        // super.onCreate has run.
        dialogs = new InteractiveDialogs(this);
        attestationManager = new AttestationManager(this);
    }

    protected void setErrorAction(Runnable action) {
        dialogs.setErrorAction(action);
    }

    protected void setCertoAction(Runnable action) {
        dialogs.setCertoAction(action);
    }

    protected void setTipAction(Runnable action) {
        dialogs.setTipAction(action);
    }

    protected void setTipTitle(String text) {
        dialogs.setTipTitle(text);
    }

    protected void setErrorActionText(String text) {
        dialogs.setErrorActionText(text);
    }

    protected void showPrincipal() {
        dialogs.hidePopups();
    }

    protected void showMenu() {
        dialogs.hidePopups();
        startActivity(new Intent(this, GeralActivity.class));
    }

    protected void showAguarde() {
        dialogs.showAguarde();
    }

    protected void showAguarde(String message) {
        dialogs.showAguarde(message);
    }

    public void showError() {
        dialogs.showError();
    }

    public void showError(String message) {
        dialogs.showError(message);
    }

    public void showError(String message, Runnable action) {
        dialogs.showError(message, action);
    }

    public void showError(TaskResult<?> result) {
        dialogs.showError(result);
    }

    protected void showCerto() {
        dialogs.showCerto();
    }

    protected void showCerto(String message) {
        dialogs.showCerto(message);
    }

    protected void showTip(String message, String title) {
        dialogs.showTip(message, title);
    }

    protected void showUpdate() {
        dialogs.showUpdate();
    }

    /**
     * Esta função chama o metodo responsável por fazer as requisições seguras ao web service.
     *
     * @param broadcastAction Tag a ser feito o Broadcast das informações da tarefa.
     */
    protected void performSecureWSTask(String broadcastAction) {
        // The callback body takes no action. The screen's receivers registered for broadcastAction
        // handle the result.
        performSecureWSTaskcallback = new AttestationManager.AttestationManagerCallback() {
            @Override
            public void onPerformFinished(Boolean sucess, String errorMessage) {
                if (sucess)
                    ; // OK
                else
                    ; // NOT OK
            }
        };

        attestationManager.performSecureWSTask(broadcastAction, this, performSecureWSTaskcallback);
    }

    protected void checkNeedsUpdateLegacy() {
        // Opens UpdateLegacyActivity while the preference says the device has never been reliable.
        // Since subclasses call this from onResume, the screen reopens on every resume until that
        // flag changes.
        if (!Preferences.instance(this).getHasEverBeenReliable()) {
            startActivity(new Intent(this, UpdateLegacyActivity.class));
        }
    }

    /**
     * Best effort. With no focused view, getCurrentFocus returns null, and the resulting exception
     * is only logged.
     */
    protected void tryHideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            IBinder windowToken = this.getCurrentFocus().getWindowToken();
            imm.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception ex) {
            Environment.serproidLog("Não foi possível ocultar o teclado...");
        }
    }

    protected abstract void setUpBroadcastReceiver();

    protected void askForRate() {
        //Forçando variaveis
        Preferences.instance(this).setAskToRate(true);

        //Avaliando se houve o necessário para proceder com a criação do fluxo
        if (!Preferences.instance(this).getWasRated() && Preferences.instance(this).getAskToRate()) {
            setupRateManager();
        }

        Preferences.instance(this).setAskToRate(false);
    }

    /**
     * Método usado para criar o gerenciador de rate do app.
     * Será verificado a necessidade de mostrar ou não o fluxo de avaliação da play store
     */
    private void setupRateManager() {
        // requestReviewFlow is asynchronous. The review flow is launched only when getting
        // ReviewInfo succeeds; otherwise nothing happens.
        reviewManager = ReviewManagerFactory.create(this);
        reviewInfoTask = reviewManager.requestReviewFlow();
        reviewInfoTask.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(@NonNull Task<ReviewInfo> task) {

                if (task.isSuccessful()) {
                    ReviewInfo reviewInfo = task.getResult();
                    setupRateFlow(reviewInfo);
                }
            }
        });
    }

    /**
     * Este método apenas mostra o fluxo para o usuário.
     * <p>
     * Ele não garante que o fluxo será mostrado impedindo o desenvolvedor de controlar quantas vezes o dialog será mostrado
     *
     * @param reviewInfo - Info a ser mostrada
     */
    private void setupRateFlow(ReviewInfo reviewInfo) {
        // A successful launchReviewFlow means only that the flow ended, not that the user left a
        // review, yet any success sets wasRated.
        rateFlow = reviewManager.launchReviewFlow(this, reviewInfo);
        rateFlow.addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    updateRateStatus();
                } else {
                    Environment.serproidLog(task.getException().getMessage());
                }
            }
        });
    }

    private void updateRateStatus() {
        Preferences.instance(this).setWasRated(true);
    }
}
