/*
 * Robolectric tests of what GeralActivity does when it starts. They cover the checks a plain start
 * runs, opening the screen named by the acao extra, renewing an expired attestation before the
 * certificate list call, and asking an outdated app to update. setUp starts the host and seeds one
 * device; each test seeds a certificate and builds the activity with setup(), which runs it up to
 * resumed. Background results are polled with Host.waitFor, and tearDown stops the host.
 */
package br.gov.tordetra.smartcert.ui.activities;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.host.ApiServer;
import br.gov.tordetra.smartcert.host.Host;
import br.gov.tordetra.smartcert.models.Certificate;
import br.gov.tordetra.smartcert.models.Device;
import br.gov.tordetra.smartcert.preferences.Preferences;
import br.gov.tordetra.smartcert.ui.fragments.CertificatesListFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GeralActivityStartTest {

    private ApiServer server;
    private Device device;

    @Before
    public void setUp() {
        server = Host.start();
        device = Host.seedDevice("Meu telefone");
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void plainStartRunsItsChecks() {
        Certificate certificate = Host.seedCertificate(device.getId(), "FULANO DE TAL", "12345678900", true);
        certificate.checagemPinNecessaria = true;
        certificate.save();

        GeralActivity geral = Robolectric.buildActivity(GeralActivity.class).setup().get();

        // A certificate with a pending PIN check makes the start launch CheckPinActivity first.
        assertEquals(CheckPinActivity.class.getName(), shadowOf(geral).getNextStartedActivity().getComponent().getClassName());
        // The same start also marks the app as rated and stores the host's push token as the push
        // id.
        assertTrue(Host.waitFor(() -> Preferences.instance(geral).getWasRated(), 5000));
        assertEquals(Host.pushToken(), Preferences.instance(geral).getPushId());
    }

    @Test
    public void acaoOpensItsScreen() {
        Host.seedCertificate(device.getId(), "FULANO DE TAL", "12345678900", true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GeralActivity.class).putExtra("acao", "certificado");

        GeralActivity geral = Robolectric.buildActivity(GeralActivity.class, intent).setup().get();

        // The acao value certificado puts CertificatesListFragment in contentPanel, once
        // background loading is done.
        assertTrue(Host.waitFor(() -> geral.getSupportFragmentManager().findFragmentById(R.id.contentPanel) instanceof CertificatesListFragment, 5000));
    }

    @Test
    public void expiredAttestationIsRenewedBeforeTheSecureCall() {
        Host.seedCertificate(device.getId(), "FULANO DE TAL", "12345678900", false);
        // An expiry one below the server's current time makes the attestation already expired.
        Preferences.instance(RuntimeEnvironment.getApplication()).setAttestedUntil(server.now() - 1);

        Robolectric.buildActivity(GeralActivity.class).setup();

        // The server's request log is searched by route and status in its string form; the same
        // string is the message of each assertion below.
        boolean listed = Host.waitFor(() -> server.requests().toString().contains("certificados 200"), 20000);
        String requests = server.requests().toString();
        assertTrue(requests, listed);
        int renewed = requests.indexOf("renovar-atestado 200");
        // The renewal must be logged and must come before the list call.
        assertTrue(requests, renewed >= 0 && renewed < requests.indexOf("certificados 200"));
        // The renewed expiry lies after the server's current time.
        assertTrue(Preferences.instance(RuntimeEnvironment.getApplication()).getAttestedUntil() > server.now());
    }

    @Test
    public void olderVersionIsAskedToUpdate() {
        Host.seedCertificate(device.getId(), "FULANO DE TAL", "12345678900", true);
        // The minimum version is set high enough that the app's version falls below it.
        server.setMinimumVersion("999.0");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GeralActivity.class).putExtra("acao", "certificado");

        Robolectric.buildActivity(GeralActivity.class, intent).setup();

        String update = RuntimeEnvironment.getApplication().getString(R.string.VERSAO_APP_INCOMPATIVEL);
        // Polls the latest dialog until it is showing, its update button is visible and its
        // message equals VERSAO_APP_INCOMPATIVEL.
        assertTrue(Host.waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.btn_update_action).isShown()
                    && update.contentEquals(((TextView) dialog.findViewById(R.id.layout_error_msg)).getText());
        }, 10000));
    }
}
