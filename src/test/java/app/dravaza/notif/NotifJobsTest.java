/*
 * Robolectric tests for the notification features: the event list screen and its editor dialog,
 * per-event alerts and their channels, the permission notice, the ongoing phase worker, the
 * eclipse notifier and the ongoing-phase settings dialog. setUp grants POST_NOTIFICATIONS and
 * exact-alarm scheduling, so posting and scheduling are not refused, and most tests then read
 * their results back from the shadowed NotificationManager by notification id. Events are stored
 * through savePhaseEvent and found again later by the row id it fills in.
 */
package app.dravaza.notif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.TwoStatePreference;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.alrovik.moon.android.R;

import java.util.Collections;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import app.dravaza.HandheldApp;
import app.moonphase.Eclipse;
import app.moonphase.MoonPhase;
import dev.raltelio.BaseApplication;
import dev.raltelio.alarm.Alarm;
import dev.raltelio.alarm.AlarmUtils;
import kotlinx.coroutines.Dispatchers;
import testing.PlayServices;

@RunWith(RobolectricTestRunner.class)
public class NotifJobsTest {
    private HandheldApp app;
    private NotificationManager nm;

    @Before
    public void setUp() throws Exception {
        app = (HandheldApp) RuntimeEnvironment.getApplication();
        PlayServices.readManifest(app);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Exact alarms are allowed up front, so scheduling done while events are saved or alerts
        // refreshed is not turned down by the shadow.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Saves a phase event whose params are its selected phase values joined with '|'; callers read
     * event.rowId afterwards, so they rely on save filling it in.
     */
    private EventNotification savePhaseEvent(String params) {
        EventNotification event = new EventNotification(app, -1);
        event.type = "mp";
        event.eventParams = params;
        event.save(app);
        return event;
    }

    // J1
    @Test
    public void screenListsSavedEventsAndKeepsOneListAfterRecreate() {
        savePhaseEvent("250");
        EventNotification event = savePhaseEvent("0|500");
        ActivityController<NotifMgmtActivity> controller =
                Robolectric.buildActivity(NotifMgmtActivity.class).setup();
        // Recreating the activity must reuse the restored list fragment rather than add a second
        // one, which the count of EventListFragment instances checks.
        controller.recreate();
        NotifMgmtActivity activity = controller.get();

        int lists = 0;
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof EventListFragment) lists++;
        assertEquals(1, lists);
        // The first run adds the app's own phase event on another thread, so it may be listed too.
        ListAdapter rows = ((ListView) activity.findViewById(android.R.id.list)).getAdapter();
        boolean listed = false;
        // The loop ORs over all rows, so extra rows such as the first run's event do not matter;
        // only the saved event's row id has to appear.
        for (int i = 0; i < rows.getCount(); i++) listed |= rows.getItemId(i) == event.rowId;
        assertTrue(listed);
        // Inside the screen's scroller, every row is shown.
        shadowOf(Looper.getMainLooper()).idle();
        // getChildCount counts only the rows that were laid out, so equality with the adapter
        // count means no row was left off.
        assertEquals(rows.getCount(), ((ListView) activity.findViewById(android.R.id.list)).getChildCount());
    }

    // J2
    @Test
    public void addButtonOpensEditorAndSavingStoresThePhaseEvent() {
        NotifMgmtActivity activity = Robolectric.buildActivity(NotifMgmtActivity.class).setup().get();
        activity.onClick(activity.findViewById(R.id.add_btn));
        shadowOf(Looper.getMainLooper()).idle();

        EventNotifDialog dialog = (EventNotifDialog)
                activity.getSupportFragmentManager().findFragmentByTag("EventNotifDialog");
        EventNotificationFragment editor = (EventNotificationFragment)
                dialog.getChildFragmentManager().findFragmentById(R.id.content);
        // The user picks new and full moon from the phase list and confirms.
        editor.findPreference("mp").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = picker.getListView();
        // Positions 0 and 4 of the phase list are new and full moon, which is why the stored
        // params below read 0|500.
        choices.performItemClick(choices, 0, 0);
        choices.performItemClick(choices, 4, 4);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // saveNotification must report success before the event is read back through Alarm using
        // the id the editor now holds.
        assertTrue(editor.saveNotification());

        Alarm saved = new Alarm(app, editor.getEventId());
        assertEquals("mp", saved.type);
        assertEquals("0|500", saved.eventParams);
        // Saving creates one notification channel per event, named with the event's row id.
        assertNotNull(nm.getNotificationChannel("notif_channel_recurring_" + saved.rowId));
    }

