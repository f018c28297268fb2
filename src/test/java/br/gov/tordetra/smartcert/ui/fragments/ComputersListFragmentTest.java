package br.gov.tordetra.smartcert.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuView;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ComputersListFragmentTest {

    private static final long TIMEOUT = 15000;

    private ApiServer server;
    private Device device;
    private ActivityController<GeralActivity> controller;
    private GeralActivity activity;

    @Before
    public void setUp() {
        server = Host.start();
        device = Host.seedDevice("Meu telefone");
        Host.seedCertificate(device.getId(), "FULANO DE TAL", "12345678900", true);
    }

    /** Closes the screen, so its receivers leave the broadcast manager the next test shares. */
    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void pairsTwoComputersByTheirQrCodesAndRevokesOne() {
        openComputers();

        pair("{\"nome\":\"Estação 1\",\"hostname\":\"est1\",\"username\":\"fulano\",\"identificador\":\"a1b2\"}");
        pair("{\"nome\":\"Notebook\",\"hostname\":\"nb\",\"username\":\"fulano\",\"identificador\":\"c3d4\"}");
        assertEquals(Arrays.asList("Estação 1", "Notebook"), namesOnServer());
        assertEquals(Arrays.asList("Estação 1", "Notebook"), rowsShown());

        longPress(0);
        revokeSelected();

        assertTrue(Host.waitFor(() -> rowsShown().equals(Arrays.asList("Notebook")), TIMEOUT));
        assertEquals(Arrays.asList("Notebook"), namesOnServer());
    }

    @Test
    public void refusesAQrCodeThatIsNotAComputers() {
        openComputers();

        activity.findViewById(R.id.btAddComputer).performClick();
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

        longPress(0);
        tap(1);
        tap(1);
        tap(2);
        RecyclerView list = activity.findViewById(R.id.listComputers);
        assertNotNull(list.getChildAt(0).getBackground());
        assertNull(list.getChildAt(1).getBackground());
        revokeSelected();

        assertTrue(Host.waitFor(() -> namesOnServer().equals(Arrays.asList("Notebook")) && rowsShown().equals(Arrays.asList("Notebook")), TIMEOUT));
    }

    @Test
    public void showsTheServersRefusalToRevoke() {
        ComputerRoutes.ComputerRecord gone = ComputerRoutes.pair(server, device.getId(), "Estação 1", "a1b2");
        ComputerRoutes.pair(server, device.getId(), "Notebook", "c3d4");
        openComputers();
        // the computer was unpaired elsewhere while the list was on screen
        ComputerRoutes.revoke(gone.id);

        longPress(0);
        revokeSelected();

        assertEquals("Computador não encontrado.", errorShown());
    }

    /** From the main menu's "dispositivo" to the list loaded from the server. */
    private void openComputers() {
        controller = Robolectric.buildActivity(GeralActivity.class).setup();
        activity = controller.get();
        idle();
        activity.findViewById(R.id.bt_dispositivos).performClick();
        assertTrue(Host.waitFor(() -> list() != null && list().getAdapter() != null, TIMEOUT));
    }

    /** Add computer, the scanner reads the text, approve with the name it brought, OK on the success popup. */
    private void pair(String qrCode) {
        activity.findViewById(R.id.btAddComputer).performClick();
        scan(qrCode);
        activity.findViewById(R.id.btnApprove).performClick();
        assertTrue(Host.waitFor(() -> shownDialog(R.id.layout_certo_action) != null, TIMEOUT));
        shownDialog(R.id.layout_certo_action).findViewById(R.id.layout_certo_action).performClick();

        // the refresher started on OK runs as Android would run it
        Intent refresh = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ComputersRefresher.class.getName(), refresh.getComponent().getClassName());
        Robolectric.buildService(ComputersRefresher.class, refresh).create().startCommand(0, 1);
        assertTrue(Host.waitFor(() -> Computer.count(Computer.class) == namesOnServer().size()
                && list() != null && list().getAdapter() != null && rowsShown().equals(namesOnServer()), TIMEOUT));
    }

    /** The scanner the app started answers with the QR code's text. */
    private void scan(String text) {
        Intent scanner = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scanner.getComponent().getClassName());
        shadowOf(activity).receiveResult(scanner, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", text).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        idle();
    }

    private void revokeSelected() {
        View delete = find(activity.getWindow().getDecorView(), view -> view instanceof MenuView.ItemView
                && ((MenuView.ItemView) view).getItemData() != null
                && ((MenuView.ItemView) view).getItemData().getItemId() == R.id.action_delete);
        assertNotNull(delete);
        delete.performClick();
        idle();
    }

    private void longPress(int position) {
        touch(position, ViewConfiguration.getLongPressTimeout() + 100);
    }

    private void tap(int position) {
        touch(position, 10);
    }

    private void touch(int position, long millis) {
        RecyclerView list = list();
        View row = list.getChildAt(position);
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.listComputers);
    }

    private List<String> rowsShown() {
        List<String> names = new ArrayList<>();
        RecyclerView list = list();
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.txtName)).getText().toString());
        }
        return names;
    }

    private List<String> namesOnServer() {
        List<String> names = new ArrayList<>();
        for (ComputerRoutes.ComputerRecord computer : ComputerRoutes.computers(device.getId())) {
            names.add(computer.name);
        }
        return names;
    }

    /** The text of the error popup on screen, once one shows. */
    private String errorShown() {
        assertTrue(Host.waitFor(() -> shownDialog(R.id.layout_error_msg) != null, TIMEOUT));
        return ((TextView) shownDialog(R.id.layout_error_msg).findViewById(R.id.layout_error_msg)).getText().toString();
    }

    private static Dialog shownDialog(int viewId) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(viewId) != null) {
                return dialog;
            }
        }
        return null;
    }

    private static View find(View view, Predicate<View> condition) {
        if (condition.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), condition);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
