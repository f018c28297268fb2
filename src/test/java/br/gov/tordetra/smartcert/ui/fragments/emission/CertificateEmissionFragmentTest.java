/*
 * Robolectric tests of certificate issuance from request credentials, run through TutorialActivity
 * or GeralActivity opened with ISSUANCE_BY_CREDENTIAL. The helpers drive the ViewPager pages in
 * order. fill types the reference number, access code and password and presses next. toPinPage
 * also waits for the PIN page. emit names the certificate, types the PIN twice and asks for the
 * certificate. Each test starts the host and hands out a new push token before any screen opens.
 * Successful runs then wait for EMAIL_REVIEW and check what the server and the phone stored.
 * Refused runs check the shown error, the server's request log and the page that stays current.
 */
package br.gov.tordetra.smartcert.ui.fragments.emission;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.SmartCert;
import br.gov.tordetra.smartcert.host.ApiServer;
import br.gov.tordetra.smartcert.host.ComputerRoutes;
import br.gov.tordetra.smartcert.host.Host;
import br.gov.tordetra.smartcert.models.Certificate;
import br.gov.tordetra.smartcert.models.Device;
import br.gov.tordetra.smartcert.preferences.Preferences;
import br.gov.tordetra.smartcert.security.ObfuscateKeyInstallation;
import br.gov.tordetra.smartcert.ui.Screen;
import br.gov.tordetra.smartcert.ui.activities.GeralActivity;
import br.gov.tordetra.smartcert.ui.activities.TutorialActivity;
import br.gov.tordetra.smartcert.ui.fragments.MenuPrincipalFragment;
import br.gov.tordetra.smartcert.utils.FileUtils;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static br.gov.tordetra.smartcert.ui.Screen.errorShown;
import static br.gov.tordetra.smartcert.ui.Screen.pressDialogButton;
import static br.gov.tordetra.smartcert.ui.Screen.shownDialog;
import static br.gov.tordetra.smartcert.ui.Screen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CertificateEmissionFragmentTest {

    /**
     * Kept so tests can read the server's device records, certificate records and request log.
     */
    private ApiServer server;
    private Application app;

    @Before
    public void start() {
        server = Host.start();
        app = RuntimeEnvironment.getApplication();
        // the push service gives a new install its token
        Host.newToken();
    }

    @After
    public void tearDown() {
        Screen.closeAll();
    }

    /**
     * A new user's seeded request: the phone is registered, the term opens, a name and a PIN issue
     * the certificate, the fingerprint token is kept, the e-mail kept, and the app lands on its menu.
     */
    @Test
    public void issuesACertificateWithRequestCredentials() throws Exception {
        // Hardware is reported and one finger is enrolled, and the test later asserts that
        // certificate.fingerprint is true and that an encrypted access token was kept.
        FingerprintManager fingerprints = app.getSystemService(FingerprintManager.class);
        ShadowFingerprintManager fingerprintShadow = Shadow.extract(fingerprints);
        fingerprintShadow.setIsHardwareDetected(true);
        fingerprintShadow.setDefaultFingerprints(1);
        // The term PDF is read from FileUtils.getTermoPdfPath below, so writing to external
        // storage is granted first.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, new Intent(app, TutorialActivity.class)
                .putExtra(TutorialActivity.START_WITH, TutorialActivity.ISSUANCE_BY_CREDENTIAL)).setup().get();

        // Reaching the PIN page means registration has already run: the server holds the device's
        // public key, and the preference flag is set.
        toPinPage(tutorial, "4020001", "AC7K2M9Q", "senha2024");
        Device device = SmartCert.device();
        assertNotNull(server.device(device.getId()).publicKey);
        assertTrue(Preferences.instance(app).getHasEverBeenReliable());

        tutorial.findViewById(R.id.termoTextView).performClick();
        // The term click starts a viewer intent typed application/pdf.
        Intent term = shadowOf(tutorial).getNextStartedActivity();
        assertEquals("application/pdf", term.getType());
        // The file is decoded as ISO_8859_1, which maps every byte to one char. The checks on its
        // header and on the request number therefore work on binary PDF content.
        String pdf = new String(Files.readAllBytes(new File(FileUtils.getTermoPdfPath(4020001L)).toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF-") && pdf.contains("pedido 4020001"));

        emit(tutorial, "s3nh4F0rt3");
        // Host.waitFor returns whether the condition held within 20 s, so assertTrue fails the
        // test on a timeout.
        assertTrue(Host.waitFor(() -> page(tutorial) == CertificateEmissionFragment.EMAIL_REVIEW, 20000));

        // The first certificate the server holds for this newly registered device. Its
        // installation links it to the local Certificate row.
        ApiServer.CertificateRecord record = server.certificates(device.getId()).get(0);
        Certificate certificate = Certificate.findByInstallation(record.installation);
        assertEquals("Meu certificado", certificate.name);
        assertEquals("s3nh4F0rt3", record.pin);
        // The key kept on the phone is masked. Unmasking it must give the server's chave. The
        // access token is stored encrypted per installation in Preferences, and decrypting it must
        // give the server's token.
        assertEquals(record.chave, new ObfuscateKeyInstallation(app).unmaskKeyInstallation(certificate));
        assertTrue(certificate.fingerprint);
        assertEquals(record.accessToken, new ObfuscateKeyInstallation(app).decryptTokenCertificate(record.installation,
                Preferences.instance(app).getTokenCertificate(record.installation)));
        assertEquals("maria.souza@example.com", ((TextView) tutorial.findViewById(R.id.tvEmail)).getText().toString());

        tutorial.findViewById(R.id.btnKeepEmail).performClick();
        // The wait result is not asserted. If the button never appears, the next line fails on a
        // null view.
        Host.waitFor(() -> tutorial.findViewById(R.id.button_not_now) != null, 5000);
        tutorial.findViewById(R.id.button_not_now).performClick();
        Intent next = shadowOf(tutorial).getNextStartedActivity();
        // The intent started by button_not_now is built into a GeralActivity, whose content panel
        // must hold the main menu.
        GeralActivity geral = Robolectric.buildActivity(GeralActivity.class, next).setup().get();
        assertTrue(geral.getSupportFragmentManager().findFragmentById(R.id.contentPanel) instanceof MenuPrincipalFragment);
    }

    /** After issuance a computer is paired by its QR code: a blank name is refused on the dialog, which stays open for the name. */
    @Test
    public void pairsAComputerByItsQrCodeOnceItIsNamed() {
        // Issues a certificate exactly as the first test does, but without the fingerprint and
        // storage setup, up to the button that authorizes a computer.
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, new Intent(app, TutorialActivity.class)
                .putExtra(TutorialActivity.START_WITH, TutorialActivity.ISSUANCE_BY_CREDENTIAL)).setup().get();
        toPinPage(tutorial, "4020001", "AC7K2M9Q", "senha2024");
        emit(tutorial, "s3nh4F0rt3");
        assertTrue(Host.waitFor(() -> page(tutorial) == CertificateEmissionFragment.EMAIL_REVIEW, 20000));
        tutorial.findViewById(R.id.btnKeepEmail).performClick();
        Host.waitFor(() -> tutorial.findViewById(R.id.btnAuthorizeComputer) != null, 5000);

        tutorial.findViewById(R.id.btnAuthorizeComputer).performClick();
        Intent scanner = shadowOf(tutorial).getNextStartedActivityForResult().intent;
        // Stands in for the scanner's answer with a QR_CODE format and a JSON payload, delivered
        // as the result of the intent the button started.
        shadowOf(tutorial).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT_FORMAT", "QR_CODE")
                .putExtra("SCAN_RESULT", "{\"nome\":\"est1\",\"hostname\":\"est1\",\"username\":\"maria\",\"identificador\":\"a1b2\"}"));
        waitFor(() -> shownDialog(R.id.etComputerName) != null);
        Dialog dialog = shownDialog(R.id.etComputerName);
        ((TextView) dialog.findViewById(R.id.etComputerName)).setText("  ");
        pressDialogButton("Confirmar");
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.please_inform_computer_name),
                ((TextInputLayout) dialog.findViewById(R.id.computerNameTextInputLayout)).getError().toString());

        ((TextView) dialog.findViewById(R.id.etComputerName)).setText("Estação 1");
        pressDialogButton("Confirmar");
        // One computer must be registered for the device, under the name typed in the dialog
        // rather than the name in the QR payload.
        assertTrue(Host.waitFor(() -> ComputerRoutes.computers(SmartCert.device().getId()).size() == 1, 10000));
        assertEquals("Estação 1", ComputerRoutes.computers(SmartCert.device().getId()).get(0).name);
    }

    /** The server refuses a wrong access code and the app shows its message; nothing is registered. */
    @Test
    public void aWrongAccessCodeShowsTheServersError() {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, new Intent(app, TutorialActivity.class)
                .putExtra(TutorialActivity.START_WITH, TutorialActivity.ISSUANCE_BY_CREDENTIAL)).setup().get();
        // Only fill is used, since the credential page is expected never to advance.
        fill(tutorial, "4020001", "ZZ9ZZ9ZZ", "senha2024");

        assertEquals("Código de acesso ou senha inválidos.", errorShown());
        // The request log entry carries the status the server answered. With 401 no device is
        // kept, and the pager stays on EMIT_CERTIFICATE.
        assertTrue(server.requests().contains("POST dispositivos/cadastrar 401"));
        assertNull(SmartCert.device());
        assertEquals(CertificateEmissionFragment.EMIT_CERTIFICATE, page(tutorial));
    }

    /** The phone turns while the certificate is asked for: the new screen keeps no request, so it goes back to the request's page and asks for it again. */
    @Test
    public void aPhoneTurnedWhileTheCertificateIsAskedForAsksForTheRequestAgain() {
        // The screen is opened through Screen.open rather than Robolectric.buildActivity so that
        // Screen.rotate can recreate it.
        TutorialActivity tutorial = Screen.open(TutorialActivity.class, new Intent(app, TutorialActivity.class)
                .putExtra(TutorialActivity.START_WITH, TutorialActivity.ISSUANCE_BY_CREDENTIAL));
        toPinPage(tutorial, "4020001", "AC7K2M9Q", "senha2024");
        emit(tutorial, "s3nh4F0rt3");
        // The rotation comes right after the emit click, so the recreated screen has no request
        // data.
        TutorialActivity turned = Screen.rotate(tutorial);

        assertEquals(app.getString(R.string.error_missing_certificate_field), errorShown());
        assertEquals(CertificateEmissionFragment.EMIT_CERTIFICATE, page(turned));
        // The device exists because registration finished before the rotation, but the server must
        // hold no certificate for it.
        assertTrue(server.certificates(SmartCert.device().getId()).isEmpty());
    }

    /** A PIN shorter than 8 characters is refused on the phone: no certificate is requested. */
    @Test
    public void aShortPinIsRefused() {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, new Intent(app, TutorialActivity.class)
                .putExtra(TutorialActivity.START_WITH, TutorialActivity.ISSUANCE_BY_CREDENTIAL)).setup().get();
        toPinPage(tutorial, "4020001", "AC7K2M9Q", "senha2024");
        emit(tutorial, "1234567");
        // A condition that never holds makes this a fixed 1 s pause, so any request the click
        // might send has time to reach the server before the checks.
        Host.waitFor(() -> false, 1000);

        assertEquals(app.getString(R.string.message_error_pin_length),
                ((TextInputLayout) tutorial.findViewById(R.id.pinTextInputLayout)).getError().toString());
        // The request log is searched as one string for a certificate request line.
        assertFalse(server.requests().toString().contains("/certificados "));
        assertTrue(server.certificates(SmartCert.device().getId()).isEmpty());
    }

    /**
     * A second certificate from GeralActivity on a registered phone (pre-issuance) whose request was
     * issued already: the name comes from the server and cannot be changed, only its PIN is asked.
     * Keeping the e-mail lands on the menu, where Back leaves the app.
     */
    @Test
    public void installingAnIssuedCertificateTakesItsNameFromTheServer() {
        // Registers the phone and gives it one certificate up front. The certificate issued here
        // is therefore the server's second record for the device, index 1 below.
        Device device = Host.seedDevice("Meu telefone");
        Host.seedCertificate(device.getId(), "Outro certificado", "11144477735", true);
        GeralActivity geral = Robolectric.buildActivity(GeralActivity.class, new Intent(app, GeralActivity.class)
                .putExtra(GeralActivity.START_WITH, GeralActivity.ISSUANCE_BY_CREDENTIAL)).setup().get();

        // Uses other credentials, whose request the server already issued under its own name.
        toPinPage(geral, "4020002", "BX4N8P3R", "outra2024");
        TextView name = geral.findViewById(R.id.etName);
        assertEquals("Certificado da Maria", name.getText().toString());
        // The name is fixed and the confirm field hidden, so emit is not used: only the PIN is
        // typed before button_emit.
        assertFalse(name.isEnabled());
        assertEquals(View.GONE, geral.findViewById(R.id.etPINConfirm).getVisibility());

        type(geral, R.id.etPIN, "12345678");
        geral.findViewById(R.id.button_emit).performClick();
        // Waits until exactly one local Certificate carries the server's name. Its installation
        // must match the server's second record.
        assertTrue(Host.waitFor(() -> Certificate.find(Certificate.class, "name = ?", "Certificado da Maria").size() == 1, 20000));
        assertEquals(server.certificates(device.getId()).get(1).installation,
                Certificate.find(Certificate.class, "name = ?", "Certificado da Maria").get(0).installation);

        assertTrue(Host.waitFor(() -> page(geral) == CertificateEmissionFragment.EMAIL_REVIEW, 20000));
        geral.findViewById(R.id.btnKeepEmail).performClick();
        // The wait result is not asserted here; the next line does the check.
        Host.waitFor(() -> geral.getSupportFragmentManager().findFragmentById(R.id.contentPanel) instanceof MenuPrincipalFragment, 5000);
        assertTrue(geral.getSupportFragmentManager().findFragmentById(R.id.contentPanel) instanceof MenuPrincipalFragment);
        // Back from this menu must finish GeralActivity.
        geral.onBackPressed();
        assertTrue(geral.isFinishing());
    }

    private static void toPinPage(Activity activity, String referenceNumber, String accessCode, String password) {
        fill(activity, referenceNumber, accessCode, password);
        // Fails the test if the PIN page is not current within 20 s.
        assertTrue(Host.waitFor(() -> page(activity) == CertificateEmissionFragment.EMIT_CERTIFICATE_PIN, 20000));
    }

    private static void fill(Activity activity, String referenceNumber, String accessCode, String password) {
        // the attestation the phone asked for on opening the screen
        Host.waitFor(() -> SmartCert.device() != null || !Preferences.instance(activity).getAttestationToken().isEmpty(), 5000);
        type(activity, R.id.etReferenceNumber, referenceNumber);
        type(activity, R.id.etAccessCode, accessCode);
        type(activity, R.id.etPassword, password);
        // The next button sends the three typed values to the server.
        activity.findViewById(R.id.button_next).performClick();
    }

    /** Names the certificate "Meu certificado", types the PIN twice and asks for the certificate. */
    private static void emit(Activity activity, String pin) {
        type(activity, R.id.etName, "Meu certificado");
        type(activity, R.id.etPIN, pin);
        type(activity, R.id.etPINConfirm, pin);
        activity.findViewById(R.id.button_emit).performClick();
    }

    /**
     * The current page index of the ViewPager, compared with the page constants of
     * CertificateEmissionFragment.
     */
    private static int page(Activity activity) {
        return ((ViewPager) activity.findViewById(R.id.viewPager)).getCurrentItem();
    }

    /**
     * Sets the text directly, with no key events or focus changes.
     */
    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }
}
