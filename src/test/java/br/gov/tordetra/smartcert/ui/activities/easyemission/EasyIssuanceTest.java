/*
 * Runs the easy-issuance screens against the Host server with a simulated front camera. start
 * gives the new install its push token, a front camera and camera permission. Each test moves from
 * screen to screen by taking the intent an activity starts next (next and shown) and building it
 * with Robolectric. toOtp fills in personal data and picks the request until the SMS code is in
 * the host's outbox. checkFace feeds generated NV21 frames of a chosen colour into
 * FaceDetectionActivity and hands its result back to the liveness screen. The helpers poll with
 * waitFor because screens start each other after background calls.
 */
package br.gov.tordetra.smartcert.ui.activities.easyemission;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.SmartCert;
import br.gov.tordetra.smartcert.host.ApiServer;
import br.gov.tordetra.smartcert.host.EasyIssuanceRoutes;
import br.gov.tordetra.smartcert.host.Host;
import br.gov.tordetra.smartcert.host.Requests;
import br.gov.tordetra.smartcert.models.Certificate;
import br.gov.tordetra.smartcert.models.Device;
import br.gov.tordetra.smartcert.preferences.Preferences;
import br.gov.tordetra.smartcert.security.ObfuscateKeyInstallation;
import br.gov.tordetra.smartcert.ui.activities.GeralActivity;
import br.gov.tordetra.smartcert.ui.activities.TutorialActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import static br.gov.tordetra.smartcert.ui.Screen.idle;
import static br.gov.tordetra.smartcert.ui.Screen.shownDialog;
import static br.gov.tordetra.smartcert.ui.Screen.tap;
import static br.gov.tordetra.smartcert.ui.Screen.text;
import static br.gov.tordetra.smartcert.ui.Screen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EasyIssuanceTest {

    /** The seeded person's face on record (requests.json, biometriaFacial E0AC8C) and another one. */
    private static final int HER_FACE = 0xE0AC8C;
    /**
     * Used where the server must find a face that does not match the record.
     */
    private static final int ANOTHER_FACE = 0x8D5524;
    /**
     * Typed as both PIN and confirmation, and expected on the server's certificate record
     * afterwards.
     */
    private static final String PIN = "s3nh4F0rt3";

    private ApiServer server;
    private Application app;

    @Before
    public void start() {
        server = Host.start();
        app = RuntimeEnvironment.getApplication();
        // the push service gives a new install its token
        Host.newToken();
        // a front camera, which the user lets the app use
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Front-facing with orientation 270, which the frames from nv21 assume.
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        info.orientation = 270;
        ShadowCamera.addCameraInfo(0, info);
        // Granted up front, so the face screen opens the camera without asking.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    /**
     * A new user: the wizard, her personal data, the code read from the SMS, her face in front of
     * the camera, the term read and saved, a PIN and the fingerprint; the phone is registered, the
     * certificate installed on both sides, and the certificate list shows it.
     */
    @Test
    public void installsACertificateWithPersonalDataACodeAndAFaceCheck() throws Exception {
        // A secure lock screen, the biometric permission and the fingerprint feature together let
        // issuance turn on fingerprint use, checked at the end.
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        shadowOf(app).grantPermissions(Manifest.permission.USE_BIOMETRIC);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        GeralActivity empty = Robolectric.buildActivity(GeralActivity.class).setup().get();
        TutorialActivity tutorial = next(empty, TutorialActivity.class);
        tutorial.findViewById(R.id.button_first_access).performClick();
        AskInstallCertificateActivity wizard = next(tutorial, AskInstallCertificateActivity.class);
        wizard.findViewById(R.id.button_first_access).performClick();
        EnterPersonalDataActivity personalData = next(wizard, EnterPersonalDataActivity.class);

        EnterOtpActivity otp = toOtp(personalData).get();
        // The phone has no registered device yet, so the code screen is told registration is
        // needed.
        assertTrue(otp.getIntent().getBooleanExtra("needsRegistration", false));
        // The outbox records each message the host sends; the first is the SMS with the code.
        EasyIssuanceRoutes.Message sms = EasyIssuanceRoutes.outbox().get(0);
        assertEquals("SMS", sms.channel);
        assertEquals("61988887777", sms.to);
        type(otp, R.id.etOtp, sms.code);
        otp.findViewById(R.id.btContinue).performClick();

        AskLivenessDetectionActivity liveness = next(otp, AskLivenessDetectionActivity.class);
        Device device = SmartCert.device();
        // Passing the code registers the device, which now has a public key on the server.
        assertNotNull(server.device(device.getId()).publicKey);
        checkFace(liveness, HER_FACE);

        AskSignTermActivity askTerm = next(liveness, AskSignTermActivity.class);
        askTerm.findViewById(R.id.btContinue).performClick();
        SignTermActivity term = next(askTerm, SignTermActivity.class);
        // The file the picker will return for saving the term.
        File chosen = new File(app.getFilesDir(), "termo-escolhido.pdf");
        term.findViewById(R.id.btSave).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(term).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        // The suggested file name is the request number.
        assertEquals("4020001.pdf", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
        // Returning a file Uri makes the screen write the PDF there.
        shadowOf(term).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        byte[] pdf = Files.readAllBytes(chosen.toPath());
        // ISO-8859-1 maps each byte to one character, so the text in the PDF can be searched.
        assertTrue(new String(pdf, "ISO-8859-1").contains("pedido 4020001 - MARIA DA SILVA SOUZA"));
        term.findViewById(R.id.btContinue).performClick();

        IssueWithTokenActivity issue = next(term, IssueWithTokenActivity.class);
        // The name is prefilled from the first name and the request number.
        assertEquals("MARIA - 4020001", ((TextView) issue.findViewById(R.id.etName)).getText().toString());
        type(issue, R.id.etPIN, PIN);
        type(issue, R.id.etPINConfirm, PIN);
        issue.findViewById(R.id.button_emit).performClick();
        GeralActivity geral = next(issue, GeralActivity.class);

        List<ApiServer.CertificateRecord> records = server.certificates(device.getId());
        // Exactly one certificate exists on the server for the new device.
        assertEquals(1, records.size());
        ApiServer.CertificateRecord record = records.get(0);
        assertEquals(PIN, record.pin);
        assertEquals("EMITIDO", Requests.find(4020001L).status);
        Certificate certificate = Certificate.findByInstallation(record.installation);
        // The local certificate keeps its key masked; unmasking it must give the server's key.
        assertEquals(record.chave, new ObfuscateKeyInstallation(app).unmaskKeyInstallation(certificate));
        assertTrue(certificate.fingerprint);
        // The token saved in preferences is encrypted per installation and must decrypt to the
        // server's access token.
        assertEquals(record.accessToken, new ObfuscateKeyInstallation(app).decryptTokenCertificate(record.installation,
                Preferences.instance(app).getTokenCertificate(record.installation)));

        geral.findViewById(R.id.bt_certificados).performClick();
        // The list fills in the background, so the wait covers a missing view, no adapter yet and
        // zero items.
        waitFor(() -> geral.findViewById(R.id.listCertificates) != null
                && ((RecyclerView) geral.findViewById(R.id.listCertificates)).getAdapter() != null
                && ((RecyclerView) geral.findViewById(R.id.listCertificates)).getAdapter().getItemCount() == 1);
        // Lets the rows bind before their text is read.
        idle();
        assertEquals("MARIA - 4020001", text(geral.findViewById(R.id.listCertificates), 0, R.id.txtName));
    }

    /**
     * A wrong code shows the server's error; the user then picks the e-mail, a new code goes there,
     * its countdown runs at one second a second, and that code passes.
     */
    @Test
    public void aWrongCodeShowsTheErrorAndANewCodeByTheChosenChannelPasses() {
        // The controller is kept so the code screen can be paused and resumed around the channel
        // screen.
        ActivityController<EnterOtpActivity> controller = toOtp(registeredPhone());
        EnterOtpActivity otp = controller.get();
        String smsCode = EasyIssuanceRoutes.outbox().get(0).code;
        // Always a wrong code: if the SMS code is 000000, 000001 is typed instead.
        type(otp, R.id.etOtp, smsCode.equals("000000") ? "000001" : "000000");
        otp.findViewById(R.id.btContinue).performClick();
        assertEquals("Código inválido. Enviaremos um novo código.", dismissError());

        SelOtpChannelActivity channel = next(otp, SelOtpChannelActivity.class);
        // Paused while the channel screen is in front, as Android would do.
        controller.pause();
        channel.findViewById(R.id.rbEmail).performClick();
        channel.findViewById(R.id.btContinue).performClick();
        // Hands the channel screen's result back to the request the code screen started for it.
        shadowOf(otp).receiveResult(shadowOf(otp).getNextStartedActivityForResult().intent,
                shadowOf(channel).getResultCode(), shadowOf(channel).getResultIntent());
        controller.resume();
        // Choosing e-mail sends a second code, appended to the outbox.
        waitFor(() -> EasyIssuanceRoutes.outbox().size() == 2);
        EasyIssuanceRoutes.Message mail = EasyIssuanceRoutes.outbox().get(1);
        assertEquals("EMAIL", mail.channel);
        assertEquals("maria.souza@example.com", mail.to);

        // A condition that is never true makes this a plain four-second wait.
        Host.waitFor(() -> false, 4000);
        String progress = ((TextView) otp.findViewById(R.id.tvProgress)).getText().toString();
        // Non-digits are stripped to get the seconds left; the check fails if the countdown ran
        // down too fast during the wait.
        int seconds = Integer.parseInt(progress.replaceAll("\\D", ""));
        assertTrue(progress, seconds >= 25);

        type(otp, R.id.etOtp, mail.code);
        otp.findViewById(R.id.btContinue).performClick();
        next(otp, AskLivenessDetectionActivity.class);
    }

    /** The server finds another person's face three times: the screen then offers issuance by credentials. */
    @Test
    public void aFaceCheckThatFailsThreeTimesOffersTheOtherWay() throws Exception {
        EnterOtpActivity otp = toOtp(registeredPhone()).get();
        type(otp, R.id.etOtp, EasyIssuanceRoutes.outbox().get(0).code);
        otp.findViewById(R.id.btContinue).performClick();
        AskLivenessDetectionActivity liveness = next(otp, AskLivenessDetectionActivity.class);

        // Each failed check shows the mismatch error, which is dismissed before the next try.
        for (int i = 0; i < 3; i++) {
            checkFace(liveness, ANOTHER_FACE);
            assertEquals("O rosto não confere com a biometria do titular.", dismissError());
        }
        TextView button = liveness.findViewById(R.id.btContinue);
        // After the third failure the same button offers the other way.
        assertEquals(app.getString(R.string.ask_liveness_detection_plan_b_button_title), button.getText().toString());
        button.performClick();
        Intent other = shadowOf(liveness).getNextStartedActivity();
        assertEquals(GeralActivity.class.getName(), other.getComponent().getClassName());
        // START_WITH tells GeralActivity to open issuance by credentials.
        assertEquals(GeralActivity.ISSUANCE_BY_CREDENTIAL, other.getIntExtra(GeralActivity.START_WITH, 0));
    }

    /** A phone registered with one certificate: the list's "add" (START_WITH issuance by bio) opens the personal data. */
    private EnterPersonalDataActivity registeredPhone() {
        Device device = Host.seedDevice("Meu telefone");
        // One certificate already on the phone, so GeralActivity starts on the list, and the extra
        // below sends it to issuance by bio.
        Host.seedCertificate(device.getId(), "Outro certificado", "11144477735", true);
        GeralActivity geral = Robolectric.buildActivity(GeralActivity.class, new Intent(app, GeralActivity.class)
                .putExtra(GeralActivity.START_WITH, GeralActivity.ISSUANCE_BY_BIO)).setup().get();
        return next(geral, EnterPersonalDataActivity.class);
    }

    /** Her personal data, her approved request, and the code sent by SMS. */
    private static ActivityController<EnterOtpActivity> toOtp(EnterPersonalDataActivity personalData) {
        // the attestation the phone asked for on opening the screen
        waitFor(() -> SmartCert.device() != null || Preferences.instance(personalData).getAttestationToken() != null);
        type(personalData, R.id.etName, "Maria da Silva Souza");
        type(personalData, R.id.etCpf, "529.982.247-25");
        type(personalData, R.id.etBirthDate, "14/03/1985");
        personalData.findViewById(R.id.btContinue).performClick();

        SelCertificateRequestActivity requests = next(personalData, SelCertificateRequestActivity.class);
        RecyclerView list = requests.findViewById(R.id.listCertificateRequests);
        // The seeded request, which must be listed first.
        assertEquals("4020001", text(list, 0, R.id.tvRequestNumber));
        tap(list, 0);
        requests.findViewById(R.id.btContinue).performClick();

        // shown keeps the controller so callers can pause and resume the screen.
        ActivityController<EnterOtpActivity> otp = shown(requests, EnterOtpActivity.class);
        // Waits for both the SMS and the ready Continue button before typing the code.
        waitFor(() -> EasyIssuanceRoutes.outbox().size() == 1 && otp.get().findViewById(R.id.btContinue).isShown());
        return otp;
    }

    /**
     * Captures a face of this skin tone: the camera shows the oval until the detector holds it,
     * and the picture goes back to the screen, which sends it to the server.
     */
    private static void checkFace(AskLivenessDetectionActivity liveness, int rgb) throws Exception {
        // Continue is enabled once the screen is ready to start the capture.
        waitFor(() -> liveness.findViewById(R.id.btContinue).isEnabled());
        liveness.findViewById(R.id.btContinue).performClick();
        ShadowActivity.IntentForResult request = shadowOf(liveness).getNextStartedActivityForResult();
        FaceDetectionActivity face = Robolectric.buildActivity(FaceDetectionActivity.class, request.intent).setup().get();
        // The activity's private camera field is read by reflection, so preview frames can be
        // pushed through its shadow.
        Field field = FaceDetectionActivity.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(face);
        // Frames are built at the preview size the activity set up.
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] frame = nv21(size.width, size.height, rgb);
        // Up to 15 frames, each followed by up to 750 ms for the detector to accept the face and
        // finish the activity.
        for (int i = 0; i < 15 && !face.isFinishing(); i++) {
            shadowOf(camera).invokePreviewCallback(frame);
            Host.waitFor(face::isFinishing, 750);
        }
        assertEquals(Activity.RESULT_OK, shadowOf(face).getResultCode());
        // The capture's result is forwarded to the liveness screen, which sends the picture to the
        // server.
        shadowOf(liveness).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(face).getResultIntent());
        // Either an error dialog or the next screen shows that the server has answered.
        waitFor(() -> shownDialog(R.id.layout_error_msg) != null || shadowOf(liveness).peekNextStartedActivity() != null);
    }

    /**
     * A landscape NV21 frame of the front camera (turned 270 degrees to stand up) showing an oval
     * face of this RGB on grey, with BT.601 YCbCr as the camera gives it.
     */
    private static byte[] nv21(int width, int height, int rgb) {
        // Splits 0xRRGGBB into its three 0-255 channels.
        int r = rgb >> 16 & 0xff;
        int g = rgb >> 8 & 0xff;
        int b = rgb & 0xff;
        // BT.601 luma and chroma with chroma offset by 128; grey 0x808080 gives y = u = v = 128.
        int y = (int) Math.round(0.299 * r + 0.587 * g + 0.114 * b);
        int u = (int) Math.round(128 - 0.168736 * r - 0.331264 * g + 0.5 * b);
        int v = (int) Math.round(128 + 0.5 * r - 0.418688 * g - 0.081312 * b);
        // NV21 is width*height luma bytes followed by width*height/2 bytes of interleaved V/U;
        // 640x480 gives 460800 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                // Normalised distance from the centre of an ellipse whose half-axes are a quarter
                // of the width and 0.22 of the height.
                double dx = (col - width / 2.0) / (width * 0.25);
                double dy = (row - height / 2.0) / (height * 0.22);
                boolean inside = dx * dx + dy * dy <= 1;
                // Outside the oval, luma 60 with neutral chroma 128 gives a plain grey.
                frame[row * width + col] = (byte) (inside ? y : 60);
                // One chroma pair per 2x2 block, taken at even rows and columns.
                if ((row & 1) == 0 && (col & 1) == 0) {
                    // Each chroma row covers two image rows and is width bytes long; at 640 wide,
                    // row 2 col 4 lands at 307200 + 640 + 4.
                    int i = width * height + (row >> 1) * width + col;
                    // NV21 stores V before U in each pair.
                    frame[i] = (byte) (inside ? v : 128);
                    frame[i + 1] = (byte) (inside ? u : 128);
                }
            }
        }
        return frame;
    }

    /** The error popup's text, once it shows; then its OK. */
    private static String dismissError() {
        waitFor(() -> shownDialog(R.id.layout_error_msg) != null);
        Dialog dialog = shownDialog(R.id.layout_error_msg);
        String message = ((TextView) dialog.findViewById(R.id.layout_error_msg)).getText().toString();
        dialog.findViewById(R.id.btn_error_action).performClick();
        // Lets the dismissal settle before the next step.
        idle();
        return message;
    }

    /** The screen of that class the activity starts next (once it does), created and shown. */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        return shown(from, type).get();
    }

    private static <T extends Activity> ActivityController<T> shown(Activity from, Class<T> type) {
        // A one-element array carries the intent out of the lambda.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            // Consumes started intents until one of the wanted class appears; the ones skipped on
            // the way are discarded.
            for (Intent intent; (intent = shadowOf(from).getNextStartedActivity()) != null; ) {
                // An implicit intent has no component, so it is skipped instead of compared.
                if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        // setup creates, starts and resumes the screen from the intent that was found.
        return Robolectric.buildActivity(type, found[0]).setup();
    }

    /**
     * setText fills the field directly, without a keyboard.
     */
    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }
}
