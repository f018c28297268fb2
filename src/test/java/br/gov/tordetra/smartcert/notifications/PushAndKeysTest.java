/*
 * Checks jobs that reach the server: a new push token lands on the device record,
 * TokenUpdaterService retries with an alarm until the server accepts the token, a certificate's
 * installation key comes back through a push, and a legacy device gains a public key once the
 * update is confirmed. Host.start returns the ApiServer whose records the assertions read.
 * tearDown stops Host after each test.
 */
package br.gov.tordetra.smartcert.notifications;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.host.ApiServer;
import br.gov.tordetra.smartcert.host.Host;
import br.gov.tordetra.smartcert.models.Certificate;
import br.gov.tordetra.smartcert.models.Device;
import br.gov.tordetra.smartcert.preferences.Preferences;
import br.gov.tordetra.smartcert.security.ObfuscateKeyInstallation;
import br.gov.tordetra.smartcert.ui.activities.GeralActivity;
import br.gov.tordetra.smartcert.ui.activities.UpdateLegacyActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The push token, a new installation key and the legacy update, against the server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PushAndKeysTest {

    private ApiServer server;
    private Context context;

    @Before
    public void setUp() {
        server = Host.start();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void newPushTokenReachesTheServer() {
        Device device = Host.seedDevice("Meu telefone");

        String token = Host.newToken();

        // The token reaches the server asynchronously, so the device record is polled until its
        // pushId equals the new token.
        assertTrue(Host.waitFor(() -> token.equals(server.device(device.getId()).pushId), 5000));
    }

    @Test
    public void tokenUpdaterRetriesUntilTheServerTakesIt() {
        Device device = Host.seedDevice("Meu telefone");
        // The flag starts false so the service has an update to perform.
        Preferences.instance(context).setPushIdUpdated(false);
        // With the minimum at 999.0 the server refuses the update, so the service must schedule a
        // retry alarm and leave the flag false.
        server.setMinimumVersion("999.0");
        Intent intent = new Intent(context, TokenUpdaterService.class);

        Robolectric.buildService(TokenUpdaterService.class, intent).create().startCommand(0, 1);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        assertTrue(Host.waitFor(() -> shadowOf(alarms).getNextScheduledAlarm() != null, 10000));
        assertFalse(Preferences.instance(context).getPushIdUpdated());

        // Lowering the minimum to 0 lets the next start, with startId 2, succeed: the flag turns
        // true and the server stores the current push token.
        server.setMinimumVersion("0");
        Robolectric.buildService(TokenUpdaterService.class, intent).create().startCommand(0, 2);
        assertTrue(Host.waitFor(() -> Preferences.instance(context).getPushIdUpdated(), 10000));
        assertEquals(Host.pushToken(), server.device(device.getId()).pushId);
    }

    @Test
    public void lostInstallationKeyIsRepairedByPush() {
        Device device = Host.seedDevice("Meu telefone");
        Certificate certificate = Host.seedCertificate(device.getId(), "FULANO DE TAL", "12345678900", false);

        GeralActivity geral = Robolectric.buildActivity(GeralActivity.class).setup().get();
        // Opening GeralActivity is followed here by a push queued on the server; the test waits
        // for it and then delivers exactly one.
        assertTrue(Host.waitFor(() -> !server.pushes().isEmpty(), 10000));
        assertEquals(1, Host.deliverPushes());

        Certificate stored = Certificate.findByInstallation(certificate.installation);
        // The certificate is reloaded by installation, so the value read is the one stored after
        // the push; unmasking it must give the chave the server keeps for the device's first
        // certificate.
        assertEquals(server.certificates(device.getId()).get(0).chave, new ObfuscateKeyInstallation(geral).unmaskKeyInstallation(stored));
    }

    @Test
    public void legacyInstallationIsUpdated() {
        Device device = Host.seedLegacyDevice("Meu telefone");
        Host.seedCertificate(device.getId(), "FULANO DE TAL", "12345678900", true);
        // The legacy device starts with no public key on the server, and confirming the update
        // must send one.
        assertNull(server.device(device.getId()).publicKey);

        UpdateLegacyActivity update = Robolectric.buildActivity(UpdateLegacyActivity.class).setup().get();
        update.findViewById(R.id.btnConfirm).performClick();

        // The preference turning true is polled first, and only then is the server's public key
        // checked.
        assertTrue(Host.waitFor(() -> Preferences.instance(update).getHasEverBeenReliable(), 10000));
        assertNotNull(server.device(device.getId()).publicKey);
    }
}
