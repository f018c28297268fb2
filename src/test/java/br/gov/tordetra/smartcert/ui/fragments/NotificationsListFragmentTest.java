/*
 * Robolectric tests of the pending-requests list that GeralActivity opens from its notifications
 * button. Each test seeds a device and a certificate on the host, then delivers request pushes
 * through receive. Each push opens an authorization screen, and receive takes that screen's intent
 * from the queue. The test then opens the list and clicks its single row. nextStarted reads the
 * application's queue of started intents, so the intents from earlier pushes must be taken first,
 * or the row click's check would match an older one.
 */
package br.gov.tordetra.smartcert.ui.fragments;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.host.ApiServer;
import br.gov.tordetra.smartcert.host.Host;
import br.gov.tordetra.smartcert.host.NotificationRoutes;
import br.gov.tordetra.smartcert.host.NotificationRoutes.RequestRecord;
import br.gov.tordetra.smartcert.models.Device;
import br.gov.tordetra.smartcert.models.Notification;
import br.gov.tordetra.smartcert.ui.activities.AuthorizationThirdPartActivity;
import br.gov.tordetra.smartcert.ui.activities.GeralActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static br.gov.tordetra.smartcert.ui.Screen.closeAll;
import static br.gov.tordetra.smartcert.ui.Screen.idle;
import static br.gov.tordetra.smartcert.ui.Screen.open;
import static br.gov.tordetra.smartcert.ui.Screen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The pending list shows the stored requests still waiting on the server and reopens one. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsListFragmentTest {

    /**
     * The same value is passed to seedCertificate and to every request below, so each request
     * names the seeded certificate's holder.
     */
    private static final String NI = "12345678900";

    private ApiServer server;
    private Application app;
    private Device device;

    @Before
    public void setUp() {
        server = Host.start();
        app = RuntimeEnvironment.getApplication();
        device = Host.seedDevice("Meu telefone");
        Host.seedCertificate(device.getId(), "FULANO DE TAL", NI, true);
    }

    @After
    public void tearDown() {
        closeAll();
    }

    @Test
    public void showsOnlyWaitingRequestsAndReopensOne() {
        // receive stores both requests as notifications. The answered one is then marked
        // AUTORIZADO on the server's record, after the phone already stored it, so only the
        // signature request is still waiting there.
        RequestRecord answered = receive(NotificationRoutes.requestAppLogin(server, device.getId(), "Portal", NI));
        RequestRecord waiting = receive(NotificationRoutes.requestAppSignature(server, device.getId(), "Portal", NI, "Contrato", "Contrato nº 12"));
        answered.status = NotificationRoutes.Status.AUTORIZADO;

        GeralActivity geral = open(GeralActivity.class, null);
        idle();
        geral.findViewById(R.id.bt_notificacoes).performClick();
        // Two notifications were stored, so a count of 1 shows that opening the list removed the
        // one the server had already answered.
        waitFor(() -> Notification.count(Notification.class) == 1);
        RecyclerView list = geral.findViewById(R.id.listNotifications);
        // The adapter can be set after the view exists, so the test waits for both the adapter and
        // the single row.
        waitFor(() -> list.getAdapter() != null && list.getChildCount() == 1);
        assertEquals(Notification.Label.SIGN_THIRD_PART_REQUEST.getMessage(),
                ((TextView) list.getChildAt(0).findViewById(R.id.txtType)).getText().toString());

        list.getChildAt(0).performClick();
        // The row click must start the authorization screen with the waiting request's id, carried
        // as a string extra.
        Intent reopened = nextStarted(AuthorizationThirdPartActivity.class);
        assertEquals(String.valueOf(waiting.id), reopened.getStringExtra("idSolicitacao"));
    }

    /** A request stored with its date in another format, as an earlier version kept it, still reopens. */
    @Test
    public void aRequestStoredWithAnotherDateFormatReopens() throws Exception {
        RequestRecord waiting = receive(NotificationRoutes.requestAppLogin(server, device.getId(), "Portal", NI));
        Notification stored = Notification.first(Notification.class);
        // Rewrites the createdAt field inside the stored JSON message into a
        // day/month/year-with-time text and saves it, so the list must read a date it did not
        // write itself.
        stored.setMessage(stored.getJSONMessage().put("createdAt", "17/12/2026 10:00").toString());
        stored.save();

        GeralActivity geral = open(GeralActivity.class, null);
        idle();
        geral.findViewById(R.id.bt_notificacoes).performClick();
        // Only one notification is stored and nothing is removed, so an idle pass replaces the
        // count wait.
        idle();
        RecyclerView list = geral.findViewById(R.id.listNotifications);
        waitFor(() -> list.getAdapter() != null && list.getChildCount() == 1);

        list.getChildAt(0).performClick();
        Intent reopened = nextStarted(AuthorizationThirdPartActivity.class);
        assertEquals(String.valueOf(waiting.id), reopened.getStringExtra("idSolicitacao"));
    }

    /** Delivers the request's push; the phone stores it and opens its screen, which the user leaves. */
    private RequestRecord receive(RequestRecord request) {
        // Exactly one push must be pending for this request. Its authorization screen is taken
        // from the queue here so later nextStarted calls see only newer intents.
        assertEquals(1, Host.deliverPushes());
        nextStarted(AuthorizationThirdPartActivity.class);
        return request;
    }

    /** Waits for the app to start the screen, skipping any other it started before. */
    private Intent nextStarted(Class<?> screen) {
        // A one-element array lets the lambda hand the matching intent back.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            // Drains the queue in order. Intents for other screens are taken and dropped, so they
            // cannot match a later call.
            for (Intent next = shadowOf(app).getNextStartedActivity(); next != null; next = shadowOf(app).getNextStartedActivity()) {
                if (next.getComponent() != null && screen.getName().equals(next.getComponent().getClassName())) {
                    found[0] = next;
                    return true;
                }
            }
            // Returning false makes waitFor let the app run and then poll the queue again.
            return false;
        });
        return found[0];
    }
}
