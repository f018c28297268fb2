/*
 * Robolectric tests of signing documents end to end: through GeralActivity's signing fragment,
 * through a file shared with ACTION_SEND, and through the launcher's SignStep activities. setUp
 * seeds one certificate with a known PIN and a recovery e-mail, and creates the public Downloads
 * folder that holds inputs and outputs. Approving starts SignerService, which Robolectric only
 * records, so runSigner builds and runs it with the recorded intent. Step 4 then saves through
 * ACTION_CREATE_DOCUMENT. A signed PDF is checked through its signature dictionary; any other file
 * is checked through a zip holding the original and its detached .p7s.
 */
package br.gov.tordetra.smartcert.ui.activities;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.SmartCert;
import br.gov.tordetra.smartcert.host.ApiServer;
import br.gov.tordetra.smartcert.host.Host;
import br.gov.tordetra.smartcert.host.SignRoutes;
import br.gov.tordetra.smartcert.models.Certificate;
import br.gov.tordetra.smartcert.models.Device;
import br.gov.tordetra.smartcert.signer.SignerService;
import br.gov.tordetra.smartcert.ui.fragments.sign.SignMainFragment;
import br.gov.tordetra.smartcert.ui.fragments.sign.SignStep4Fragment;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static br.gov.tordetra.smartcert.ui.Screen.errorShown;
import static br.gov.tordetra.smartcert.ui.Screen.tap;
import static br.gov.tordetra.smartcert.ui.Screen.useFingerprint;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Signing a document from the menu, from a file shared to the app and from the launcher's
 * signing button, against the server's stand-in, which signs with a key of its own per certificate.
 */
@RunWith(RobolectricTestRunner.class)
public class SignDocumentTest {

    private static final String PIN = "12345678";

    /**
     * Kept so shadowOf(app) can read the services and activities started from any screen.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ApiServer.CertificateRecord record;
    private Certificate certificate;
    private File downloads;

    @Before
    public void setUp() {
        ApiServer server = Host.start();
        Device device = Host.seedDevice("Meu telefone");
        certificate = Host.seedCertificate(device.getId(), "FULANO DE TAL", "12345678900", true);
        certificate.emailRecuperacao = "fulano@exemplo.com.br";
        certificate.save();
        record = server.certificates(device.getId()).get(0);
        record.pin = PIN;
        // pdf(), text() and save() all write in this folder, so it must exist before any test
        // runs.
        downloads = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void menuSignsAPdfWithThePinAndSavesItWithASignatureOverItsByteRanges() throws Exception {
        File pdf = pdf("contrato.pdf");
        GeralActivity geral = Robolectric.buildActivity(GeralActivity.class).setup().get();
        geral.findViewById(R.id.bt_assinatura).performClick();
        // the only certificate is chosen after a short delay
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        pick(geral, Uri.fromFile(pdf));
        approveWithPin(geral, PIN);
        // The menu's step 4 names the output after the input plus -assinado.
        waitForSigned(geral, "contrato-assinado.pdf");

        byte[] saved = save(geral);
        PDDocument document = PDDocument.load(saved);
        PDSignature signature = document.getLastSignatureDictionary();
        // The byte range holds pairs of offset and length. For example, with 5000 saved bytes and
        // [0, 1200, 3200, 1800], the first part starts at 0 and 3200 + 1800 = 5000 reaches the
        // end. The signature thus covers everything but the gap holding Contents.
        int[] byteRange = signature.getByteRange();
        assertEquals(0, byteRange[0]);
        assertEquals(saved.length, byteRange[2] + byteRange[3]);
        // getContents takes the CMS out of that gap, and getSignedContent joins the two covered
        // parts it is verified over.
        verify(signature.getContents(saved), signature.getSignedContent(saved));
        document.close();
    }

    @Test
    public void fileSharedToTheAppIsSigned() throws Exception {
        File text = text("recibo.txt", "Recebi a quantia combinada.");
        Intent shared = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(text));
        GeralActivity geral = Robolectric.buildActivity(GeralActivity.class, shared).setup().get();
        // the only certificate is chosen after a short delay, and the shared file skips the file page
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        approveWithPin(geral, PIN);
        waitForSigned(geral, ".zip");

        Map<String, byte[]> zip = unzip(save(geral));
        // The zip holds the unchanged original and, under the name plus .p7s, a detached signature
        // over it.
        assertArrayEquals(Files.readAllBytes(text.toPath()), zip.get("recibo.txt"));
        verify(zip.get("recibo.txt.p7s"), zip.get("recibo.txt"));
    }

    @Test
    public void launcherSignsATextFileWithTheFingerprint() throws Exception {
        record.accessToken = "token-de-acesso";
        // useFingerprint returns the fingerprint shadow that is later told to succeed;
        // record.accessToken is the token it is set up with.
        ShadowFingerprintManager fingerprints = useFingerprint(certificate, record.accessToken);
        File text = text("nota.txt", "Nota de entrega 42.");

        SignStep3Activity step3 = launcherStep3(text);
        // Step 3 shows the chosen file's name.
        assertTrue(((TextView) step3.findViewById(R.id.txtContent)).getText().toString().contains("nota.txt"));
        step3.findViewById(R.id.btnApproveFingerprint).performClick();
        fingerprints.authenticationSucceeds();
        // Fingerprint approval also starts SignerService, which has to be run by hand.
        runSigner();

        // Step 4 is built from the intent step 3 launched, so it gets the signed result.
        SignStep4Activity step4 = Robolectric.buildActivity(SignStep4Activity.class, next(step3, SignStep4Activity.class)).setup().get();
        Map<String, byte[]> zip = unzip(save(step4));
        assertArrayEquals(Files.readAllBytes(text.toPath()), zip.get("nota.txt"));
        verify(zip.get("nota.txt.p7s"), zip.get("nota.txt"));
    }

    /** A text file signed from the launcher, then a PDF from the menu: the launcher's finished signing screen opens no step 4 again. */
    @Test
    public void aLauncherSigningDoesNotAnswerTheNextSigning() throws Exception {
        SignStep3Activity step3 = launcherStep3(text("nota.txt", "Nota de entrega 42."));
        approveWithPin(step3, PIN);
        // The launcher signing runs up to step 4 being started; the started intent is consumed and
        // not opened.
        next(step3, SignStep4Activity.class);

        GeralActivity geral = Robolectric.buildActivity(GeralActivity.class).setup().get();
        geral.findViewById(R.id.bt_assinatura).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        pick(geral, Uri.fromFile(pdf("contrato.pdf")));
        approveWithPin(geral, PIN);
        waitForSigned(geral, "contrato-assinado.pdf");

        // Drains every start recorded on the application. Intents with no component, such as
        // pickers, pass; none may target SignStep4Activity.
        for (Intent started = shadowOf(app).getNextStartedActivity(); started != null; started = shadowOf(app).getNextStartedActivity()) {
            assertTrue(started.getComponent() == null || !SignStep4Activity.class.getName().equals(started.getComponent().getClassName()));
        }
    }

