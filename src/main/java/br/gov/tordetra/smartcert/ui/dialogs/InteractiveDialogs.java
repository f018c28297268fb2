/*
 * Builds four reusable AlertDialogs for one activity: wait, error, success and tip. They are
 * created once in the constructor, and each show call rewrites their message text and button
 * handlers. Most show methods call hidePopups first so only one of them is visible, but showTip
 * does not. The error dialog serves three modes by toggling which of its three buttons is visible:
 * plain error, error with a resolve action, and app update required. The wait-clock and error-icon
 * animations start when their dialog is shown and are detached in hidePopups.
 */
package br.gov.tordetra.smartcert.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.ui.asynctasks.TaskResult;

public class InteractiveDialogs
{
    private AlertDialog dialogAguarde;

    private ImageView imageAguardeMinuto;

    private AlertDialog dialogErro;

    private AlertDialog dialogCerto;

    private AlertDialog dialogTip;

    private Button btErrorAction;

    private Button btCertoAction;

    private Button btUpdateAction;

    private Button btResolveAction;

    private Button btTipAction;

    private TextView msg_erro;

    private TextView msg_aguarde;

    private ImageView imageErro;

    private ImageView imageAguardePonteiroHora;

    private TextView msg_certo;

    private TextView msg_tip;

    private TextView tipTitle;

    private Activity activity;

    public InteractiveDialogs(Activity activity)
    {
        this.activity = activity;
        setupDialogs();
    }

