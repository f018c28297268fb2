/*
 * Dialog fragment for fingerprint authentication, with a Cancel button and a fallback for entering
 * the PIN. The host registers two callbacks. The first runs whenever the fragment pauses, after
 * the dialog has dismissed itself. The second runs after the dialog closes when the user chooses
 * the PIN option. Cancel closes the dialog and runs no callback.
 */
package br.gov.tordetra.smartcert.ui.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import br.gov.tordetra.smartcert.R;

public class FingerprintDialog extends DialogFragment
{
    private Runnable onPauseRunnable;
    private Button cancelButton;
    private Button informPin;
    private Runnable onAskInformPinRunnable;

    public static FingerprintDialog newInstance()
    {
        return new FingerprintDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Keeping the fragment instance across configuration changes keeps the runnables the host
        // registered.
        setRetainInstance(true);
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The dialog never stays up past a pause. The pause callback runs after the dismiss call,
        // and it is skipped when none was set.
        dismiss();

        if (onPauseRunnable != null) {
            onPauseRunnable.run();
        }
    }

    public void setOnPauseRunnable(Runnable onPauseRunnable)
    {
        this.onPauseRunnable = onPauseRunnable;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        getDialog().setTitle("Autenticar");
        // Outside taps are ignored, so the buttons are the intended way to leave.
        getDialog().setCanceledOnTouchOutside(false);

        View view = inflater.inflate(R.layout.fingerprint_dialog_container, container, false);

        cancelButton = view.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(
            new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    getDialog().dismiss();
                }
            }
        );

        informPin = view.findViewById(R.id.informPin);
        informPin.setOnClickListener(
            new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Dismiss fingerprint dialog
                    getDialog().dismiss();

                    // Ask to inform PIN
                    if (onAskInformPinRunnable != null) {
                        onAskInformPinRunnable.run();
                    }
                }
            }
        );

        return view;
    }

    public void setOnAskInformPin(Runnable r)
    {
        this.onAskInformPinRunnable = r;
    }
}
