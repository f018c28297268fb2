/*
 * Exercises authorization requests pushed to the phone under Robolectric. setUp starts Host, seeds
 * a device and a certificate with a recovery email, and gives the server's record of that
 * certificate the PIN. Each test creates requests on the server through NotificationRoutes. open
 * delivers the resulting push, checks which activity it started and builds that activity through
 * Screen; tearDown's Screen.closeAll stops Host. Tests then act on the screen and poll the
 * RequestRecord's status, since answers reach the server asynchronously.
 */
package br.gov.tordetra.smartcert.notifications;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.host.ApiServer;
import br.gov.tordetra.smartcert.host.ComputerRoutes;
import br.gov.tordetra.smartcert.host.Host;
import br.gov.tordetra.smartcert.host.NotificationRoutes;
import br.gov.tordetra.smartcert.host.NotificationRoutes.RequestRecord;
import br.gov.tordetra.smartcert.host.NotificationRoutes.Status;
import br.gov.tordetra.smartcert.models.Certificate;
import br.gov.tordetra.smartcert.models.Computer;
import br.gov.tordetra.smartcert.models.Device;
import br.gov.tordetra.smartcert.ui.Screen;
import br.gov.tordetra.smartcert.ui.activities.AuthorizationActivity;
import br.gov.tordetra.smartcert.ui.activities.AuthorizationThirdPartActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import static br.gov.tordetra.smartcert.ui.Screen.errorShown;
import static br.gov.tordetra.smartcert.ui.Screen.useFingerprint;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A request pushed to the phone opens its screen, where the answer is sent to the server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PushedRequestsTest {

    /**
     * Serves both as the seeded certificate holder's NI and as the NI that the app requests name.
     */
    private static final String NI = "12345678900";
    /**
     * Typing this value approves a request; 87654321 differs from it and is refused.
     */
    private static final String PIN = "12345678";

    private ApiServer server;
    private Application app;
    private Device device;
    private Certificate certificate;

    @Before
    public void setUp() {
        server = Host.start();
        app = RuntimeEnvironment.getApplication();
        device = Host.seedDevice("Meu telefone");
        certificate = Host.seedCertificate(device.getId(), "FULANO DE TAL", NI, true);
        certificate.emailRecuperacao = "fulano@example.com";
        certificate.save();
        // Only the server's record is given the PIN; the local certificate never gets it.
        server.certificates(device.getId()).get(0).pin = PIN;
    }

    @After
    public void tearDown() {
        // Screen.closeAll calls Host.stop and forgets the opened screens, so Host is not stopped
        // separately here.
        Screen.closeAll();
    }

    @Test
    public void computerSigningRequestIsApprovedWithThePin() {
        RequestRecord request = NotificationRoutes.requestSignature(server, pairedComputer(), certificate.getId(), "Assinador");

        AuthorizationActivity screen = open(AuthorizationActivity.class);
        // The screen shows the computer name set by pairedComputer.
        assertEquals("PC DO TRABALHO", ((TextView) screen.findViewById(R.id.txComputerName)).getText().toString());
        ((EditText) screen.findViewById(R.id.etPIN)).setText(PIN);
        screen.findViewById(R.id.btnApprove).performClick();

        // The approval is sent asynchronously, so the status is polled for up to 10 s before the
        // screen must be finishing.
        assertTrue(Host.waitFor(() -> request.status == Status.AUTORIZADO, 10000));
        assertTrue(Host.waitFor(screen::isFinishing, 5000));
    }

    @Test
    public void appLoginRequestIsApprovedWithThePin() {
        RequestRecord request = NotificationRoutes.requestAppLogin(server, device.getId(), "Portal", NI);

        AuthorizationThirdPartActivity screen = open(AuthorizationThirdPartActivity.class);
        // No toast has shown before the PIN is typed.
        assertNull(ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.etPIN)).setText(PIN);
        screen.findViewById(R.id.btnApprove).performClick();

        assertTrue(Host.waitFor(() -> request.status == Status.AUTORIZADO, 10000));
        // The login names only the NI, yet the request must end up bound to the seeded
        // certificate's id.
        assertEquals(certificate.getId(), request.certificateId);
    }

    @Test
    public void aPendingPinCheckHoldsTheFingerprintApproval() {
        // The server's record demands a PIN check for its access token, and the local certificate
        // is flagged the same way below.
        ApiServer.CertificateRecord record = server.certificates(device.getId()).get(0);
        record.accessToken = "token-de-acesso";
        record.pinCheckRequired = true;
        certificate.checagemPinNecessaria = true;
        // Turns fingerprint use on with the same access token that the server record holds.
        ShadowFingerprintManager fingerprints = useFingerprint(certificate, record.accessToken);
        RequestRecord request = NotificationRoutes.requestAppLogin(server, device.getId(), "Portal", NI);

        AuthorizationThirdPartActivity screen = open(AuthorizationThirdPartActivity.class);
        int toasts = ShadowToast.shownToastCount();
        // Pressing the button starts listening, and the shadow sensor then reports a matching
        // finger.
        screen.findViewById(R.id.btnApproveFingerprint).performClick();
        fingerprints.authenticationSucceeds();

        // Exactly one new toast, carrying the PIN-check message, must show.
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.message_certificate_pin_check_required), ShadowToast.getTextOfLatestToast());
        // waitFor returning false means the status stayed AGUARDANDO for the whole 3 s.
        assertFalse(Host.waitFor(() -> request.status != Status.AGUARDANDO, 3000));
    }

    @Test
    public void appSigningRequestShowsWhatToSignAndIsDenied() {
        RequestRecord request = NotificationRoutes.requestAppSignature(server, device.getId(), "Portal", NI, "Contrato", "Contrato de locação nº 12");

        AuthorizationThirdPartActivity screen = open(AuthorizationThirdPartActivity.class);
        TextView body = screen.findViewById(R.id.txtBody);
        // The body is filled in after the screen loads the request, so its text is polled.
        assertTrue(Host.waitFor(() -> "Contrato de locação nº 12".equals(body.getText().toString()), 10000));
        screen.findViewById(R.id.btnDisapprove).performClick();

        assertTrue(Host.waitFor(() -> request.status == Status.RECUSADO, 10000));
    }

    @Test
    public void wrongPinIsRefusedAndTheRequestKeepsWaiting() {
        RequestRecord request = NotificationRoutes.requestSignature(server, pairedComputer(), certificate.getId(), "Assinador");

        AuthorizationActivity screen = open(AuthorizationActivity.class);
        ((EditText) screen.findViewById(R.id.etPIN)).setText("87654321");
        screen.findViewById(R.id.btnApprove).performClick();

        // errorShown waits up to 15 s for the error popup and returns its text.
        assertEquals(app.getString(R.string.INVALID_PIN), errorShown());
        // Read right after the error shows, the request must still be waiting.
        assertEquals(Status.AGUARDANDO, request.status);
    }

    @Test
    public void expiredOrAnsweredRequestIsNotOpened() {
        NotificationRoutes.requestSignature(server, pairedComputer(), certificate.getId(), "Assinador");
        // Moving the server clock 1 s past NotificationRoutes.VALIDITY expires the request before
        // its push is delivered.
        server.advanceClock(NotificationRoutes.VALIDITY + 1000);
        assertNotOpened();

        RequestRecord answered = NotificationRoutes.requestAppLogin(server, device.getId(), "Portal", NI);
        // This request is answered on the server before delivery, and the phone must react as it
        // does to an expired one.
        answered.status = Status.RECUSADO;
        assertNotOpened();
    }

    @Test
    public void twoRequestsPushedTogetherOpenNoScreenTwice() {
        ComputerRoutes.ComputerRecord computer = pairedComputer();
        NotificationRoutes.requestSignature(server, computer, certificate.getId(), "Assinador");
        RequestRecord second = NotificationRoutes.requestSignature(server, computer, certificate.getId(), "Assinador");

        // Both pushes are delivered together.
        assertEquals(2, Host.deliverPushes());
        List<String> opened = new ArrayList<>();
        // The lambda always returns false, so the wait runs the full 5 s and collects the
        // idSolicitacao extra of each activity started in that time.
        Host.waitFor(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) opened.add(next.getStringExtra("idSolicitacao"));
            return false;
        }, 5000);
        // The second push's screen opens once; the first one's at most once, if its check ended first.
        assertEquals(1, Collections.frequency(opened, String.valueOf(second.id)));
        // Putting the ids in a set leaves the size unchanged only if no id opened twice.
        assertEquals(new HashSet<>(opened).size(), opened.size());
    }

    @Test
    public void computerRequestWithoutItsIdOpensNothing() {
        ComputerRoutes.ComputerRecord computer = pairedComputer();
        Map<String, String> push = new HashMap<>();
        // The push carries a type, a certificate and a machine, but no request id.
        push.put("tipo", NotificationRoutes.DRIVER_SIGNATURE);
        push.put("idCertificado", String.valueOf(certificate.getId()));
        push.put("idMaquina", String.valueOf(computer.id));

        Host.push(push);

        // peek leaves the queue intact; a false result means no activity started within 3 s.
        assertFalse(Host.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 3000));
    }

    /** Delivers the server's push: its status is checked, the phone says it expired and opens nothing. */
    private void assertNotOpened() {
        // The count is taken first so that the wait below detects a new toast rather than an
        // earlier one.
        int toasts = ShadowToast.shownToastCount();
        assertEquals(1, Host.deliverPushes());
        assertTrue(Host.waitFor(() -> ShadowToast.shownToastCount() > toasts, 10000));
        assertEquals(app.getString(R.string.SOLICITACAO_EXPIRADA), ShadowToast.getTextOfLatestToast());
        // A null next activity means the push opened no screen.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** A computer paired with the phone, known to both sides. */
    private ComputerRoutes.ComputerRecord pairedComputer() {
        // The computer is paired on the server first, then copied into a local Computer with the
        // same id, name and uniqueId, so both sides know the machine a request names.
        ComputerRoutes.ComputerRecord record = ComputerRoutes.pair(server, device.getId(), "PC DO TRABALHO", "a1b2c3");
        Computer computer = new Computer();
        computer.setId(record.id);
        computer.name = record.name;
        computer.uniqueId = record.uniqueId;
        computer.save();
        return record;
    }

    /** Delivers the server's push and builds the screen it opens. */
    private <T extends Activity> T open(Class<T> screen) {
        assertEquals(1, Host.deliverPushes());
        // peek waits without taking the intent; getNextStartedActivity then takes it to check its
        // class and build the screen.
        assertTrue(Host.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 10000));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // Screen.open records the controller, so closeAll can end the screen.
        return Screen.open(screen, started);
    }
}
