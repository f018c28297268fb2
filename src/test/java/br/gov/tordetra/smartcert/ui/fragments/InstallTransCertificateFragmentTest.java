/*
 * Robolectric tests for one certificate's detail screen, reached by tapping it in the certificates
 * list, whose tabs show the devices it is installed on, its transaction history and its signature
 * sessions. setUp seeds one device and one certificate and keeps both the server record and the
 * local Certificate, so a test can mark a pending PIN check on both. Every tab's rows are read
 * through the same listDefault RecyclerView. Removals go through a PIN screen that confirmWithPin
 * fills in and whose result it hands back to the main activity. dragToTheEnd and the request log
 * check that the history pages are loaded one request per page.
 */
package br.gov.tordetra.smartcert.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.host.ApiServer;
import br.gov.tordetra.smartcert.host.CertificateManagementRoutes;
import br.gov.tordetra.smartcert.host.Host;
import br.gov.tordetra.smartcert.host.SessionRoutes;
import br.gov.tordetra.smartcert.host.TransactionRoutes;
import br.gov.tordetra.smartcert.models.Certificate;
import br.gov.tordetra.smartcert.models.Device;
import br.gov.tordetra.smartcert.ui.activities.DeviceRemoveActivity;
import br.gov.tordetra.smartcert.ui.adapters.TransactionsAdapter;
import br.gov.tordetra.smartcert.ui.adapters.viewholders.TransactionViewHolder;
import br.gov.tordetra.smartcert.ui.activities.GeralActivity;
import br.gov.tordetra.smartcert.ui.activities.RevokeSessionActivity;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import static br.gov.tordetra.smartcert.ui.Screen.idle;
import static br.gov.tordetra.smartcert.ui.Screen.openCertificates;
import static br.gov.tordetra.smartcert.ui.Screen.longPress;
import static br.gov.tordetra.smartcert.ui.Screen.open;
import static br.gov.tordetra.smartcert.ui.Screen.closeAll;
import static br.gov.tordetra.smartcert.ui.Screen.pickAction;
import static br.gov.tordetra.smartcert.ui.Screen.started;
import static br.gov.tordetra.smartcert.ui.Screen.tap;
import static br.gov.tordetra.smartcert.ui.Screen.text;
import static br.gov.tordetra.smartcert.ui.Screen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InstallTransCertificateFragmentTest {

    /**
     * Must equal the record's pin set in setUp, or the PIN screens would refuse it.
     */
    private static final String PIN = "12345678";

    private ApiServer server;
    private Device device;
    private ApiServer.CertificateRecord record;
    /**
     * Kept so tests can change and save the phone's stored copy, such as its pending PIN check
     * flag.
     */
    private Certificate certificate;
    private GeralActivity activity;

    @Before
    public void setUp() {
        server = Host.start();
        device = Host.seedDevice("Meu telefone");
        certificate = Host.seedCertificate(device.getId(), "FULANO DE TAL", "12345678900", true);
        record = server.certificates(device.getId()).get(0);
        record.pin = PIN;
    }

    @After
    public void tearDown() {
        closeAll();
    }

    @Test
    public void showsWhereTheCertificateIsInstalledAndUnlinksAnotherDevice() {
        // A second device gets an installation of the same certificate ending 60000 ms after the
        // server clock, so the list has two devices.
        ApiServer.DeviceRecord tablet = server.seedLegacyDevice("Tablet", "push-tablet");
        CertificateManagementRoutes.seedInstallation(server, record, tablet, new Date(server.now() + 60000));
        openCertificate();

        waitFor(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 2);
        idle();
        // The other device is listed first and this phone last.
        assertEquals("Tablet", text(list(), 0, R.id.txtName));
        assertEquals("Meu telefone", text(list(), 1, R.id.txtName));
        longPress(list(), 0);
        pickAction(activity, R.id.action_delete);
        confirmWithPin(DeviceRemoveActivity.class);

        waitFor(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 1);
        idle();
        assertEquals("Meu telefone", text(list(), 0, R.id.txtName));
        // Only the tablet loses the certificate; this phone keeps its one.
        assertTrue(server.certificates(tablet.id).isEmpty());
        assertEquals(1, server.certificates(device.getId()).size());
    }

    @Test
    public void unlinkingThisPhoneAlsoRemovesItsCertificate() {
        // only a certificate whose PIN check is pending lets this phone's row be picked
        record.pinCheckRequired = true;
        // The stored copy is given the same flag as the server record before the screen opens.
        certificate.checagemPinNecessaria = true;
        certificate.save();
        openCertificate();

        waitFor(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 1);
        idle();
        longPress(list(), 0);
        pickAction(activity, R.id.action_delete);
        confirmWithPin(DeviceRemoveActivity.class);

        // Unlinking this phone removes the phone's stored certificate as well as the server's.
        waitFor(() -> Certificate.count(Certificate.class) == 0);
        assertTrue(server.certificates(device.getId()).isEmpty());
    }

    @Test
    public void unlinksAnotherDeviceWhileThePinCheckIsPending() {
        record.pinCheckRequired = true;
        certificate.checagemPinNecessaria = true;
        certificate.save();
        ApiServer.DeviceRecord tablet = server.seedLegacyDevice("Tablet", "push-tablet");
        CertificateManagementRoutes.seedInstallation(server, record, tablet, new Date(server.now() + 60000));
        openCertificate();

        waitFor(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 2);
        idle();
        assertEquals("Tablet", text(list(), 0, R.id.txtName));
        longPress(list(), 0);
        pickAction(activity, R.id.action_delete);
        confirmWithPin(DeviceRemoveActivity.class);

        waitFor(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 1);
        assertTrue(server.certificates(tablet.id).isEmpty());
        assertEquals(1, server.certificates(device.getId()).size());
    }

    @Test
    public void readsTheHistoryPageByPageUpToTheLast() {
        // Two full pages of PAGE_SIZE entries plus a third page holding 3.
        int total = 2 * TransactionRoutes.PAGE_SIZE + 3;
        for (int i = 0; i < total; i++) {
            // Each entry is 1000 ms later than the last, so entry i is newer than i - 1 and the
            // list, newest first, starts with App total - 1.
            server.advanceClock(1000);
            TransactionRoutes.record(server, record, "Assinatura de Documento", "Meu telefone").app = "App " + i;
        }
        openCertificate();
        selectTab(1);

        waitFor(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == TransactionRoutes.PAGE_SIZE);
        idle();
        assertEquals("Assinatura de Documento", text(list(), 0, R.id.txtType));
        assertEquals(activity.getString(R.string.text_app) + " App " + (total - 1), text(list(), 0, R.id.txtApp));

        // Each drag loads one more page: PAGE_SIZE, then 2 * PAGE_SIZE, then total.
        dragToTheEnd();
        waitFor(() -> list().getAdapter().getItemCount() == 2 * TransactionRoutes.PAGE_SIZE);
        dragToTheEnd();
        waitFor(() -> list().getAdapter().getItemCount() == total);
        // the last page (200, not 206) asks for no more
        dragToTheEnd();
        // The oldest entry, App 0, ends the list.
        assertEquals(activity.getString(R.string.text_app) + " App 0", text(list(), total - 1, R.id.txtApp));
        String requests = server.requests().toString();
        // Counting "transacoes/" in the log gives exactly three page requests: repeated scroll
        // events and the third drag asked for nothing extra.
        assertEquals(3, requests.split("transacoes/").length - 1);
        // At least one page reply had status 206.
        assertTrue(requests.contains("transacoes/" + record.id + " 206"));
    }

    @Test
    public void aHistoryRowBoundAgainShowsTheLinesOfItsNewEntry() {
        // The older entry has an app and a device; the newer e-mail link entry has no device and a
        // contact, so it is row 0.
        TransactionRoutes.record(server, record, "Assinatura de Documento", "Meu telefone").app = "Portal";
        server.advanceClock(1000);
        TransactionRoutes.record(server, record, "Vinculação de E-mail", null).contact = "fulano@exemplo.gov.br";
        openCertificate();
        selectTab(1);
        waitFor(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 2);

        TransactionsAdapter adapter = (TransactionsAdapter) list().getAdapter();
        // One view holder is bound twice to check that binding resets the views the previous entry
        // changed.
        TransactionViewHolder row = adapter.onCreateViewHolder(list(), 0);
        adapter.onBindViewHolder(row, 0);
        // Row 0 (e-mail link) hides the app line; rebound to row 1 (signature) it must show app
        // and device and hide the e-mail line again.
        assertEquals(View.GONE, row.itemView.findViewById(R.id.txtApp).getVisibility());
        adapter.onBindViewHolder(row, 1);
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.txtApp).getVisibility());
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.txtDevice).getVisibility());
        assertEquals(View.GONE, row.itemView.findViewById(R.id.txtEmail).getVisibility());
    }

    @Test
    public void listsTheSignatureSessionsAndRevokesOne() {
        SessionRoutes.open(server, record, "Portal de Serviços", "Meu telefone", 3600000);
        SessionRoutes.open(server, record, "Sistema de Processos", "Meu telefone", 3600000);
        openCertificate();
        selectTab(2);

        waitFor(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 2);
        idle();
        assertEquals("Portal de Serviços", text(list(), 0, R.id.txtApplicationName));
        longPress(list(), 0);
        pickAction(activity, R.id.action_delete);
        // Session revocation uses its own PIN screen, RevokeSessionActivity.
        confirmWithPin(RevokeSessionActivity.class);

        // Both the server's session count and the list must be down to one.
        waitFor(() -> SessionRoutes.sessions().size() == 1 && list().getAdapter() != null && list().getAdapter().getItemCount() == 1);
        idle();
        assertEquals("Sistema de Processos", text(list(), 0, R.id.txtApplicationName));
    }

    /** From the menu's "certificado", a tap on the certificate. */
    private void openCertificate() {
        activity = openCertificates();
        RecyclerView certificates = activity.findViewById(R.id.listCertificates);
        tap(certificates, 0);
        waitFor(() -> list() != null);
    }

    private void selectTab(int position) {
        ((TabLayout) activity.findViewById(R.id.tablayout)).getTabAt(position).select();
        idle();
    }

    /** The PIN screen the fragment opened: the PIN, confirm, and its result back to the fragment. */
    private void confirmWithPin(Class<? extends Activity> type) {
        Intent request = started(activity, type);
        Activity pin = open(type, request);
        ((EditText) pin.findViewById(R.id.etPIN)).setText(PIN);
        pin.findViewById(R.id.btnConfirm).performClick();
        // A correct PIN makes the PIN screen finish.
        assertTrue(pin.isFinishing());
        // Its result code and Intent are handed back by hand to the activity that started it.
        shadowOf(activity).receiveResult(request, shadowOf(pin).getResultCode(), shadowOf(pin).getResultIntent());
        idle();
    }

    /** One drag to the list's end, as a user does: several scroll events before any reply. */
    private void dragToTheEnd() {
        idle();
        // Scrolls 10 pixels at a time with no idling in between, so several scroll events arrive
        // before any page reply.
        while (list().canScrollVertically(1)) {
            list().scrollBy(0, 10);
        }
        idle();
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.listDefault);
    }
}
