/*
 * Shows a close icon at the end of a text field while it holds text, and clears the field when
 * that icon area is tapped. The constructor installs the touch listener, but it does not add this
 * watcher to the field, so the caller registers it for the icon to appear.
 */
package br.gov.tordetra.smartcert.ui.utils;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;

import br.gov.tordetra.smartcert.R;

import com.google.android.material.textfield.TextInputEditText;

public class ClearTextTextWatcher implements TextWatcher {

    private Activity activity;
    private TextInputEditText editText;

    public ClearTextTextWatcher(Activity activity, TextInputEditText editText){
        this.activity = activity;
        this.editText = editText;

        // The listener field is initialized before the constructor body runs, so it is already set
        // here even though it is declared further down.
        this.editText.setOnTouchListener(clearTextTouchListener);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {

        if ( this.editText != null ) {

            if( s.toString().isEmpty() ) {
                // With no drawable, the right padding shrinks, and taps at the end of the field
                // fall back to normal handling.
                this.editText.setCompoundDrawables( null, null, null, null);
            }else{

                // The intrinsic-bounds variant sizes the icon from the drawable itself; the plain
                // setter would need bounds set first.
                this.editText.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        activity.getDrawable(R.drawable.round_close_24),null);
            }
        }
    }

    private View.OnTouchListener clearTextTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(v instanceof TextInputEditText) {
                // The horizontal position is compared with the right padding zone where the icon
                // sits.
                float touchX = event.getX();
                // For example, with a width of 500 and a total right padding of 80, touches at x
                // of 420 or more hit the icon zone.
                float textWidth = v.getWidth();

                // Touch on the right-hand drawable area clears the text
                if (touchX >= (textWidth - ((TextInputEditText) v).getTotalPaddingRight())) {

                    // Only the release clears the text, but down and move events in the zone are
                    // still consumed, so the field does not react to them.
                    if( event.getAction() == MotionEvent.ACTION_UP ) {

                        ((TextInputEditText) v).setText("");

                    }

                    return true;
                }
            }

            // Touches outside the icon zone go on to the field's normal handling.
            return false;
        }
    };
}
