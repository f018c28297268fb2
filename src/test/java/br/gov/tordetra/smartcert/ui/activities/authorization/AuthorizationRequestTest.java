/*
 * Runs authorization requests end to end against the Host server. setUp seeds one device, one
 * certificate for the CPF with a known PIN, and the client "portal". Each test then creates or
 * sends a request, walks the started intents screen by screen with follow and toGrant, acts on the
 * grant screen, and checks both the server-side record and what the calling app receives. Every
 * helper reads the application's single queue of started activities, so intents must be consumed
 * in the order the screens start them. callerResult closes the loop by handing the grant screen's
 * answer back to GeralActivity.
 */
package br.gov.tordetra.smartcert.ui.activities.authorization;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.SmartCert;
import br.gov.tordetra.smartcert.host.ApiServer;
import br.gov.tordetra.smartcert.host.ApiServer.CertificateRecord;
import br.gov.tordetra.smartcert.host.Host;
import br.gov.tordetra.smartcert.host.OAuthRoutes;
import br.gov.tordetra.smartcert.host.OAuthRoutes.AuthorizationRecord;
import br.gov.tordetra.smartcert.host.OAuthRoutes.Status;
import br.gov.tordetra.smartcert.models.Certificate;
import br.gov.tordetra.smartcert.models.Device;
import br.gov.tordetra.smartcert.models.OAuthRequest;
import br.gov.tordetra.smartcert.ui.Screen;
import br.gov.tordetra.smartcert.ui.activities.GeralActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.google.zxing.client.android.Intents;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import static br.gov.tordetra.smartcert.ui.Screen.errorShown;
import static br.gov.tordetra.smartcert.ui.Screen.useFingerprint;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A login or app request reaches GetAuthorizationTokenActivity from the clipboard,
 * a link, another app or a QR code, and is approved or denied in GrantAuthActivity, or answered
 * with the offline code when the phone has no network.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthorizationRequestTest {

    /**
     * The certificate's NI; login hints and payloads that carry it let certificate selection find
     * the seeded certificate.
     */
    private static final String CPF = "12345678909";
    /**
     * Stored on the server record in setUp, so approveWithPin with this value is accepted; it is
     * eight characters, unlike the short PIN the refusal test types.
     */
    private static final String PIN = "12345678";
    /**
     * The client's registered redirect; an app request must get back this URI with the issued code
     * and state appended.
     */
    private static final String REDIRECT = "https://portal.example/retorno";

    /**
     * Its shadow keeps the queue of started activities that follow, openApp and callerResult drain
     * or peek.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ApiServer server;
    private Certificate certificate;
    private CertificateRecord record;

    @Before
    public void setUp() {
        server = Host.start();
        Device device = Host.seedDevice("Meu telefone");
        certificate = Host.seedCertificate(device.getId(), "FULANO DE TAL", CPF, true);
        // The device has just the one seeded certificate, so index 0 is its server record.
        record = server.certificates(device.getId()).get(0);
        // Setting the PIN on the server record is what makes the server accept PIN approval for
        // it.
        record.pin = PIN;
        // Every test's request names this client, and its display name is what the grant screen's
        // body is checked for.
        OAuthRoutes.seedClient("portal", "Portal do Cidadão", REDIRECT);
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void requestOnTheClipboardIsApprovedWithThePin() {
        AuthorizationRecord request = OAuthRoutes.createRequest(CPF, "portal", "authentication_session");
        // The payload the authorize button reads from the clipboard is this JSON,
        // base64url-encoded without padding.
        String json = "{\"tokenAuth\":\"" + request.token + "\",\"ni\":\"" + CPF + "\"}";
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("pedido",
                Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8))));
        // openApp drains the start-up intents, so the next intent in the queue comes from the
        // authorize button.
        GeralActivity geral = openApp();

        geral.findViewById(R.id.bt_authorize).performClick();
        GrantAuthActivity grant = toGrant(geral);
        // The body is loaded from the server, and toGrant has already waited for it to be
        // non-empty.
        assertTrue(((TextView) grant.findViewById(R.id.txtBody)).getText().toString().contains("Portal do Cidadão"));
        approveWithPin(grant, PIN);

        // Approval happens off the main thread, so the status is polled for up to ten seconds
        // instead of being read at once.
        assertTrue(Host.waitFor(() -> request.status == Status.APPROVED, 10000));
        // "pin" on the record shows which credential the phone sent.
        assertEquals("pin", request.credential);
        assertEquals(certificate.installation, request.installation);
        // The poll's result is ignored so that the assertion below gives the failure message.
        Host.waitFor(grant::isFinishing, 5000);
        assertTrue(grant.isFinishing());
    }

    @Test
    public void linkIsApprovedWithTheFingerprint() {
        AuthorizationRecord request = OAuthRoutes.createRequest(CPF, "portal", "single_signature");
        record.accessToken = "token-de-acesso";
        // The returned shadow lets the test decide when the sensor reports a match.
        ShadowFingerprintManager fingerprints = useFingerprint(certificate, record.accessToken);

        // A deep link from outside, with the NI as login hint; fromOutside checks that the
        // manifest routes it to GeralActivity.
        ActivityController<GeralActivity> geral = fromOutside(new Intent(Intent.ACTION_VIEW,
                Uri.parse("smartcert://authorize?token=" + request.token + "&login_hint=" + CPF)));
        GrantAuthActivity grant = toGrant(geral.get());
        // With a fingerprint set up for the certificate, the PIN field is expected to be gone.
        assertEquals(View.GONE, grant.findViewById(R.id.pinTextInputLayout).getVisibility());
        grant.findViewById(R.id.btnApproveFingerprint).performClick();
        fingerprints.authenticationSucceeds();

        assertTrue(Host.waitFor(() -> request.status == Status.APPROVED, 10000));
        // A fingerprint approval sends the access token as its credential, not the PIN.
        assertEquals("access-token", request.credential);
        Intent result = callerResult(geral);
        assertEquals(Activity.RESULT_OK, shadowOf(geral.get()).getResultCode());
        // For a link request, the caller gets the redirect the server stored on the request.
        assertEquals(request.redirect, result.getStringExtra("redirect_uri"));
    }

    @Test
    public void appRequestIsApprovedWithThePinAndTheAppGetsTheRedirect() {
        // The app request carries no tokenAuth, so the request is created on the server during the
        // flow, and the test reads it from requests() instead of making it.
        ActivityController<GeralActivity> geral = fromOutside(appIntent("single_signature"));
        GrantAuthActivity grant = toGrant(geral.get());
        AuthorizationRecord request = OAuthRoutes.requests().get(0);
        assertEquals(CPF, request.ni);
        // The PKCE challenge from the intent extras must reach the server unchanged.
        assertEquals("desafio-pkce", request.codeChallenge);
        approveWithPin(grant, PIN);

        Intent result = callerResult(geral);
        assertEquals(Status.APPROVED, request.status);
        assertEquals(Activity.RESULT_OK, shadowOf(geral.get()).getResultCode());
        // The redirect is the client URI plus the issued code and the caller's state, as REDIRECT
        // + "?code=" + code + "&state=estado-1".
        assertEquals(REDIRECT + "?code=" + request.code + "&state=estado-1", result.getStringExtra("redirect_uri"));
    }

    @Test
    public void scannedQrCodeReachesTheRequest() {
        // An empty NI, so the scanned payload below can carry ni as null.
        AuthorizationRecord request = OAuthRoutes.createRequest("", "portal", "authentication_session");
        GeralActivity geral = openApp();
        geral.findViewById(R.id.bt_authorize).performClick();
        // Built by hand so that its scanner result can be injected with receiveResult.
        Intent started = shadowOf(app).getNextStartedActivity();
        GetAuthorizationTokenActivity get = Robolectric.buildActivity(GetAuthorizationTokenActivity.class, started).setup().get();

        // With nothing on the clipboard, the token screen opens the barcode scanner.
        Intent scan = shadowOf(app).getNextStartedActivity();
        assertEquals(Intents.Scan.ACTION, scan.getAction());
        // Delivers the scanned text as if the scanner had returned it, with "ni" set to JSON null.
        shadowOf(get).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra(Intents.Scan.RESULT, "{\"tokenAuth\":\"" + request.token + "\",\"ni\":null}"));

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SelCertForAuthActivity.class.getName(), next.getComponent().getClassName());
        // The parsed request travels to certificate selection as a serializable extra, keeping the
        // scanned token.
        assertEquals(request.token, ((OAuthRequest) next.getSerializableExtra("oAuthRequest")).getTokenAuth());
    }

    @Test
    public void withoutNetworkTheOfflineCodeOfTheCertificateShows() {
        AuthorizationRecord request = OAuthRoutes.createRequest(CPF, "portal", "authentication_session");
        // No active network, so the flow must take the offline branch.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        ActivityController<GeralActivity> geral = fromOutside(new Intent(Intent.ACTION_VIEW,
                Uri.parse("smartcert://authorize?token=" + request.token)));
        // Three hops: the token screen, certificate selection, and then the offline screen instead
        // of GrantAuthActivity.
        GrantAuthOfflineActivity offline = (GrantAuthOfflineActivity) follow(follow(follow(geral.get())));

        // The host computes the expected code from the token and the certificate record, and the
        // screen must show the same one.
        assertEquals(OAuthRoutes.offlineCode(request.token, record), ((TextView) offline.findViewById(R.id.text_key)).getText().toString());
        // Offline, nothing reaches the server, so the request stays pending.
        assertEquals(Status.PENDING, request.status);
    }

    @Test
    public void aWrongPinIsRefusedAndTheRequestStaysOpen() {
        AuthorizationRecord request = OAuthRoutes.createRequest(CPF, "portal", "authentication_session");
        ActivityController<GeralActivity> geral = fromOutside(new Intent(Intent.ACTION_VIEW,
                Uri.parse("smartcert://authorize?token=" + request.token)));
        GrantAuthActivity grant = toGrant(geral.get());

        // Four characters fail the local length check, so no request is sent and the field shows
        // the length error.
        approveWithPin(grant, "1234");
        assertEquals(app.getString(R.string.message_error_pin_length), ((TextInputLayout)
                grant.findViewById(R.id.pinTextInputLayout)).getError().toString());

        // The right length with the wrong value passes the local check and reaches the server,
        // which answers 403.
        approveWithPin(grant, "87654321");
        // The server's log lines are "METHOD path status"; waiting for this one makes sure the
        // answer arrived before the error dialog is read.
        assertTrue(Host.waitFor(() -> server.requests().contains("POST authorize/dispositivo/1/login-otp-pin 403"), 10000));
        assertEquals("PIN inválido.", errorShown());
        assertEquals(Status.PENDING, request.status);
        assertFalse(grant.isFinishing());
        // A refused PIN must start no other screen.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aRequestForAnotherNiFindsNoCertificateAndGoesBackCancelled() {
        // The login hint is replaced with an NI that has no certificate on this phone.
        ActivityController<GeralActivity> geral = fromOutside(appIntent("single_signature").putExtra("login_hint", "98765432100"));
        // Two hops, the token screen and then certificate selection, which shows the no-match
        // error.
        SelCertForAuthActivity select = (SelCertForAuthActivity) follow(follow(geral.get()));

        // The message shows the NI as a formatted CPF: 98765432100 becomes 987.654.321-00.
        assertEquals(String.format(app.getString(R.string.message_auth_cert_nomatch), "cpf", "987.654.321-00"), errorShown());
        // The error's action button makes selection start GeralActivity again with the
        // cancellation.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_error_action).performClick();

        Intent back = shadowOf(select).getNextStartedActivity();
        // Delivered to the existing GeralActivity as a new intent, as single-task routing would
        // do.
        geral.pause().newIntent(back).resume();
        assertTrue(Host.waitFor(() -> geral.get().isFinishing(), 5000));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(geral.get()).getResultCode());
        assertEquals("canceled", shadowOf(geral.get()).getResultIntent().getStringExtra("code"));
        // The request is cancelled before any request record is created on the server.
        assertTrue(OAuthRoutes.requests().isEmpty());
    }

    @Test
    public void aDenialReturnsAccessDeniedToTheApp() {
        ActivityController<GeralActivity> geral = fromOutside(appIntent("single_signature"));
        GrantAuthActivity grant = toGrant(geral.get());

        grant.findViewById(R.id.btnDisapprove).performClick();

        Intent result = callerResult(geral);
        assertEquals(Status.DENIED, OAuthRoutes.requests().get(0).status);
        assertEquals(Activity.RESULT_OK, shadowOf(geral.get()).getResultCode());
        assertEquals("access_denied", result.getStringExtra("code"));
        // A denial carries only the error code, no redirect.
        assertNull(result.getStringExtra("redirect_uri"));
    }

    @Test
    public void theSessionLengthStaysWithinTheOfferedPeriods() {
        // A signature session scope makes the grant screen offer a session length.
        AuthorizationRecord request = OAuthRoutes.createRequest(CPF, "portal", "signature_session");
        ActivityController<GeralActivity> geral = fromOutside(new Intent(Intent.ACTION_VIEW,
                Uri.parse("smartcert://authorize?token=" + request.token)));
        GrantAuthActivity grant = toGrant(geral.get());
        TextView length = grant.findViewById(R.id.txtSessionLength);
        View less = grant.findViewById(R.id.btnDecSessionLength);
        View more = grant.findViewById(R.id.btnIncSessionLength);

        assertEquals("1 hora", length.getText().toString());
        // At the shortest period the decrease button is hidden, and clicking it anyway leaves the
        // value unchanged.
        assertEquals(View.INVISIBLE, less.getVisibility());
        less.performClick();
        assertEquals("1 hora", length.getText().toString());
        // Four increases go from 1 hour to 8 hours, the last offered period, where the increase
        // button hides.
        for (int i = 0; i < 4; i++) {
            more.performClick();
        }
        assertEquals("8 horas", length.getText().toString());
        assertEquals(View.INVISIBLE, more.getVisibility());
        // One step back from 8 hours, which reaches the server as "4H".
        less.performClick();
        approveWithPin(grant, PIN);

        callerResult(geral);
        assertEquals(Status.APPROVED, request.status);
        assertEquals("4H", request.period);
    }

    /** Two certificates for the CPF: the screen goes off and on while the user chooses, and one tap opens the request once. */
    @Test
    public void aTapAfterTheScreenWokeOpensTheRequestOnce() {
        // A second certificate for the same CPF, so selection lists both and waits for a choice
        // instead of going straight on.
        Host.seedCertificate(SmartCert.device().getId(), "FULANO DE TAL 2", CPF, true);
        AuthorizationRecord request = OAuthRoutes.createRequest(CPF, "portal", "authentication_session");
        ActivityController<GeralActivity> geral = fromOutside(new Intent(Intent.ACTION_VIEW,
                Uri.parse("smartcert://authorize?token=" + request.token)));
        follow(geral.get());
        assertTrue(Host.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 10000));
        // Baseline count, so the next waits can look for exactly one and then two more listings.
        long listed = listings();
        ActivityController<SelCertForAuthActivity> select = Robolectric.buildActivity(SelCertForAuthActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        // The first listing is done once its progress dialog is gone.
        assertTrue(Host.waitFor(() -> listings() == listed + 1 && !ShadowDialog.getLatestDialog().isShowing(), 10000));
        // pause and resume stand for the screen going off and on, which triggers a second listing.
        select.pause().resume();
        assertTrue(Host.waitFor(() -> listings() == listed + 2 && !ShadowDialog.getLatestDialog().isShowing(), 10000));

        // One tap on the first row after both listings.
        Screen.tap(select.get().findViewById(R.id.listCertificates), 0);

        int grants = 0;
        // Drains every started intent and counts the grant screens; a tap handled twice would give
        // 2.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            grants += GrantAuthActivity.class.getName().equals(next.getComponent().getClassName()) ? 1 : 0;
        }
        assertEquals(1, grants);
    }

    /** How many times the server has listed the phone's certificates. */
    private long listings() {
        // Each successful certificate-list call is logged ending in "/certificados 200".
        return server.requests().stream().filter(r -> r.endsWith("/certificados 200")).count();
    }

    /** The app opened from the launcher, past its start-up checks (the notification permission request). */
    private GeralActivity openApp() {
        GeralActivity geral = Robolectric.buildActivity(GeralActivity.class).setup().get();
        // getNextStartedActivity removes each intent, so the empty loop discards every start-up
        // intent.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // not the screens under test
        }
        return geral;
    }

    /** An intent from outside the app, as Android resolves it by the manifest, starting GeralActivity. */
    private ActivityController<GeralActivity> fromOutside(Intent intent) {
        // Resolved by the manifest's intent filters, as Android would for another app or a link.
        ResolveInfo resolved = app.getPackageManager().resolveActivity(intent, 0);
        assertNotNull(resolved);
        assertEquals(GeralActivity.class.getName(), resolved.activityInfo.name);
        // Made explicit only after the check, so buildActivity delivers the intent as resolved.
        intent.setClassName(app, resolved.activityInfo.name);
        return Robolectric.buildActivity(GeralActivity.class, intent).setup();
    }

    /** Another app's request: an intent with the OAuth parameters and PKCE challenge, for the certificate's NI. */
    private static Intent appIntent(String scope) {
        // tokenAuth is explicitly null: the app asks for a new request rather than naming an
        // existing one.
        return new Intent("br.gov.tordetra.smartcert.AUTHORIZE")
                .putExtra("tokenAuth", (String) null)
                .putExtra("response_type", "code")
                .putExtra("client_id", "portal")
                .putExtra("scope", scope)
                .putExtra("redirect_uri", REDIRECT)
                .putExtra("code_challenge", "desafio-pkce")
                .putExtra("code_challenge_method", "S256")
                .putExtra("state", "estado-1")
                .putExtra("login_hint", CPF);
    }

    /** Starts the screen the last one started, once it has started one. */
    private Activity follow(Activity from) {
        // peek does not consume, so the wait leaves the intent in the queue for the next line.
        assertTrue(Host.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 10000));
        Intent next = shadowOf(app).getNextStartedActivity();
        try {
            // The class is looked up by name, so one helper serves any screen; callers cast the
            // result.
            return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** From GeralActivity through GetAuthorizationTokenActivity and SelCertForAuthActivity to the request's screen, loaded. */
    private GrantAuthActivity toGrant(Activity geral) {
        // Token screen, certificate selection, then the grant screen.
        GrantAuthActivity grant = (GrantAuthActivity) follow(follow(follow(geral)));
        TextView body = grant.findViewById(R.id.txtBody);
        // The body fills after the request details load in the background; acting before that
        // would hit an empty screen.
        assertTrue(Host.waitFor(() -> body.getText().length() > 0, 10000));
        return grant;
    }

    /**
     * Only types and clicks; callers wait for the outcome themselves.
     */
    private static void approveWithPin(GrantAuthActivity grant, String pin) {
        ((EditText) grant.findViewById(R.id.etPIN)).setText(pin);
        grant.findViewById(R.id.btnApprove).performClick();
    }

    /** Hands GrantAuthActivity's answer to the GeralActivity the caller started (single task: onNewIntent), and returns what the caller gets. */
    private Intent callerResult(ActivityController<GeralActivity> geral) {
        // Waits for the grant screen to start GeralActivity with its answer.
        assertTrue(Host.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 10000));
        Intent answer = shadowOf(app).getNextStartedActivity();
        assertEquals(GeralActivity.class.getName(), answer.getComponent().getClassName());
        // pause, newIntent, resume is the order Android follows for onNewIntent on a running
        // activity.
        geral.pause().newIntent(answer).resume();
        assertTrue(Host.waitFor(() -> geral.get().isFinishing(), 5000));
        // GeralActivity passes the answer on with setResult before finishing, so its result intent
        // is what the caller gets.
        return shadowOf(geral.get()).getResultIntent();
    }
}
