/*
 * Debounces typing by running the given runnable on the UI thread 800 ms after the last text
 * change. Each change cancels the pending timer, and afterTextChanged schedules a new one.
 */
package br.gov.tordetra.smartcert.ui.utils;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;

import java.util.Timer;
import java.util.TimerTask;

public class DelayedTextWatcher implements TextWatcher {
    private Timer timer;
    private Activity activity;
    private Runnable runnable;

    public DelayedTextWatcher(Activity activity, Runnable runnable) {
        this.activity = activity;
        this.runnable = runnable;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if( timer != null ){
            // Drops the run scheduled by the previous keystroke, so a burst of typing fires once.
            timer.cancel();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // A cancelled Timer cannot schedule again, so each change gets a fresh one.
        timer = new Timer();

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The task runs on the timer's own thread, so the work is posted to the main
                // thread.
                activity.runOnUiThread(runnable);
            }
        }, 800);
    }
}
