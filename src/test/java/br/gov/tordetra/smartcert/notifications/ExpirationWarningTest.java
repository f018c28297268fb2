/*
 * Drives the expiration alarm and the app's warning notifications under Robolectric. setUp starts
 * Host and seeds one device for each test, and tearDown stops Host. certificateExpiringIn adds
 * certificates to that device with an expiration relative to now. deliverAlarm takes the next
 * alarm scheduled in AlarmManager and runs ExpirationCheckerService with the alarm's saved intent.
 * The assertions then read the posted notifications and send their content intents to see which
 * activity starts.
 */
package br.gov.tordetra.smartcert.notifications;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import br.gov.tordetra.smartcert.host.Host;
import br.gov.tordetra.smartcert.models.Certificate;
import br.gov.tordetra.smartcert.models.Device;
import br.gov.tordetra.smartcert.ui.activities.GeralActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The daily alarm set at the app's start warns of a certificate that expires soon; the app's warnings open the app. */
@RunWith(RobolectricTestRunner.class)
public class ExpirationWarningTest {

    /**
     * One day in milliseconds is 86,400,000, which fits in an int, but 90 * DAY is 7,776,000,000,
     * so the long literal keeps that product from overflowing.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private Application app;
    private NotificationManager notifications;
    private Device device;

    @Before
    public void setUp() {
        Host.start();
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        device = Host.seedDevice("Meu telefone");
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void certificateExpiringIn10DaysIsWarnedAndTheWarningOpensTheApp() throws Exception {
        // Ten days ahead must be warned, while the next test shows that 90 days ahead and one day
        // past are not.
        certificateExpiringIn(10 * DAY);

        deliverAlarm();

        // The service may post later, so the count is polled for up to 5 s, and exactly one
        // notification must show for the one certificate.
        assertTrue(Host.waitFor(() -> shadowOf(notifications).size() == 1, 5000));
        Notification warning = shadowOf(notifications).getAllNotifications().get(0);
        warning.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(GeralActivity.class.getName(), opened.getComponent().getClassName());
        // GeralActivity is built with the opened intent through setup, and it must not be
        // finishing right away.
        assertFalse(Robolectric.buildActivity(GeralActivity.class, opened).setup().get().isFinishing());
    }

    @Test
    public void certificatesExpiringIn90DaysOrExpiredAreNotWarned() {
        certificateExpiringIn(90 * DAY);
        certificateExpiringIn(-DAY);

        deliverAlarm();

        // This result is ignored on purpose: the wait only gives the service up to 2 s to post, so
        // the zero below is not read too early.
        Host.waitFor(() -> shadowOf(notifications).size() > 0, 2000);
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void connectionErrorWarningOpensTheApp() throws Exception {
        // A minimum version of 999.0 makes the server refuse what newToken sends, and the test
        // expects the connection-error notification to be posted.
        Host.server().setMinimumVersion("999.0");
        Host.newToken();

        // The notification is looked up by its id without any wait, so it must already be posted
        // when newToken returns.
        Notification warning = shadowOf(notifications).getNotification(NotificationsService.NOTIFICATION_ID_ERROR_CONNECTION);
        warning.contentIntent.send();
        assertEquals(GeralActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    private void certificateExpiringIn(long millis) {
        Certificate certificate = Host.seedCertificate(device.getId(), "FULANO DE TAL", "12345678900", true);
        // The expiration is taken from the wall clock at the call, so a negative millis gives a
        // certificate that has already expired.
        certificate.expiration = new Date(System.currentTimeMillis() + millis);
        certificate.save();
    }

    /** Runs ExpirationCheckerService with the intent of the alarm the app set when it started. */
    private void deliverAlarm() {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The alarm's PendingIntent is unwrapped through its shadow to the Intent it would send;
        // if no alarm was scheduled, getNextScheduledAlarm gives null and this line fails.
        Intent alarm = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        // create then startCommand(flags 0, startId 1) runs onCreate and onStartCommand, as
        // starting the service by the alarm would.
        Robolectric.buildService(ExpirationCheckerService.class, alarm).create().startCommand(0, 1);
    }
}
