/*
 * Robolectric tests for the computers list, covering pairing by QR code, refusing an invalid code,
 * revoking one or several computers and showing the server's error. The tests reach the list from
 * the main menu with openComputers. pair goes through the scanner, approval and success popup,
 * then runs the ComputersRefresher service by hand and waits for the stored, shown and server
 * lists to agree. rowsShown reads the names on screen, namesOnServer reads them from
 * ComputerRoutes for the seeded device, and most assertions compare the two.
 */
package br.gov.tordetra.smartcert.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.host.ApiServer;
import br.gov.tordetra.smartcert.host.ComputerRoutes;
import br.gov.tordetra.smartcert.host.Host;
import br.gov.tordetra.smartcert.models.Computer;
import br.gov.tordetra.smartcert.models.Device;
import br.gov.tordetra.smartcert.refreshers.ComputersRefresher;
import br.gov.tordetra.smartcert.ui.activities.GeralActivity;

import com.journeyapps.barcodescanner.CaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static br.gov.tordetra.smartcert.ui.Screen.closeAll;
import static br.gov.tordetra.smartcert.ui.Screen.confirmSuccess;
import static br.gov.tordetra.smartcert.ui.Screen.errorShown;
import static br.gov.tordetra.smartcert.ui.Screen.idle;
import static br.gov.tordetra.smartcert.ui.Screen.longPress;
import static br.gov.tordetra.smartcert.ui.Screen.open;
import static br.gov.tordetra.smartcert.ui.Screen.pickAction;
import static br.gov.tordetra.smartcert.ui.Screen.tap;
import static br.gov.tordetra.smartcert.ui.Screen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ComputersListFragmentTest {

    private ApiServer server;
    private Device device;
    private GeralActivity activity;

    @Before
    public void setUp() {
        server = Host.start();
        device = Host.seedDevice("Meu telefone");
        Host.seedCertificate(device.getId(), "FULANO DE TAL", "12345678900", true);
    }

    @After
    public void tearDown() {
        closeAll();
    }

    @Test
    public void pairsTwoComputersByTheirQrCodesAndRevokesOne() {
        openComputers();

        // The QR text is JSON with nome, hostname, username and identificador; the approved
        // computer appears under its nome on the server and on screen.
        pair("{\"nome\":\"Estação 1\",\"hostname\":\"est1\",\"username\":\"fulano\",\"identificador\":\"a1b2\"}");
        pair("{\"nome\":\"Notebook\",\"hostname\":\"nb\",\"username\":\"fulano\",\"identificador\":\"c3d4\"}");
        // Both lists keep pairing order, so the second code paired is second on each.
        assertEquals(Arrays.asList("Estação 1", "Notebook"), namesOnServer());
        assertEquals(Arrays.asList("Estação 1", "Notebook"), rowsShown());

        // No confirmation is pressed here: the revoke follows the delete action directly, and the
        // wait covers the asynchronous reply.
        longPress(list(), 0);
        pickAction(activity, R.id.action_delete);

        waitFor(() -> rowsShown().equals(Arrays.asList("Notebook")));
        assertEquals(Arrays.asList("Notebook"), namesOnServer());
    }

    @Test
    public void refusesAQrCodeThatIsNotAComputers() {
        openComputers();

        activity.findViewById(R.id.btAddComputer).performClick();
        // A URL instead of pairing JSON: the app must show the invalid-code error and never reach
        // the approve screen.
        scan("https://exemplo.gov.br/autorizar?token=abc");

        assertEquals(activity.getString(R.string.qr_code_pareamento_invalido), errorShown());
        assertNull(activity.findViewById(R.id.btnApprove));
        assertTrue(namesOnServer().isEmpty());
    }

    @Test
    public void revokesTwoComputersAtOnce() {
        ComputerRoutes.pair(server, device.getId(), "Estação 1", "a1b2");
        ComputerRoutes.pair(server, device.getId(), "Notebook", "c3d4");
        ComputerRoutes.pair(server, device.getId(), "Servidor", "e5f6");
        openComputers();

        // Long-press selects row 0; tapping row 1 twice selects then deselects it; tapping row 2
        // selects it, leaving rows 0 and 2 chosen.
        longPress(list(), 0);
        tap(list(), 1);
        tap(list(), 1);
        tap(list(), 2);
        RecyclerView list = activity.findViewById(R.id.listComputers);
        // A selected row has a background and an unselected one has none, so row 1's null
        // background shows the second tap undid the first.
        assertNotNull(list.getChildAt(0).getBackground());
        assertNull(list.getChildAt(1).getBackground());
        pickAction(activity, R.id.action_delete);

        // Rows 0 and 2 are revoked, so only the middle computer remains on both sides.
        waitFor(() -> namesOnServer().equals(Arrays.asList("Notebook")) && rowsShown().equals(Arrays.asList("Notebook")));
    }

    @Test
    public void showsTheServersRefusalToRevoke() {
        ComputerRoutes.ComputerRecord gone = ComputerRoutes.pair(server, device.getId(), "Estação 1", "a1b2");
        ComputerRoutes.pair(server, device.getId(), "Notebook", "c3d4");
        openComputers();
        // the computer was unpaired elsewhere while the list was on screen
        ComputerRoutes.revoke(gone.id);

        longPress(list(), 0);
        pickAction(activity, R.id.action_delete);

        // The server's refusal text reaches the screen as the error shown.
        assertEquals("Computador não encontrado.", errorShown());
    }

    /** From the main menu's "dispositivo" to the list loaded from the server. */
    private void openComputers() {
        // No Intent is passed: the menu activity starts as a plain launch.
        activity = open(GeralActivity.class, null);
        idle();
        activity.findViewById(R.id.bt_dispositivos).performClick();
        waitFor(() -> list() != null && list().getAdapter() != null);
    }

    /** Add computer, the scanner reads the text, approve with the name it brought, OK on the success popup. */
    private void pair(String qrCode) {
        activity.findViewById(R.id.btAddComputer).performClick();
        scan(qrCode);
        activity.findViewById(R.id.btnApprove).performClick();
        confirmSuccess();

        // the refresher started on OK runs as Android would run it
        Intent refresh = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The next started service must be the refresher; Robolectric records started services
        // without running them.
        assertEquals(ComputersRefresher.class.getName(), refresh.getComponent().getClassName());
        // The service is created and given one start command (flags 0, start id 1), as the system
        // would do.
        Robolectric.buildService(ComputersRefresher.class, refresh).create().startCommand(0, 1);
        // Done only when the local Computer table has as many rows as the server and the screen
        // lists the server's names in order.
        waitFor(() -> Computer.count(Computer.class) == namesOnServer().size()
                && list() != null && list().getAdapter() != null && rowsShown().equals(namesOnServer()));
    }

    /** The scanner the app started answers with the QR code's text. */
    private void scan(String text) {
        // Takes the next activity started for result and checks it is the scanner from the barcode
        // library.
        Intent scanner = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scanner.getComponent().getClassName());
        // The result carries the extras the scanner library returns: the read text and its format.
        shadowOf(activity).receiveResult(scanner, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", text).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        idle();
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.listComputers);
    }

    private List<String> rowsShown() {
        List<String> names = new ArrayList<>();
        RecyclerView list = list();
        // Only attached child views are read, and a missing list gives an empty result instead of
        // failing.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.txtName)).getText().toString());
        }
        return names;
    }

    private List<String> namesOnServer() {
        List<String> names = new ArrayList<>();
        // Server side list for the seeded device only.
        for (ComputerRoutes.ComputerRecord computer : ComputerRoutes.computers(device.getId())) {
            names.add(computer.name);
        }
        return names;
    }
}