    // J3
    @Test
    public void testAlertPostsTheEventWithItsTimeForTheMainScreen() {
        EventNotification event = savePhaseEvent("0");
        app.getAlarmNotifier(app).sendAlert(event, true);

        // Alerts are posted under the event's row id plus 1006, on the event's own recurring
        // channel.
        Notification posted = shadowOf(nm).getNotification(event.rowId + 1006);
        assertEquals("notif_channel_recurring_" + event.rowId, posted.getChannelId());
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        // The expected time comes from the event's own calculate, so the extra has to match what
        // the event computes rather than a fixed instant; the 0 default makes a missing extra
        // fail.
        long newMoon = event.calculate(60_000L).getInstant().getMillis();
        assertEquals(newMoon, tap.getLongExtra("name.raltelio.common.date_time_value", 0L));
    }

    // J4
    @Test
    public void permissionNoticeNotAgainStoresTheChoiceAndClearsTheNotice() {
        // Turning the notifier silent without the permission posts a notice under id 1006 with two
        // actions, the second being the one that stops further notices.
        app.getAlarmNotifier(app).setSilent(true);
        Notification notice = shadowOf(nm).getNotification(1006);
        assertEquals(2, notice.actions.length);

        // The action's saved intent is delivered straight to PermissionReceiver, as tapping it
        // would.
        new PermissionReceiver().onReceive(app, shadowOf(notice.actions[1].actionIntent).getSavedIntent());

        assertTrue(BaseApplication.getPreferences(app).getBoolean("app.dravaza.action.SUPPRESS_PERMISSION", false));
        assertNull(shadowOf(nm).getNotification(1006));
        // The next schedule refresh that misses the permission keeps it away.
        app.getAlarmNotifier(app).setSilent(true);
        assertNull(shadowOf(nm).getNotification(1006));
    }

    // The first run's own phase event is row 1; its alert stays through the schedule refresh that
    // AlarmReceiver runs right after posting it.
    @Test
    public void firstRunEventAlertOutlastsTheScheduleRefresh() throws Exception {
        // Up to 100 polls 50 ms apart wait for the first run to insert its event on another
        // thread; each cursor is closed before the next poll.
        for (int i = 0; i < 100; i++) {
            try (Cursor rows = AlarmUtils.queryAllAlarms(app)) {
                if (rows.getCount() > 0) break;
            }
            Thread.sleep(50);
        }
        EventNotification first = new EventNotification(app, 1);
        // Row 1 holds the first run's event with all four major phases selected.
        assertEquals("0|250|500|750", first.eventParams);

        app.getAlarmNotifier(app).sendAlert(first, true);
        AlarmUtils.updateAlarmSchedule(app);
        // The alert for row 1 sits under id 1007 and must still be there after the refresh.
        assertNotNull(shadowOf(nm).getNotification(first.rowId + 1006));
    }

    // J5
    @Test
    public void ongoingWorkerPostsThePhaseOnlyWhenEnabled() {
        // The hand-built parameters run worker tasks inline through Runnable::run, so doWork
        // completes within the call.
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY,
                Collections.emptyList(), new WorkerParameters.RuntimeExtras(), 0, 0, Runnable::run,
                Dispatchers.getDefault(), null, null, null, null);
        // With the setting off the worker still reports success but posts nothing under id 1001.
        assertEquals(ListenableWorker.Result.success(), new OngoingPhaseWorker(app, params).doWork());
        assertNull(shadowOf(nm).getNotification(1001));

        // commit writes synchronously, so the next worker run already sees the setting turned on.
        BaseApplication.getPreferences(app).edit().putBoolean("notify_ongoing_phase", true).commit();
        new OngoingPhaseWorker(app, params).doWork();

