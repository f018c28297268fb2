package br.gov.tordetra.smartcert.ui.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import br.gov.tordetra.smartcert.R;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;

/**
 * Shows the dialog_update layout in a title-less window and exposes its round-corner progress bar
 * through setProgress. onCreateView keeps the bar, onCreateDialog sets the window features and
 * flags, and onResume resizes the window each time the fragment resumes.
 */
public class UpdateDialog extends DialogFragment {

	/**
	 * Null until onCreateView runs, and setProgress checks for that.
	 */
	private RoundCornerProgressBar progressBar;

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_update, container, false);
        progressBar = view.findViewById(R.id.progressBar);
        return view;
    }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// Window features are requested here, before the dialog's content is set, which is when
		// Android accepts them.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.requestWindowFeature(Window.FEATURE_RIGHT_ICON);
		// Combinação de flags de janela (0x6807D6)
		dialog.getWindow().addFlags(6817750);
		return dialog;
	}

	@Override
	public void onResume() {

		super.onResume();

		// The height comes from a dimension resource and the width spans the screen, so the window
		// is full width, fixed height and centred.
		int dialogHeight = (int) getResources().getDimension(R.dimen.update_dialog_height);

		WindowManager.LayoutParams layoutParams = getDialog().getWindow().getAttributes();
		layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		layoutParams.height = dialogHeight;
		layoutParams.gravity = Gravity.CENTER;

		getDialog().getWindow().setAttributes(layoutParams);
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

	public void setProgress(Float value) {

		// Calls made before the view exists are dropped rather than queued, so the bar shows only
		// values sent after onCreateView.
		if(this.progressBar != null) {
			this.progressBar.setProgress(value);}

	}
}
