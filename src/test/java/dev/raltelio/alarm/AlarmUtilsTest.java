/*
 * Tests alarm storage, scheduling, firing and daylight-saving handling under a test application
 * class, AlarmApp. Its notifier records each alert, and it builds simple UTC geozones for any id.
 * Saved alarms are read back through the AlarmUtils cursor, scheduled into the shadow AlarmManager
 * and fired through AlarmReceiver, so these tests cross the database and the system alarm service.
 * The daylight-saving test builds its alarm in memory and pins the Joda clock instead.
 */
package dev.raltelio.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import app.time.AlarmServices;
import geozone.Geozone;

@RunWith(RobolectricTestRunner.class)
@Config(application = AlarmUtilsTest.AlarmApp.class)
public class AlarmUtilsTest {

    /** An application layer whose notifier records what it is handed. */
    public static final class AlarmApp extends AlarmServices {
        /**
         * sendAlert appends here in arrival order; the firing test reads index 0.
         */
        final List<Alarm> alerts = new ArrayList<>();

        @Override
        public AlarmNotifier getAlarmNotifier(Context context) {
            return new AlarmNotifier() {
                @Override public void sendAlert(Alarm alarm, boolean setToTest) { alerts.add(alarm); }
                @Override public void scheduleSnooze(Alarm alarm, long time) { }
                @Override public void handleStaleAlarm(Alarm alarm, long time) { }
                @Override public void handleAction(int id) { }
                @Override public void scheduleAll(Collection<Alarm> alarms) { }
            };
        }

        @Override
        protected Geozone createPageAdapter(int id) {
            return new Geozone() {
                @Override public Integer getId() { return id; }
                @Override public DateTimeZone getTimeZone() { return DateTimeZone.UTC; }
                @Override public Location getLocation() { return null; }
                @Override public boolean isFixed() { return false; }
            };
        }
    }

    private AlarmApp app;

    @Before
    public void setUp() {
        app = (AlarmApp) RuntimeEnvironment.getApplication();
        // BaseApplication.from looks the application class up by the manifest's name.
        app.getApplicationInfo().className = AlarmApp.class.getName();
        // Set before each test because it is a static setting on the shadow alarm manager.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    /**
     * Ties the alarm to geozone 3 and saves it; callers compare later results against the returned
     * alarm's rowId.
     */
    private Alarm saveAt(int hour, int minute, int days) {
        Alarm alarm = new Alarm(AlarmServices.Companion.findGeozone(app, 3));
        alarm.hour = hour;
        alarm.minute = minute;
        alarm.daysOfWeek = new WeekdaySet(days);
        alarm.save(app);
        return alarm;
    }

    @Test
    public void savedAlarmIsReadBackAndScheduledAtItsNextTime() {
        // A few minutes ahead, so that it is the next alarm even beside rows that an earlier
        // test's application saved on its first run.
        DateTime now = DateTime.now(DateTimeZone.UTC);
        // Truncating to the whole minute keeps the target two to three minutes ahead, as alarms
        // hold only hour and minute: 10:58:41.250 becomes 11:01:00.000, the instant the schedule
        // should produce.
        DateTime expected = now.plusMinutes(3).withSecondOfMinute(0).withMillisOfSecond(0);
        // Mask 127 sets all seven day bits, so the alarm repeats daily and its next time falls
        // today.
        Alarm saved = saveAt(expected.getHourOfDay(), expected.getMinuteOfHour(), 127);

        Alarm read = null;
        try (Cursor cursor = AlarmUtils.queryAllAlarms(app)) {
            // Loads rows until the one just loaded has the saved rowId; if it never appears, read
            // is left at the last row or null and the rowId check fails.
            while (cursor.moveToNext() && (read == null || read.rowId != saved.rowId)) {
                read = new Alarm((Geozone) null).loadFromCursor(app, cursor);
            }
        }
        assertEquals(saved.rowId, read.rowId);
        assertEquals(expected.getHourOfDay(), (int) read.hour);
        assertEquals(expected.getMinuteOfHour(), (int) read.minute);
        assertEquals(127, read.daysOfWeek.getDaysMask());
        assertEquals(3, (int) read.geozone.getId());

        AlarmUtils.updateAlarmSchedule(app);

        ShadowAlarmManager.ScheduledAlarm next =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // The saved alarm must be the earliest stored one for the next scheduled trigger to equal
        // the expected instant.
        assertEquals(expected.getMillis(), next.getTriggerAtMs());
        Intent alert = shadowOf(next.operation).getSavedIntent();
        assertEquals(saved.rowId, alert.getIntExtra("_id", -1));
    }

    @Test
    public void firedOneTimeAlarmReachesNotifierAndIsDisabled() {
        // Days mask 0 makes a one-time alarm, which firing should disable.
        Alarm saved = saveAt(7, 30, 0);

        // Delivers the alert action straight to the receiver with the saved row's id, bypassing
        // the alarm manager.
        new AlarmReceiver().onReceive(app, new Intent("dev.raltelio.alarm.action.ALARM_ALERT")
                .putExtra("_id", saved.rowId));

        assertEquals(saved.rowId, app.alerts.get(0).rowId);
        // Reloading by rowId reads the stored row, so this checks what firing wrote to the
        // database.
        assertFalse(new Alarm(app, saved.rowId).enabled);
    }

    @Test
    public void alarmInTheSpringForwardGapRingsJustAfterIt() {
        DateTimeZone newYork = DateTimeZone.forID("America/New_York");
        Alarm alarm = new Alarm(new Geozone() {
            @Override public Integer getId() { return 4; }
            @Override public DateTimeZone getTimeZone() { return newYork; }
            @Override public Location getLocation() { return null; }
            @Override public boolean isFixed() { return false; }
        });
        // 2:30 local time does not exist on that New York day, because the clock jumps from 2:00
        // to 3:00.
        alarm.hour = 2;
        alarm.minute = 30;
        alarm.daysOfWeek = new WeekdaySet(127);
        // 1 AM on 2026-03-08, when the clocks go from 2 AM straight to 3 AM.
        DateTimeUtils.setCurrentMillisFixed(new DateTime(2026, 3, 8, 1, 0, newYork).getMillis());
        try {
            // Expects 3:30 local, the missing wall time moved forward by the one-hour gap; with
            // the pinned clock at 1:00 that day, the alarm is still due the same day.
            assertEquals(new DateTime(2026, 3, 8, 3, 30, newYork).getMillis(),
                    alarm.calculate(0).getInstant().getMillis());
        } finally {
            // Restores the system clock even when the assertion fails, since the fixed Joda time
            // is process-wide and would reach later tests.
            DateTimeUtils.setCurrentMillisSystem();
        }
    }
}