    @Test
    public void aSignedFileThatCannotBeSavedSaysSo() throws Exception {
        Intent shared = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(text("recibo.txt", "Recebi.")));
        GeralActivity geral = Robolectric.buildActivity(GeralActivity.class, shared).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        approveWithPin(geral, PIN);
        waitForSigned(geral, ".zip");

        // the place the document picker handed back is gone (its folder was removed)
        geral.findViewById(R.id.btnShare).performClick();
        Intent create = shadowOf(geral).getNextStartedActivityForResult().intent;
        // The Uri points under a removida folder that is never created, so the write fails.
        shadowOf(geral).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(downloads, "removida/recibo.zip"))));
        shadowOf(Looper.getMainLooper()).idle();

        // The message is compared as a literal, not a string resource.
        assertEquals("Não foi possível salvar o arquivo assinado.", errorShown());
    }

    @Test
    public void withTwoCertificatesASwipeToTheFilePageWaitsForOneToBeChosen() {
        // A second certificate for the same device gives step 1 two choices, so it picks none by
        // itself.
        Host.seedCertificate(SmartCert.device().getId(), "FULANO DE TAL", "11144477735", true);
        GeralActivity geral = Robolectric.buildActivity(GeralActivity.class).setup().get();
        geral.findViewById(R.id.bt_assinatura).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        ViewPager pager = geral.findViewById(R.id.viewPager);

        // Even a smooth swipe to the file page is undone while no certificate is chosen.
        pager.setCurrentItem(1, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, pager.getCurrentItem());

        // Tapping the first certificate moves the pager on to the file page.
        tap(geral.findViewById(R.id.listCertificates), 0);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void wrongPinShowsTheServersRefusal() throws Exception {
        Intent shared = new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pdf("termo.pdf")));
        GeralActivity geral = Robolectric.buildActivity(GeralActivity.class, shared).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        approveWithPin(geral, "87654321");

        // The server refuses the wrong PIN, and the dialog shows INVALID_PIN.
        assertEquals(app.getString(R.string.INVALID_PIN), errorShown());
    }

    /** The launcher's signing button through step 1 (its only certificate) and step 2 (the file); returns step 3. */
    private static SignStep3Activity launcherStep3(File file) {
        MainActivityNeoId launcher = Robolectric.buildActivity(MainActivityNeoId.class).setup().get();
        launcher.findViewById(R.id.bt_assinatura).performClick();
        // Each step is built from the intent the step before it launched, so the test follows the
        // app's own navigation.
        SignStep1Activity step1 = Robolectric.buildActivity(SignStep1Activity.class, next(launcher, SignStep1Activity.class)).setup().get();
        SignStep2Activity step2 = Robolectric.buildActivity(SignStep2Activity.class, next(step1, SignStep2Activity.class)).setup().get();
        pick(step2, Uri.fromFile(file));
        return Robolectric.buildActivity(SignStep3Activity.class, next(step2, SignStep3Activity.class)).setup().get();
    }

    /** Waits for the menu's step 4 to name the signed file. */
    private static void waitForSigned(GeralActivity geral, String fileName) {
        // contentPanel must hold SignMainFragment here, or the cast throws ClassCastException.
        SignMainFragment sign = (SignMainFragment) geral.getSupportFragmentManager().findFragmentById(R.id.contentPanel);
        TextView done = step4(sign).getView().findViewById(R.id.txtContent);
        // Signing runs in the background; this polls for up to 20000 until step 4's text contains
        // the file name.
        assertTrue(Host.waitFor(() -> done.getText().toString().contains(fileName), 20000));
    }

    /** Types the PIN, taps "Assinar", and runs the SignerService the screen starts. */
    private void approveWithPin(Activity activity, String pin) {
        ((EditText) activity.findViewById(R.id.etPIN)).setText(pin);
        activity.findViewById(R.id.btnApprove).performClick();
        runSigner();
    }

    /** Robolectric only records startService: the service runs here with the intent the screen sent. */
    private void runSigner() {
        // peekNextStartedService only looks; getNextStartedService then takes the intent off the
        // queue.
        assertTrue(Host.waitFor(() -> shadowOf(app).peekNextStartedService() != null, 10000));
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(SignerService.class.getName(), intent.getComponent().getClassName());
        // Flags 0 and start id 1 make the run look like the service's first start.
        Robolectric.buildService(SignerService.class, intent).create().startCommand(0, 1);
    }

    /** Taps the file button and answers the picker with the file. */
    private static void pick(Activity activity, Uri file) {
        activity.findViewById(R.id.btnFind).performClick();
        // The picker's request is answered as if the user had chosen the file, and idle lets the
        // screen handle the result.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps "Salvar" on step 4 and answers the document picker with a new file; returns what was written. */
    private byte[] save(Activity activity) throws Exception {
        // the document picker creates the document it hands back
        File destination = File.createTempFile("salvo", null, downloads);
        activity.findViewById(R.id.btnShare).performClick();
        Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Saving must go through the create-document picker.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(destination)));
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the bytes the app wrote into the file.
        return Files.readAllBytes(destination.toPath());
    }

    /** Waits for the app to start a screen of that class; the pickers it started are passed over. */
    private static Intent next(Activity from, Class<? extends Activity> screen) {
        // One-slot array, because the lambda below cannot assign a local variable.
        Intent[] started = new Intent[1];
        assertTrue(screen.getSimpleName() + " was not started", Host.waitFor(() -> {
            // Each poll drains the queue, and intents that are not for the wanted screen, such as
            // pickers, are dropped.
            for (Intent intent = shadowOf(from).getNextStartedActivity(); intent != null; intent = shadowOf(from).getNextStartedActivity()) {
                if (intent.getComponent() != null && screen.getName().equals(intent.getComponent().getClassName())) {
                    started[0] = intent;
                    return true;
                }
            }
            return false;
        }, 20000));
        // Reached only when the wait succeeded, so the slot is filled.
        return started[0];
    }

    private static SignStep4Fragment step4(SignMainFragment sign) {
        // Step 4 is a child fragment of SignMainFragment; if it is missing the test fails with an
        // AssertionError.
        for (Fragment fragment : sign.getChildFragmentManager().getFragments()) {
            if (fragment instanceof SignStep4Fragment) {
                return (SignStep4Fragment) fragment;
            }
        }
        throw new AssertionError("no step 4");
    }

    /** The detached CMS verifies over the content with the certificate the server signs with. */
    private void verify(byte[] p7s, byte[] content) throws Exception {
        // CMSProcessableByteArray supplies the content the detached signature does not carry.
        CMSSignedData signed = new CMSSignedData(new CMSProcessableByteArray(content), p7s);
        // Only the first signer is checked.
        SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
        // SignRoutes.certificateOf(record) gives the certificate matching this record's signing
        // key.
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(SignRoutes.certificateOf(record))));
    }

    private File pdf(String name) throws Exception {
        File file = new File(downloads, name);
        PDDocument document = new PDDocument();
        // One blank page is enough for a valid PDF to sign.
        document.addPage(new PDPage());
        document.save(file);
        document.close();
        return file;
    }

    private File text(String name, String content) throws Exception {
        File file = new File(downloads, name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Entries are keyed by name, and a repeated name keeps the later bytes.
     */
    private static Map<String, byte[]> unzip(byte[] zip) throws Exception {
        Map<String, byte[]> entries = new HashMap<>();
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
        for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // transferTo reads the current entry up to its end before getNextEntry moves on.
            in.transferTo(out);
            entries.put(entry.getName(), out.toByteArray());
        }
        return entries;
    }
}
