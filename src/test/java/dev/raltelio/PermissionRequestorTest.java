/*
 * Drives the permission request activity through its disclosure dialog and the permission answer.
 * It checks that the outcome reaches the caller twice: as a broadcast of the callback intent
 * passed at start, and as a PermissionResultEvent on the default EventBus. Each test starts a
 * fresh activity with setup(), which runs it up to resumed, then clicks a button on the most
 * recent alert dialog.
 */
package dev.raltelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import events.PermissionResultEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionRequestorTest {
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;

    /** Starts the requestor with a callback, as the widget and notification screens do. */
    private static PermissionRequestor start() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, PermissionRequestor.class)
                .putExtra("permission_name", FINE)
                .putExtra("result_callback", new Intent("test.PERMISSION_RESULT"));
        ActivityController<PermissionRequestor> controller =
                Robolectric.buildActivity(PermissionRequestor.class, intent).setup();
        return controller.get();
    }

    private static AlertDialog disclosure() {
        // Background location is declared in the manifest, so the disclosure comes first.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /**
     * Scans every broadcast the application has sent and keeps the last one with the callback
     * action, so the newest answer wins; it returns null if none was sent.
     */
    private static Intent lastResult() {
        Intent result = null;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("test.PERMISSION_RESULT".equals(intent.getAction())) result = intent;
        }
        return result;
    }

    /** Listens the way DeviceLocation does. */
    public static final class Subscriber {
        /**
         * Holds only the most recent event, and stays null until one is posted while registered.
         */
        PermissionResultEvent event;

        @Subscribe
        public void onEvent(PermissionResultEvent event) {
            this.event = event;
        }
    }

    private static void answer(int grantResult) {
        Subscriber subscriber = new Subscriber();
        EventBus.getDefault().register(subscriber);
        PermissionRequestor activity = start();
        disclosure().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs work the click posted to the main looper, so the permission request has been made
        // before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FINE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Calls the result method directly, as the system would after the user answers, with the
        // activity's own request code.
        activity.onRequestPermissionsResult(PermissionRequestor.LOCATION_REQUEST_CODE,
                new String[]{FINE}, new int[]{grantResult});

        Intent result = lastResult();
        assertEquals(FINE, result.getStringExtra("permission_name"));
        // 99 is neither 0 nor -1, so a missing grant_result extra fails this check instead of
        // matching by default.
        assertEquals(grantResult, result.getIntExtra("grant_result", 99));
        assertTrue(activity.isFinishing());
        // Unregistering before the event checks keeps this subscriber off the process-wide default
        // bus even when those checks fail.
        EventBus.getDefault().unregister(subscriber);
        assertEquals(FINE, subscriber.event.getPermission());
        assertEquals(grantResult, subscriber.event.getResult());
    }

    @Test
    public void grantedResultGoesBackToCaller() {
        // 0 is PackageManager.PERMISSION_GRANTED.
        answer(0);
    }

    @Test
    public void deniedResultGoesBackToCaller() {
        // -1 is PackageManager.PERMISSION_DENIED.
        answer(-1);
    }

    @Test
    public void decliningTheDisclosureClosesTheRequest() {
        PermissionRequestor activity = start();
        disclosure().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Lets the dialog's negative action finish the activity before the state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