    /**
     * Views are inflated with no parent because each AlertDialog hosts its own view. The listeners
     * attached here only dismiss; the public setters replace them.
     */
    private void setupDialogs()
    {
        //----- Aguarde
        View aguardeView = LayoutInflater.from(activity).inflate(R.layout.popup_aguarde, null);
        dialogAguarde = new AlertDialog.Builder(activity)
                            .setView(aguardeView)
                            .create();

        // Outside taps cannot close the wait dialog, but the back key can. The error and success
        // dialogs below also turn off cancelable, which blocks the back key too.
        dialogAguarde.setCanceledOnTouchOutside(false);

        //----- Erro
        View erroView = LayoutInflater.from(activity).inflate(R.layout.popup_erro, null);
        dialogErro = new AlertDialog.Builder(activity)
                        .setView(erroView)
                        .create();

        dialogErro.setCanceledOnTouchOutside(false);
        dialogErro.setCancelable(false);

        //----- Certo
        View certoView = LayoutInflater.from(activity).inflate(R.layout.popup_certo, null);
        dialogCerto = new AlertDialog.Builder(activity)
                        .setView(certoView)
                        .create();

        dialogCerto.setCanceledOnTouchOutside(false);
        dialogCerto.setCancelable(false);

        //----- Tip
        View tipView = LayoutInflater.from(activity).inflate(R.layout.popup_tip, null);
        dialogTip = new AlertDialog.Builder(activity)
                        .setView(tipView)
                        .create();

        dialogTip.setCanceledOnTouchOutside(false);

        //Binding dos botoes de acoes
        btErrorAction = erroView.findViewById(R.id.btn_error_action);
        btUpdateAction = erroView.findViewById(R.id.btn_update_action);
        btResolveAction = erroView.findViewById(R.id.btn_resolve_action);
        btCertoAction = certoView.findViewById(R.id.layout_certo_action);
        btTipAction = tipView.findViewById(R.id.layout_tip_action);

        //Binding de campos de texto
        msg_erro = erroView.findViewById(R.id.layout_error_msg);
        msg_aguarde = aguardeView.findViewById(R.id.layout_aguarde_msg);
        msg_certo = certoView.findViewById(R.id.layout_certo_msg);
        msg_tip = tipView.findViewById(R.id.layout_tip_msg);
        tipTitle = tipView.findViewById(R.id.tipTitle);

        imageAguardeMinuto = aguardeView.findViewById(R.id.imgAguradeMinuto);
        imageAguardePonteiroHora = aguardeView.findViewById(R.id.imgAguradePonteiroHora);
        imageErro = erroView.findViewById(R.id.imageErro);

        btErrorAction.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        dialogErro.dismiss();
                    }
                }
        );

        btResolveAction.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        dialogErro.dismiss();
                    }
                }
        );


        btCertoAction.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        dialogCerto.dismiss();
                    }
                }
        );
        
        btTipAction.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        dialogTip.dismiss();
                    }
                }
        );
    }

    /**
     * Replaces the default dismiss-only handler. The dialog closes and then r runs, and the
     * handler stays for every later error dialog until it is replaced again.
     */
    public void setErrorAction(final Runnable r)
    {
        btErrorAction.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        dialogErro.dismiss();
                        r.run();
                    }
                }
        );
    }

    public void setErrorActionText(String errorActionText)
    {
        btErrorAction.setText(errorActionText);
    }

    public void setResolveActionText(String resolveActionText) {
        btResolveAction.setText(resolveActionText);
    }

    private void getURIStore()
    {
    }

    /**
     * First opens the market: URI with the app's package name, which an installed store app
     * handles. If no activity can handle it, it falls back to the web store page with the same id.
     * The fallback startActivity is not wrapped in a try.
     */
    private void setUpdateAction()
    {
        btUpdateAction.setOnClickListener(
                    new View.OnClickListener()
                    {
                        public void onClick(View v) {
                            final String appName = activity.getPackageName();
                            try {
                                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=" + appName)));

                            } catch (ActivityNotFoundException anfe) {
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appName)));
                            }
                        }
                    }
        );
    }

    /**
     * Reached only through showError(String, Runnable), which installs the handler just before
     * showing.
     */
    private void setResolveAction(final Runnable r)
    {
        btResolveAction.setOnClickListener(
                new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        dialogErro.dismiss();
                        r.run();
                    }
                }
        );
    }

    public void setCertoAction(final Runnable r)
    {
        btCertoAction.setOnClickListener(
                new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        dialogCerto.dismiss();
                        r.run();
                    }
                }
        );
    }
    
    public void setTipAction(final Runnable r)
    {
        btTipAction.setOnClickListener(
                new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        dialogTip.dismiss();
                        r.run();
                    }
                }
        );
    }

    public void setTipTitle(String text)
    {
        tipTitle.setText(text);
    }

    /**
     * Failures from show, such as when the activity is no longer showing windows, are logged
     * instead of thrown.
     */
    public void showAguarde()
    {
        hidePopups();

        try
        {
            dialogAguarde.show();
            startAguardeAnimation();
        }
        catch (Exception e)
        {
            Log.e("DialogError", e.getMessage());
        }
    }

    private void startErroAnimation()
    {
        // Rocks the error icon between -5 and 5 degrees around its centre for 50 ms per swing.
        // With 5 repeats in reverse mode that makes 6 swings, about 300 ms of shaking.
        RotateAnimation rotate = new RotateAnimation(-5.0f, 5.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setRepeatCount(5);
        rotate.setDuration(50);
        rotate.setRepeatMode(Animation.REVERSE);
        imageErro.startAnimation(rotate);
    }

    private void startAguardeAnimation()
    {
        // Both clock hands rotate from 360 to 0 degrees around their centres and repeat without
        // end. The minute hand turns once every 1800 ms and the hour hand once every 14400 ms, so
        // the hour hand is 8 times slower.
        RotateAnimation minuteHandRotation = new RotateAnimation(360.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        minuteHandRotation.setInterpolator(new LinearInterpolator());
        minuteHandRotation.setRepeatCount(Animation.INFINITE);
        minuteHandRotation.setDuration(1800);
        RotateAnimation hourHandRotation = new RotateAnimation(360.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        hourHandRotation.setInterpolator(new LinearInterpolator());
        hourHandRotation.setRepeatCount(Animation.INFINITE);
        hourHandRotation.setDuration(14400);

        imageAguardeMinuto.startAnimation(minuteHandRotation);
        imageAguardePonteiroHora.startAnimation(hourHandRotation);
    }

    public void showAguarde(String mensagem)
    {
        // Only an exact empty string selects the default wait message; any other value, null
        // included, is passed straight to setText.
        if (!"".equals(mensagem))
            msg_aguarde.setText(mensagem);
        else
            msg_aguarde.setText(activity.getString(R.string.popup_msg_aguarde_default));

        showAguarde();
    }

    /**
     * Keeps whatever error text was last set. Only the dismiss button is shown, and the shake
     * animation runs.
     */
    public void showError()
    {
        hidePopups();

        try
        {
            dialogErro.show();
            startErroAnimation();

            btErrorAction.setVisibility(View.VISIBLE);
            btUpdateAction.setVisibility(View.GONE);
            btResolveAction.setVisibility(View.GONE);
        }
        catch (Exception e)
        {
            Log.e("showError", e.getMessage());
        }
    }

    /**
     * The message is set after hidePopups, which does not clear text, and the resolve handler is
     * installed before showing. Both the error and resolve buttons are visible.
     */
    public void showError(String mensagemErro, Runnable resolveAction)
    {
        hidePopups();

        if (!"".equals(mensagemErro))
            msg_erro.setText(mensagemErro);
        else
            msg_erro.setText(activity.getString(R.string.popup_msg_erro_default));

        try
        {
            setResolveAction(resolveAction);

            dialogErro.show();
            startErroAnimation();

            btErrorAction.setVisibility(View.VISIBLE);
            btUpdateAction.setVisibility(View.GONE);
            btResolveAction.setVisibility(View.VISIBLE);
        }
        catch (Exception e)
        {
            Log.e("showError", e.getMessage());
        }
    }

    /**
     * An empty string falls back to the default error text, then the plain error mode is shown.
     */
    public void showError(String mensagemErro)
    {
        if (!"".equals(mensagemErro))
            msg_erro.setText(mensagemErro);
        else
            msg_erro.setText(activity.getString(R.string.popup_msg_erro_default));

        showError();
    }

    /**
     * Checks run in this order: status 406 opens the update dialog even if the result is also a
     * server error; a server error shows the generic server text; other errors show the error's
     * own message if it is non-empty, otherwise taskResult.getErrorMessage; anything else shows
     * the generic unknown-error text.
     */
    public void showError(TaskResult<?> taskResult)
    {
        if (Integer.valueOf(taskResult.getStatusCode()).equals(406)) {
            showUpdate();
        }
        else if (taskResult.isServerError()) {
            showError(activity.getResources().getString(R.string.generic_server_error));
        }
        else if (taskResult.hasErrors())
        {
            String message = taskResult.getError().message;

            if ((message != null) && (!(message.isEmpty()))) {
                showError(message);
            } else {
                showError(taskResult.getErrorMessage(activity));
            }
        }
        else {
            showError(activity.getString(R.string.generic_unknown_error));
        }
    }

    /**
     * Shows the success dialog with whatever message it already holds.
     */
    public void showCerto()
    {

        hidePopups();

        try
        {
            dialogCerto.show();
        }
        catch (Exception e)
        {
            Log.e("showUpdate", e.getMessage());
        }
    }

    /**
     * Does not call hidePopups, so a tip can appear over another open dialog.
     */
    public void showTip(String titulo, String msg)
    {
        tipTitle.setText(titulo);
        msg_tip.setText(msg);
        try
        {
            dialogTip.show();
        }
        catch (Exception e)
        {
            Log.e("showTip", e.getMessage());
        }
    }

    /**
     * Unlike the wait and error variants, an empty message has no default here: the previous
     * success text stays.
     */
    public void showCerto(String mensagem)
    {
        if (!"".equals(mensagem))
            msg_certo.setText(mensagem);

        showCerto();
    }

    /**
     * The incompatible-version text and the store handler are set before hidePopups, which leaves
     * them in place. Only the update button is shown, and no shake animation runs.
     */
    public void showUpdate()
    {
        msg_erro.setText(activity.getString(R.string.VERSAO_APP_INCOMPATIVEL));

        setUpdateAction();

        hidePopups();

        try
        {
            dialogErro.show();

            btUpdateAction.setVisibility(View.VISIBLE);
            btErrorAction.setVisibility(View.GONE);
            btResolveAction.setVisibility(View.GONE);
        }
        catch (Exception e)
        {
            Log.e("showUpdate", e.getMessage());
        }

    }

    /**
     * dismiss is called on all four dialogs whether or not they are showing. If any step throws,
     * the rest are skipped and the exception is only logged.
     */
    public void hidePopups()
    {
        try
        {
            dialogAguarde.dismiss();
            dialogCerto.dismiss();
            dialogErro.dismiss();
            dialogTip.dismiss();
            
            stopAguardeAnimation();
            stopErroAnimation();
        }
        catch (Exception e)
        {
            Log.e("DialogError", e.getMessage());
        }
    }

    private void stopAguardeAnimation()
    {
        // Detaching the animations stops the endlessly repeating clock rotations from staying
        // attached to the hidden views.
        imageAguardeMinuto.setAnimation(null);
        imageAguardePonteiroHora.setAnimation(null);
    }

    private void stopErroAnimation()
    {
        imageErro.setAnimation(null);
    }
}
