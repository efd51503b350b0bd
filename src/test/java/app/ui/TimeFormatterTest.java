/*
 * Checks the instance method formatCalendarTime under both system clock modes. formatter writes
 * the 12/24-hour setting before it builds the TimeFormatter, so the constructor already sees the
 * mode. at builds a calendar on one fixed day at the given hour, minute and second. The flag
 * argument adds seconds (1), drops the AM/PM marker (2) or drops the leading zero of 24-hour hours
 * (4).
 */
package app.ui;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.provider.Settings;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TimeFormatterTest {
    private static Calendar at(int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance();
        // Calendar.set leaves the milliseconds from the current instant, which none of the checked
        // formats show.
        calendar.set(2024, Calendar.MARCH, 5, hour, minute, second);
        return calendar;
    }

    private static TimeFormatter formatter(String clock) {
        Context context = RuntimeEnvironment.getApplication();
        // This must happen before the constructor on the next line, because the expected strings
        // differ by clock mode.
        Settings.System.putString(context.getContentResolver(), Settings.System.TIME_12_24, clock);
        return new TimeFormatter(context);
    }

    @Test
    public void twelveHourClockAddsAmPmUnlessFlagTwo() {
        TimeFormatter formatter = formatter("12");
        assertEquals("1:05\u00a0PM", formatter.formatCalendarTime(at(13, 5, 9), 0));
        assertEquals("1:05:09\u00a0PM", formatter.formatCalendarTime(at(13, 5, 9), 1));
        assertEquals("9:05", formatter.formatCalendarTime(at(9, 5, 0), 2));
    }

    @Test
    public void twentyFourHourClockPadsHoursUnlessFlagFour() {
        TimeFormatter formatter = formatter("24");
        assertEquals("09:05", formatter.formatCalendarTime(at(9, 5, 0), 0));
        assertEquals("9:05", formatter.formatCalendarTime(at(9, 5, 0), 4));
        assertEquals("13:05:09", formatter.formatCalendarTime(at(13, 5, 9), 1));
    }
}
