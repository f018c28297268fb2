package br.gov.tordetra.smartcert.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.recyclerview.widget.RecyclerView;

import br.gov.tordetra.smartcert.R;
import br.gov.tordetra.smartcert.host.Host;
import br.gov.tordetra.smartcert.models.Certificate;
import br.gov.tordetra.smartcert.preferences.Preferences;
import br.gov.tordetra.smartcert.security.ObfuscateKeyInstallation;
import br.gov.tordetra.smartcert.ui.activities.GeralActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.time.Duration;
import java.util.function.Predicate;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests do as the user does: open screens and close them, touch rows, pick an action of the
 * action mode, press a dialog's button, read the popups.
 */
public final class Screen {

    private static final long TIMEOUT = 15000;

    private Screen() {
    }

    private static final java.util.List<org.robolectric.android.controller.ActivityController<?>> opened = new java.util.ArrayList<>();

    /** Starts the activity with the intent (null: none) through resume, as setup() does; closeAll() ends it. */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        org.robolectric.android.controller.ActivityController<T> controller = org.robolectric.Robolectric.buildActivity(type, intent);
        opened.add(controller);
        return controller.setup().get();
    }

    /** The app's menu, then its certificate list, once the list has loaded from the server. */
    public static GeralActivity openCertificates() {
        GeralActivity geral = open(GeralActivity.class, null);
        idle();
        geral.findViewById(R.id.bt_certificados).performClick();
        idle();
        RecyclerView list = geral.findViewById(R.id.listCertificates);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        idle();
        return geral;
    }

    /** The called activity's result back to its caller, which pauses meanwhile and resumes after, as Android does. */
    public static void returnResult(Activity caller, Intent request, Activity called) {
        for (org.robolectric.android.controller.ActivityController<?> controller : opened) {
            if (controller.get() == caller) {
                controller.pause();
                shadowOf(caller).receiveResult(request, shadowOf(called).getResultCode(), shadowOf(called).getResultIntent());
                controller.resume();
                idle();
                return;
            }
        }
        throw new AssertionError("not opened: " + caller);
    }

    /** Turns the phone: Android destroys the screen and makes it anew; returns the new one. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T rotate(T activity) {
        for (org.robolectric.android.controller.ActivityController<?> controller : opened) {
            if (controller.get() == activity) {
                T turned = (T) controller.recreate().get();
                idle();
                return turned;
            }
        }
        throw new AssertionError("not opened: " + activity);
    }

    /**
     * The certificate's fingerprint use is on, as turning it on leaves it: the phone keeps the access
     * token and has a finger enrolled behind a secure lock. Returns the sensor, to touch it.
     */
    public static ShadowFingerprintManager useFingerprint(Certificate certificate, String accessToken) {
        Context app = RuntimeEnvironment.getApplication();
        certificate.fingerprint = true;
        certificate.save();
        Preferences.instance(app).setTokenCertificate(certificate.installation,
                new ObfuscateKeyInstallation(app).cryptTokenCertificate(certificate.installation, accessToken));
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        return fingerprints;
    }

    /** Ends the run: its background tasks end on the screens they belong to, then every screen closes (Host.stop). */
    public static void closeAll() {
        Host.stop();
        opened.clear();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitFor(java.util.function.BooleanSupplier condition) {
        assertTrue(Host.waitFor(condition, TIMEOUT));
    }

    public static void longPress(RecyclerView list, int position) {
        touch(list, position, ViewConfiguration.getLongPressTimeout() + 100);
    }

    public static void tap(RecyclerView list, int position) {
        touch(list, position, 10);
    }

    private static void touch(RecyclerView list, int position, long millis) {
        View row = list.getLayoutManager().findViewByPosition(position);
        assertNotNull("row " + position, row);
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** The text of a row's view. */
    public static String text(RecyclerView list, int position, int viewId) {
        View row = list.getLayoutManager().findViewByPosition(position);
        return ((TextView) row.findViewById(viewId)).getText().toString();
    }

    public static boolean visible(RecyclerView list, int position, int viewId) {
        return list.getLayoutManager().findViewByPosition(position).findViewById(viewId).getVisibility() == View.VISIBLE;
    }

    /** The item of the action mode on screen, or null when no action mode shows it. */
    public static MenuItem actionItem(Activity activity, int itemId) {
        View bar = find(activity.getWindow().getDecorView(), view -> view instanceof ActionMenuView
                && view.isShown() && ((ActionMenuView) view).getMenu().findItem(itemId) != null);
        return bar == null ? null : ((ActionMenuView) bar).getMenu().findItem(itemId);
    }

    /** Picks a visible item of the action mode on screen (from its bar or its overflow). */
    public static void pickAction(Activity activity, int itemId) {
        MenuItem item = actionItem(activity, itemId);
        assertNotNull("action " + itemId, item);
        assertTrue("action " + itemId + " visible", item.isVisible());
        View bar = find(activity.getWindow().getDecorView(), view -> view instanceof ActionMenuView
                && view.isShown() && ((ActionMenuView) view).getMenu().findItem(itemId) != null);
        Menu menu = ((ActionMenuView) bar).getMenu();
        menu.performIdentifierAction(itemId, 0);
        idle();
    }

    /** Presses the button with this text in the dialog on screen, once one shows it. */
    public static void pressDialogButton(String text) {
        waitFor(() -> dialogButton(text) != null);
        dialogButton(text).performClick();
        idle();
    }

    private static View dialogButton(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                View button = find(dialog.getWindow().getDecorView(), view -> view instanceof Button
                        && view.isShown() && text.equalsIgnoreCase(((Button) view).getText().toString()));
                if (button != null) {
                    return button;
                }
            }
        }
        return null;
    }

    /** The text of the error popup, once one shows. */
    public static String errorShown() {
        waitFor(() -> shownDialog(R.id.layout_error_msg) != null);
        return ((TextView) shownDialog(R.id.layout_error_msg).findViewById(R.id.layout_error_msg)).getText().toString();
    }

    /** The text of the success popup, once one shows; then presses its OK. */
    public static String confirmSuccess() {
        waitFor(() -> shownDialog(R.id.layout_certo_action) != null);
        Dialog dialog = shownDialog(R.id.layout_certo_action);
        String text = ((TextView) dialog.findViewById(R.id.layout_certo_msg)).getText().toString();
        dialog.findViewById(R.id.layout_certo_action).performClick();
        idle();
        return text;
    }

    public static Dialog shownDialog(int viewId) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(viewId) != null) {
                return dialog;
            }
        }
        return null;
    }

    /** The next activity started by this one of that class (those of other classes are passed over). */
    public static Intent started(Activity activity, Class<?> type) {
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        throw new AssertionError("not started: " + type.getSimpleName());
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
}
