/*
 * Walks a fresh install through its first-run screens, with the Host server started before each
 * test and stopped after it. The launcher activity hands off to the tutorial and finishes, the
 * tutorial's buttons start a view intent and the wizard, and the wizard's button opens
 * personal-data entry flagged as coming from the wizard.
 */
package br.gov.tordetra.smartcert.ui.activities;

import android.content.Intent;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.host.Host;
import br.gov.tordetra.smartcert.ui.activities.easyemission.AskInstallCertificateActivity;
import br.gov.tordetra.smartcert.ui.activities.easyemission.EnterPersonalDataActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

    @Before
    public void start() {
        // Each test gets its own Host start, paired with the stop in tearDown, so one test's
        // server state never reaches the next.
        Host.start();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    /** An empty app opens the tutorial; "what is it" opens a page, first access the wizard, which waits for the user. */
    @Test
    public void firstRunLeadsFromTheTutorialToTheWizard() {
        // Nothing is seeded, so setup (create, start, resume) should make GeralActivity start the
        // tutorial itself and finish.
        GeralActivity geral = Robolectric.buildActivity(GeralActivity.class).setup().get();
        Intent intent = shadowOf(geral).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(geral.isFinishing());

        // Built from the captured intent, so the tutorial gets whatever extras GeralActivity put
        // on it.
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
        tutorial.findViewById(R.id.button_whats).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(tutorial).getNextStartedActivity().getAction());
        tutorial.findViewById(R.id.button_first_access).performClick();
        intent = shadowOf(tutorial).getNextStartedActivity();
        assertEquals(AskInstallCertificateActivity.class.getName(), intent.getComponent().getClassName());

        AskInstallCertificateActivity wizard = Robolectric.buildActivity(AskInstallCertificateActivity.class, intent).setup().get();
        // Null here means the wizard does not move on by itself when it is created; it waits for
        // the button.
        assertNull(shadowOf(wizard).getNextStartedActivity());
        wizard.findViewById(R.id.button_first_access).performClick();
        intent = shadowOf(wizard).getNextStartedActivity();
        assertEquals(EnterPersonalDataActivity.class.getName(), intent.getComponent().getClassName());
        // The flag defaults to false, so a true value proves the wizard set it explicitly.
        assertTrue(intent.getBooleanExtra("isFromWizard", false));
    }
}