        Notification ongoing = shadowOf(nm).getNotification(1001);
        assertEquals("notif_channel_ongoing_phase", ongoing.getChannelId());
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The title is compared with the same formatter applied to the phase at the current time,
        // so both sides use the same wording.
        assertEquals(MoonPhase.formatIllumination(app, new MoonPhase().phase, MoonPhase.DisplayMode.FULL_SENTENCE),
                ongoing.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    // J6: the total lunar eclipse of 2025-03-14, maximum 06:59 UTC; the receiver reads the
    // clock through System.currentTimeMillis, which Robolectric fakes in instrumented packages.
    @Test
    @Config(instrumentedPackages = "app.dravaza.notif")
    public void eclipseNotificationShowsDuringTheEclipseUntilDismissed() {
        long peak = 1741935540000L;
        // Sets the clock that Robolectric fakes, which the instrumented receiver reads, so it runs
        // at the eclipse peak.
        android.os.SystemClock.setCurrentTimeMillis(peak);
        // The eclipse is looked up only so its Julian day can be compared with the dismissal
        // stored later.
        Eclipse eclipse = Eclipse.findEclipse(new MoonPhase(peak), false);

        new EclipseNotifier().onReceive(app, new Intent("com.alrovik.moon.pro.android.REFRESH_NOTIFICATION"));
        Notification shown = shadowOf(nm).getNotification(1003);
        assertEquals("notif_channel_eclipse", shown.getChannelId());
        assertTrue(BaseApplication.getPreferences(app).getBoolean("is_eclipse_notif_showing", false));

        // Delivering the delete intent stands for the user swiping the notification away; the
        // refresh after it must not post it again.
        new EclipseNotifier.DismissReceiver().onReceive(app, shadowOf(shown.deleteIntent).getSavedIntent());
        new EclipseNotifier().onReceive(app, new Intent("com.alrovik.moon.pro.android.REFRESH_NOTIFICATION"));
        assertNull(shadowOf(nm).getNotification(1003));
        assertEquals(eclipse.getJulianDay(), BaseApplication.getPreferences(app)
                .getInt("com.alrovik.moon.pro.android.notif_eclipse_dismiss_id", 0));
    }

    // Rows keep opening the editor after a dialog closed (the dialog calls the activity's onResume).
    @Test
    public void rowOpensTheEditorAgainAfterTheDialogClosed() {
        EventNotification event = savePhaseEvent("0");
        NotifMgmtActivity activity = Robolectric.buildActivity(NotifMgmtActivity.class).setup().get();
        activity.addRecurringAlarm(event.rowId);
        ((EventNotifDialog) activity.getSupportFragmentManager().findFragmentByTag("EventNotifDialog")).dismissNow();

        activity.addRecurringAlarm(event.rowId);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("EventNotifDialog"));
    }

    // The dialog's switch is the notifier's own setting; with the channel blocked it opens the
    // channel's system settings.
    @Test
    public void phaseSwitchWithBlockedChannelOpensChannelSettings() {
        OngoingPhaseWorker.Companion.createChannel(app);
        NotificationChannel channel = nm.getNotificationChannel("notif_channel_ongoing_phase");
        // The channel is submitted again with importance none, so the settings screen finds it
        // blocked.
        channel.setImportance(NotificationManager.IMPORTANCE_NONE);
        nm.createNotificationChannel(channel);
        NotifMgmtActivity activity = Robolectric.buildActivity(NotifMgmtActivity.class).setup().get();
        OngoingPhaseNotifDialog.Companion.show(activity);
        shadowOf(Looper.getMainLooper()).idle();
        PhaseNotifSettings settings = (PhaseNotifSettings) ((OngoingPhaseNotifDialog) activity
                .getSupportFragmentManager().findFragmentByTag("OngoingNotifDialog"))
                .getChildFragmentManager().findFragmentById(R.id.content);

        TwoStatePreference enabled = settings.findPreference("notify_ongoing_phase");
        assertFalse(enabled.isChecked());
        // The click goes straight to onPreferenceTreeClick, and the test checks only which
        // activity it starts, not the switch state afterwards.
        settings.onPreferenceTreeClick(enabled);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, opened.getAction());
    }
}
