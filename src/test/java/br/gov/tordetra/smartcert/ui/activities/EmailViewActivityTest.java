/*
 * Robolectric tests of setting a certificate's recovery e-mail. The PIN path goes through
 * EmailViewActivity; the fingerprint path goes through DefineEmailByBioActivity, reached from
 * "forgot PIN" on CheckPinActivity. setUp seeds one device and certificate and gives the server
 * record a known PIN. Asking with e-mail and PIN, or the fingerprint, makes the server put a mail
 * with a code in CertificateManagementRoutes.outbox(). Each test reads the code from the outbox
 * and types it back. The assertions cover the dialog shown, whether the screen finishes, the
 * server record's emailRecuperacao and the reloaded local Certificate.
 */
package br.gov.tordetra.smartcert.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.host.ApiServer;
import br.gov.tordetra.smartcert.host.CertificateManagementRoutes;
import br.gov.tordetra.smartcert.host.Host;
import br.gov.tordetra.smartcert.models.Certificate;
import br.gov.tordetra.smartcert.models.Device;
import br.gov.tordetra.smartcert.preferences.Preferences;
import br.gov.tordetra.smartcert.security.ObfuscateKeyInstallation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowKeyguardManager;

import java.util.List;

import static br.gov.tordetra.smartcert.ui.Screen.confirmSuccess;
import static br.gov.tordetra.smartcert.ui.Screen.openCertificates;
import static br.gov.tordetra.smartcert.ui.Screen.errorShown;
import static br.gov.tordetra.smartcert.ui.Screen.idle;
import static br.gov.tordetra.smartcert.ui.Screen.longPress;
import static br.gov.tordetra.smartcert.ui.Screen.open;
import static br.gov.tordetra.smartcert.ui.Screen.returnResult;
import static br.gov.tordetra.smartcert.ui.Screen.closeAll;
import static br.gov.tordetra.smartcert.ui.Screen.pickAction;
import static br.gov.tordetra.smartcert.ui.Screen.pressDialogButton;
import static br.gov.tordetra.smartcert.ui.Screen.started;
import static br.gov.tordetra.smartcert.ui.Screen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EmailViewActivityTest {

    private static final String PIN = "12345678";
    private static final String EMAIL = "fulano@exemplo.gov.br";

    /**
     * Held so tests can read and set server-side fields such as the recovery and X.509 e-mails and
     * the access token.
     */
    private ApiServer.CertificateRecord record;
    private Certificate certificate;

    @Before
    public void setUp() {
        ApiServer server = Host.start();
        Device device = Host.seedDevice("Meu telefone");
        certificate = Host.seedCertificate(device.getId(), "FULANO DE TAL", "12345678900", true);
        record = server.certificates(device.getId()).get(0);
        // Only the PIN is set, so emailRecuperacao starts null on both sides; the wrong-code
        // test's assertNull checks rely on that.
        record.pin = PIN;
    }

    @After
    public void tearDown() {
        closeAll();
    }

    @Test
    public void setsAndConfirmsTheRecoveryEmailWithTheCodeFromTheOutbox() {
        GeralActivity geral = openCertificates();
        RecyclerView list = geral.findViewById(R.id.listCertificates);
        longPress(list, 0);
        pickAction(geral, R.id.action_email);

        EmailViewActivity email = open(EmailViewActivity.class, started(geral, EmailViewActivity.class));
        // requestCode leaves the screen open on its code step and hands back the code the server
        // mailed.
        String code = requestCode(email);
        type(email, R.id.etCodigoConfirmacao, code);
        email.findViewById(R.id.btnConfirmEmail).performClick();

        assertEquals(email.getString(R.string.email_verification_success), confirmSuccess());
        assertTrue(email.isFinishing());
        // The e-mail is stored on the server record and, after reloading, on the local row.
        assertEquals(EMAIL, record.emailRecuperacao);
        assertEquals(EMAIL, Certificate.findById(Certificate.class, certificate.getId()).emailRecuperacao);
    }

    @Test
    public void aWrongCodeIsRefusedAndShown() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EmailViewActivity.class).putExtra("certificateId", certificate.getId());
        EmailViewActivity email = open(EmailViewActivity.class, intent);
        String code = requestCode(email);
        // Types a code that surely differs from the real one: AAAA, or BBBB if the mailed code
        // happens to be AAAA.
        type(email, R.id.etCodigoConfirmacao, code.equals("AAAA") ? "BBBB" : "AAAA");
        email.findViewById(R.id.btnConfirmEmail).performClick();

        assertEquals(email.getString(R.string.INVALID_VERIFICATION), errorShown());
        // A refused code leaves the recovery e-mail unset on both sides.
        assertNull(record.emailRecuperacao);
        assertNull(Certificate.findById(Certificate.class, certificate.getId()).emailRecuperacao);
    }

    @Test
    public void aWrongPinGetsNoCode() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EmailViewActivity.class).putExtra("certificateId", certificate.getId());
        EmailViewActivity email = open(EmailViewActivity.class, intent);
        email.findViewById(R.id.btnDefineAnotherEmail).performClick();
        // Lets the main looper run so the e-mail and PIN fields are in place before typing.
        idle();
        type(email, R.id.etEmail, EMAIL);
        type(email, R.id.etPIN, "87654321");
        email.findViewById(R.id.btnApprove).performClick();

        assertEquals(email.getString(R.string.INVALID_PIN), errorShown());
        // An empty outbox shows the server refused before mailing any code.
        assertTrue(CertificateManagementRoutes.outbox().isEmpty());
    }

    /**
     * Forgot PIN on a certificate that uses the fingerprint and has no recovery e-mail: the
     * certificate's own e-mail is suggested, the fingerprint approves it, the code from the outbox
     * confirms it and the PIN-recovery e-mail goes to it.
     */
    @Test
    public void definesTheSuggestedEmailByFingerprintAndSendsTheRecoveryEmail() {
        Context app = RuntimeEnvironment.getApplication();
        // Fingerprint hardware is detected, one fingerprint is enrolled and the keyguard is
        // secure. The next test leaves these out and sees no fingerprint button.
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(Context.FINGERPRINT_SERVICE));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        ShadowKeyguardManager keyguard = Shadow.extract(app.getSystemService(Context.KEYGUARD_SERVICE));
        keyguard.setIsKeyguardSecure(true);
        // The X.509 e-mail, set on both sides, is the address SuggestX509EmailActivity offers.
        record.emailX509 = EMAIL;
        record.accessToken = "token-da-digital";
        certificate.emailX509 = EMAIL;
        certificate.fingerprint = true;
        certificate.save();
        Preferences.instance(app).setTokenCertificate(certificate.installation,
                new ObfuscateKeyInstallation(app).cryptTokenCertificate(certificate.installation, record.accessToken));

        Intent intent = new Intent(app, CheckPinActivity.class).putExtra("certificadoId", certificate.getId());
        CheckPinActivity check = open(CheckPinActivity.class, intent);
        check.findViewById(R.id.forgotPinTextView).performClick();
        DefineEmailByBioActivity define = open(DefineEmailByBioActivity.class, started(check, DefineEmailByBioActivity.class));

        // DefineEmailByBioActivity starts the suggestion screen itself. Confirming there and
        // handing its result back with returnResult fills both e-mail fields.
        Intent suggestion = started(define, SuggestX509EmailActivity.class);
        SuggestX509EmailActivity suggest = open(SuggestX509EmailActivity.class, suggestion);
        suggest.findViewById(R.id.btnConfirm).performClick();
        returnResult(define, suggestion, suggest);
        assertEquals(EMAIL, text(define, R.id.etEmail));
        assertEquals(EMAIL, text(define, R.id.etConfirmEmail));

        define.findViewById(R.id.btnApproveFingerprint).performClick();
        // Idling lets the fingerprint prompt start before the shadow reports success; the server
        // then mails exactly one code.
        idle();
        fingerprints.authenticationSucceeds();
        waitFor(() -> CertificateManagementRoutes.outbox().size() == 1);
        // no code holds a 0: the server refuses it (401)
        type(define, R.id.etCodigoConfirmacao, "0000");
        define.findViewById(R.id.btnApprove).performClick();
        assertEquals(define.getString(R.string.INVALID_VERIFICATION), errorShown());
        // Closes the error dialog, so the next approval shows its own result.
        pressDialogButton("Fechar");
        // The code comes from the first mail; the recovery mail checked at the end arrives later.
        type(define, R.id.etCodigoConfirmacao, CertificateManagementRoutes.outbox().get(0).code);
        define.findViewById(R.id.btnApprove).performClick();

        waitFor(define::isFinishing);
        // The result handed back to CheckPinActivity is RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(define).getResultCode());
        assertEquals(EMAIL, record.emailRecuperacao);
        List<CertificateManagementRoutes.Mail> outbox = CertificateManagementRoutes.outbox();
        // The last outbox entry, sent after the code mail, is of kind RECUPERACAO_PIN and goes to
        // the new address.
        assertEquals("RECUPERACAO_PIN", outbox.get(outbox.size() - 1).kind);
        assertEquals(EMAIL, outbox.get(outbox.size() - 1).to);
    }

    /** The same forgot PIN on a phone with no fingerprint enrolled: no fingerprint button is offered. */
    @Test
    public void withoutAnEnrolledFingerprintNoFingerprintButtonIsOffered() {
        // The certificate uses the fingerprint, but the fingerprint manager is left unconfigured,
        // so nothing is enrolled.
        certificate.fingerprint = true;
        certificate.save();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CheckPinActivity.class).putExtra("certificadoId", certificate.getId());
        CheckPinActivity check = open(CheckPinActivity.class, intent);
        check.findViewById(R.id.forgotPinTextView).performClick();
        DefineEmailByBioActivity define = open(DefineEmailByBioActivity.class, started(check, DefineEmailByBioActivity.class));

        assertEquals(View.GONE, define.findViewById(R.id.btnApproveFingerprint).getVisibility());
    }

    /** "Definir e-mail", e-mail and PIN, approve: returns the code the server sent. */
    private String requestCode(EmailViewActivity email) {
        // Switches to defining another e-mail; idle lets the fields appear before they are filled.
        email.findViewById(R.id.btnDefineAnotherEmail).performClick();
        idle();
        type(email, R.id.etEmail, EMAIL);
        type(email, R.id.etPIN, PIN);
        email.findViewById(R.id.btnApprove).performClick();
        // Waiting for exactly one mail relies on the outbox starting the test empty.
        waitFor(() -> CertificateManagementRoutes.outbox().size() == 1);
        CertificateManagementRoutes.Mail mail = CertificateManagementRoutes.outbox().get(0);
        assertEquals(EMAIL, mail.to);
        idle();
        // The screen stays open, now waiting for the code.
        assertFalse(email.isFinishing());
        return mail.code;
    }

    /**
     * The view with that id must be an EditText, or the cast throws ClassCastException.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Reads the field's current text back, for the fields filled from the suggestion.
     */
    private static String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }
}
