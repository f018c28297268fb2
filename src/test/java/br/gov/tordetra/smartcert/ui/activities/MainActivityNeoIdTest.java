/*
 * Checks the launcher's buttons on MainActivityNeoId. The signing button starts SignStep1Activity;
 * the other three start GeralActivity with the acao extra naming their section.
 */
package br.gov.tordetra.smartcert.ui.activities;

import android.content.Intent;

import br.gov.tordetra.smartcert.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityNeoIdTest {

    @Test
    public void eachButtonStartsItsScreen() {
        MainActivityNeoId activity = Robolectric.buildActivity(MainActivityNeoId.class).setup().get();

        activity.findViewById(R.id.bt_assinatura).performClick();
        assertEquals(SignStep1Activity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Parallel arrays: index i pairs a button with the acao value its click must send.
        int[] buttons = {R.id.bt_transacao, R.id.bt_certificados, R.id.bt_dispositivos};
        String[] actions = {"transacao", "certificado", "dispositivo"};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            // getNextStartedActivity takes the intent off the queue, so each pass sees only what
            // its own click started.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(GeralActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(actions[i], started.getStringExtra("acao"));
        }
    }
}
