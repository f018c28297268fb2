/*
 * Robolectric tests of the PIN check screen. setUp starts the host and seeds one device with one
 * certificate. It gives the server record a known PIN and marks both that record and the saved
 * local Certificate as needing a PIN check. Each test opens CheckPinActivity, types a PIN and
 * confirms. It then reads the check state on both sides: the server record's pinCheckRequired and
 * the local row reloaded with findById.
 */
package br.gov.tordetra.smartcert.ui.activities;

import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.host.ApiServer;
import br.gov.tordetra.smartcert.host.Host;
import br.gov.tordetra.smartcert.models.Certificate;
import br.gov.tordetra.smartcert.models.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static br.gov.tordetra.smartcert.ui.Screen.errorShown;
import static br.gov.tordetra.smartcert.ui.Screen.openCertificates;
import static br.gov.tordetra.smartcert.ui.Screen.longPress;
import static br.gov.tordetra.smartcert.ui.Screen.open;
import static br.gov.tordetra.smartcert.ui.Screen.closeAll;
import static br.gov.tordetra.smartcert.ui.Screen.pickAction;
import static br.gov.tordetra.smartcert.ui.Screen.started;
import static br.gov.tordetra.smartcert.ui.Screen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CheckPinActivityTest {

    private static final String PIN = "12345678";

    private ApiServer.CertificateRecord record;
    private Certificate certificate;

    @Before
    public void setUp() {
        ApiServer server = Host.start();
        Device device = Host.seedDevice("Meu telefone");
        certificate = Host.seedCertificate(device.getId(), "FULANO DE TAL", "12345678900", true);
        // Index 0 is the one certificate seeded for this device; its fields are changed in place,
        // so the server side sees them directly.
        record = server.certificates(device.getId()).get(0);
        record.pin = PIN;
        record.pinCheckRequired = true;
        // The local flag is set and saved too, so the app's copy and the server agree that a check
        // is pending.
        certificate.checagemPinNecessaria = true;
        certificate.save();
    }

    @After
    public void tearDown() {
        closeAll();
    }

    @Test
    public void aPendingPinCheckClearsWithTheRightPin() {
        GeralActivity geral = openCertificates();
        RecyclerView list = geral.findViewById(R.id.listCertificates);
        longPress(list, 0);
        pickAction(geral, R.id.action_check_pin);

        // started(geral, ...) yields the intent the list action launched, so the screen opens with
        // the certificate id the list put there.
        CheckPinActivity check = open(CheckPinActivity.class, started(geral, CheckPinActivity.class));
        ((EditText) check.findViewById(R.id.etPIN)).setText(PIN);
        check.findViewById(R.id.btnConfirm).performClick();

        // Confirming completes in the background, and the screen finishing marks the end, so both
        // flags are read only after it.
        waitFor(check::isFinishing);
        assertFalse(record.pinCheckRequired);
        assertFalse(Certificate.findById(Certificate.class, certificate.getId()).isPinCheckRequired());
    }

    @Test
    public void aWrongPinIsRefusedAndShown() {
        // Opens the screen directly with the certificate id under the extra certificadoId, without
        // going through the list.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CheckPinActivity.class).putExtra("certificadoId", certificate.getId());
        CheckPinActivity check = open(CheckPinActivity.class, intent);
        ((EditText) check.findViewById(R.id.etPIN)).setText("87654321");
        check.findViewById(R.id.btnConfirm).performClick();

        assertEquals(check.getString(R.string.INVALID_PIN), errorShown());
        // A refused PIN keeps the screen open and leaves both flags set.
        assertFalse(check.isFinishing());
        assertTrue(record.pinCheckRequired);
        assertTrue(Certificate.findById(Certificate.class, certificate.getId()).isPinCheckRequired());
    }

    @Test
    public void withNoPendingCertificateConfirmingChecksNothing() {
        // With the local flag cleared and a null intent, the screen has no pending certificate,
        // though the server record still requires a check.
        certificate.checagemPinNecessaria = false;
        certificate.save();
        CheckPinActivity check = open(CheckPinActivity.class, null);
        ((EditText) check.findViewById(R.id.etPIN)).setText(PIN);
        check.findViewById(R.id.btnConfirm).performClick();

        // The condition never becomes true, so this only pauses for the full limit, letting any
        // background work run before asserting nothing changed.
        Host.waitFor(() -> false, 3000);
        assertFalse(check.isFinishing());
        assertTrue(record.pinCheckRequired);
    }
}
