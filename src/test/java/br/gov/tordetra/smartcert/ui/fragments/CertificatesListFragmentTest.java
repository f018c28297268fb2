/*
 * Robolectric tests that drive the certificates list screen against an in-process API server
 * started by Host.start, checking the list rows, the local Certificate rows and the server records
 * together. Each setUp seeds one device with two certificates, gives both server records the same
 * PIN and sets up a fingerprint sensor with one enrolled print. Each test stores the screen it
 * opens in activity, and list() reads the RecyclerView from it. The tests work through
 * long-presses, action items and dialog buttons via the Screen helpers, and tearDown calls
 * closeAll after every test.
 */
package br.gov.tordetra.smartcert.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.host.ApiServer;
import br.gov.tordetra.smartcert.host.CertificateManagementRoutes;
import br.gov.tordetra.smartcert.host.Host;
import br.gov.tordetra.smartcert.models.Certificate;
import br.gov.tordetra.smartcert.models.Device;
import br.gov.tordetra.smartcert.preferences.Preferences;
import br.gov.tordetra.smartcert.security.ObfuscateKeyInstallation;
import br.gov.tordetra.smartcert.ui.activities.CertificateFingerprintActivity;
import br.gov.tordetra.smartcert.ui.activities.GeralActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static br.gov.tordetra.smartcert.ui.Screen.actionItem;
import static br.gov.tordetra.smartcert.ui.Screen.confirmSuccess;
import static br.gov.tordetra.smartcert.ui.Screen.idle;
import static br.gov.tordetra.smartcert.ui.Screen.longPress;
import static br.gov.tordetra.smartcert.ui.Screen.open;
import static br.gov.tordetra.smartcert.ui.Screen.openCertificates;
import static br.gov.tordetra.smartcert.ui.Screen.closeAll;
import static br.gov.tordetra.smartcert.ui.Screen.pickAction;
import static br.gov.tordetra.smartcert.ui.Screen.pressDialogButton;
import static br.gov.tordetra.smartcert.ui.Screen.rotate;
import static br.gov.tordetra.smartcert.ui.Screen.started;
import static br.gov.tordetra.smartcert.ui.Screen.tap;
import static br.gov.tordetra.smartcert.ui.Screen.text;
import static br.gov.tordetra.smartcert.ui.Screen.visible;
import static br.gov.tordetra.smartcert.ui.Screen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CertificatesListFragmentTest {

    /**
     * Typed into the PIN screens, so it must equal the pin set on both server records in setUp.
     */
    private static final String PIN = "12345678";

    private ApiServer server;
    private Device device;
    /**
     * Tests change these server records before opening the screen, so the values the app loads
     * reflect those changes.
     */
    private ApiServer.CertificateRecord first;
    private ApiServer.CertificateRecord second;
    private GeralActivity activity;

    @Before
    public void setUp() {
        server = Host.start();
        device = Host.seedDevice("Meu telefone");
        Host.seedCertificate(device.getId(), "FULANO DE TAL", "12345678900", true);
        Host.seedCertificate(device.getId(), "EMPRESA LTDA", "12345678000199", true);
        List<ApiServer.CertificateRecord> records = server.certificates(device.getId());
        // Index 0 and 1 are taken in seeding order, matching the list rows the tests read at
        // positions 0 and 1.
        first = records.get(0);
        second = records.get(1);
        first.pin = PIN;
        second.pin = PIN;
        // Hardware reported and one fingerprint enrolled, so the fingerprint enable and remove
        // flow in turnsFingerprintUseOnAndOff runs as it would on a capable phone.
        ShadowFingerprintManager fingerprints = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.FINGERPRINT_SERVICE));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
    }

    @After
    public void tearDown() {
        // closeAll runs after every test, pass or fail, so screens the Screen helpers opened do
        // not carry into the next test.
        closeAll();
    }

    @Test
    public void listsBothCertificatesWithTheServersBadges() {
        // The two badges are crossed: the first record gets only a recovery e-mail and the second
        // only a pending PIN check, so each icon must show on exactly one row.
        first.emailRecuperacao = "fulano@exemplo.gov.br";
        second.pinCheckRequired = true;
        activity = openCertificates();

        assertEquals("FULANO DE TAL", text(list(), 0, R.id.txtName));
        assertEquals("EMPRESA LTDA", text(list(), 1, R.id.txtName));
        assertTrue(visible(list(), 0, R.id.ic_certificate_email));
        assertFalse(visible(list(), 0, R.id.ic_check_pin));
        assertFalse(visible(list(), 1, R.id.ic_certificate_email));
        assertTrue(visible(list(), 1, R.id.ic_check_pin));
        // the resync keeps the phone's rows as the server has them
        assertEquals("fulano@exemplo.gov.br", Certificate.findById(Certificate.class, first.id).emailRecuperacao);
        assertTrue(Certificate.findById(Certificate.class, second.id).isPinCheckRequired());
    }

    @Test
    public void removesACertificateFromThePhoneAndTheServer() {
        activity = openCertificates();

        // A long-press on row 0 selects the first certificate; the delete action then opens a
        // confirmation, answered with "Sim".
        longPress(list(), 0);
        pickAction(activity, R.id.action_delete);
        pressDialogButton("Sim");

        // The removal finishes asynchronously, so the wait needs both the adapter and the local
        // table to be down to one before the server is checked.
        waitFor(() -> list().getAdapter().getItemCount() == 1 && Certificate.count(Certificate.class) == 1);
        assertEquals("EMPRESA LTDA", text(list(), 0, R.id.txtName));
        assertEquals(1, server.certificates(device.getId()).size());
        assertNull(Certificate.findById(Certificate.class, first.id));
    }

    @Test
    public void turnsFingerprintUseOnAndOff() {
        activity = openCertificates();

        longPress(list(), 0);
        pickAction(activity, R.id.action_fingerprint);
        // started returns the Intent the list launched, and open builds the fingerprint screen
        // from that same Intent.
        Intent request = started(activity, CertificateFingerprintActivity.class);
        CertificateFingerprintActivity fingerprint = open(CertificateFingerprintActivity.class, request);
        ((EditText) fingerprint.findViewById(R.id.etPIN)).setText(PIN);
        fingerprint.findViewById(R.id.btnConfirm).performClick();
        assertEquals(fingerprint.getString(R.string.fingerprint_success), confirmSuccess());
        assertTrue(fingerprint.isFinishing());

        Certificate stored = Certificate.findById(Certificate.class, first.id);
        assertTrue(stored.fingerprint);
        // The saved token is read back through the installation id: the Preferences value is
        // decrypted for that installation and must equal the server's accessToken.
        String token = new ObfuscateKeyInstallation(activity).decryptTokenCertificate(stored.installation,
                Preferences.instance(activity).getTokenCertificate(stored.installation));
        assertEquals(first.accessToken, token);

        // The fingerprint screen's OK result is handed back by hand, and the list must reload both
        // rows and stop refreshing before it is used again.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent());
        waitFor(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 2 && !((SwipeRefreshLayout) activity.findViewById(R.id.swiperefresh)).isRefreshing());
        longPress(list(), 0);
        // Once fingerprint use is on, the enable item is hidden for that row and only the remove
        // item is offered.
        assertFalse(actionItem(activity, R.id.action_fingerprint).isVisible());
        pickAction(activity, R.id.action_remove_fingerprint);
        pressDialogButton("Sim");

        stored = Certificate.findById(Certificate.class, first.id);
        assertFalse(stored.fingerprint);
        String left = Preferences.instance(activity).getTokenCertificate(stored.installation);
        // After removal the stored token may be null or empty; either counts as cleared.
        assertTrue(left == null || left.isEmpty());
    }

    @Test
    public void sendsThePinRecoveryEmail() {
        first.emailRecuperacao = "fulano@exemplo.gov.br";
        activity = openCertificates();

        longPress(list(), 0);
        // the item follows the selection: the second certificate has no recovery e-mail
        tap(list(), 1);
        assertFalse(actionItem(activity, R.id.action_recovery_pin).isVisible());
        // Tapping row 0 again brings the selection back to the certificate that has the e-mail, so
        // the recovery item reappears.
        tap(list(), 0);
        pickAction(activity, R.id.action_recovery_pin);
        pressDialogButton("Enviar");

        // The outbox holds what the mail routes sent; waiting on it avoids reading before the
        // request arrives.
        waitFor(() -> !CertificateManagementRoutes.outbox().isEmpty());
        CertificateManagementRoutes.Mail mail = CertificateManagementRoutes.outbox().get(0);
        assertEquals("fulano@exemplo.gov.br", mail.to);
        assertEquals("RECUPERACAO_PIN", mail.kind);
        waitFor(() -> activity.getString(R.string.email_sent).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theRecoveryEmailGoesOnceAfterThePhoneTurnsOverTheConfirmation() {
        first.emailRecuperacao = "fulano@exemplo.gov.br";
        activity = openCertificates();
        longPress(list(), 0);
        pickAction(activity, R.id.action_recovery_pin);
        // The recovery confirmation opened before rotate belongs to the old screen; the recreated
        // activity is used from here on.
        activity = rotate(activity);

        // the turned screen opens on the menu
        activity.findViewById(R.id.bt_certificados).performClick();
        waitFor(() -> list() != null && list().getAdapter() != null && list().getAdapter().getItemCount() > 0);
        longPress(list(), 0);
        pickAction(activity, R.id.action_recovery_pin);
        // the turned screen's confirmation is gone: "Enviar" is pressed on the new one
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // After the press the latest dialog is taken to be the progress dialog; once it closes the
        // count is final.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
        // Exactly one e-mail, even though the action was picked once before and once after the
        // turn.
        assertEquals(1, CertificateManagementRoutes.outbox().size());
    }

    /**
     * Can be null before the certificates fragment has a view, which is why the waits check it for
     * null first.
     */
    private RecyclerView list() {
        return activity.findViewById(R.id.listCertificates);
    }
}
