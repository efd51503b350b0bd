/*
 * Checks the two static formatters of TimeFormatter under Robolectric. formatDuration is reached
 * through the duration helper, which passes the running application's resources.
 * formatRelativeDate is called with the application context, the default Joda zone and the current
 * clock. The nested App replaces the test application, so starting it needs no alarm notifier. One
 * test pins rounding to whole minutes, how each AbbreviationLevel shortens units, and the change
 * from hours to days. The other pins what today, yesterday, tomorrow and six days ahead are
 * called.
 */
package app.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.res.Resources;

import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.dravaza.PagerBase;
import app.time.TimeFormatter.AbbreviationLevel;
import dev.raltelio.alarm.AlarmNotifier;

/**
 * The Config line makes every test here run with App as the application class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TimeFormatterTest.App.class)
public class TimeFormatterTest {
    /** The app's own geozone layer; notifications play no part here. */
    public static final class App extends PagerBase {
        @Override
        public AlarmNotifier getAlarmNotifier(Context context) {
            // No notifier is handed out; the tests below use only the application's resources and
            // context.
            return null;
        }
    }

    /**
     * Millisecond units: MINUTE is 60 000, HOUR 3 600 000, DAY 86 400 000.
     */
    private static final long MINUTE = 60_000L, HOUR = 60 * MINUTE, DAY = 24 * HOUR;

    private static String duration(long ms, AbbreviationLevel level) {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        // Every case here passes false as the fourth argument.
        return TimeFormatter.formatDuration(ms, resources, level, false);
    }

    @Test
    public void durationsRoundToMinutesAndShowDaysFrom25Hours() {
        // 90 000 ms is one and a half minutes and reads as 2, so a half minute rounds up; a
        // negative span reads as under one minute.
        assertEquals("2 minutes", duration(90_000, AbbreviationLevel.ABBREV_NONE));
        assertEquals("<1 minute", duration(-20_000, AbbreviationLevel.ABBREV_NONE));
        assertEquals("2 hours, 0 minutes", duration(2 * HOUR, AbbreviationLevel.ABBREV_NONE));
        // ABBREV_MINUTES shortens only the minute unit, and the next case shows that it drops a
        // zero minute part that ABBREV_NONE keeps.
        assertEquals("2 hours, 5\u00a0min", duration(2 * HOUR + 5 * MINUTE, AbbreviationLevel.ABBREV_MINUTES));
        assertEquals("2 hours", duration(2 * HOUR, AbbreviationLevel.ABBREV_MINUTES));
        // 24.5 hours stays in hours, while 49 h 20 min switches to days and hours and leaves the
        // minutes out.
        assertEquals("24h, 30min", duration(DAY + 30 * MINUTE, AbbreviationLevel.ABBREV_ALL));
        assertEquals("2d, 1h", duration(2 * DAY + HOUR + 20 * MINUTE, AbbreviationLevel.ABBREV_ALL));
    }

    @Test
    public void relativeDatesNameTheNearDays() {
        Context context = RuntimeEnvironment.getApplication();
        DateTimeZone zone = DateTimeZone.getDefault();
        long now = System.currentTimeMillis();
        // The current instant is today, which gets no name, so null comes back.
        assertNull(TimeFormatter.formatRelativeDate(context, now, zone, false));
        assertEquals("Yesterday", TimeFormatter.formatRelativeDate(context, now - DAY, zone, false));
        assertEquals("Tomorrow", TimeFormatter.formatRelativeDate(context, now + DAY, zone, false));
        // The expected weekday is formatted in the JVM's default locale, so the expectation
        // follows the locale the test runs in.
        String weekday = new java.text.SimpleDateFormat("EEEE", java.util.Locale.getDefault()).format(now + 6 * DAY);
        assertEquals("next " + weekday, TimeFormatter.formatRelativeDate(context, now + 6 * DAY, zone, false));
    }
}
