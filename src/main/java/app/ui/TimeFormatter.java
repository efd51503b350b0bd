/*
 * Formats times as text, choosing a 24-hour or 12-hour pattern from the device setting, and US or
 * default-locale text from two preferences. Each constructor call reads both preferences into
 * static fields, so the newest instance's values apply to every instance. Both formatting methods
 * read the same flag bits: 1 adds seconds, 2 drops the AM/PM suffix, and 4 drops the leading zero
 * of a 24-hour hour.
 */
package app.ui;

import android.content.Context;
import android.text.format.DateFormat;

import com.alrovik.moon.android.R;

import app.bitmap.PrefsWrapper;

import java.util.Calendar;
import java.util.Locale;

import org.joda.time.base.BaseDateTime;
import org.joda.time.format.DateTimeFormat;

public class TimeFormatter {
    /**
     * Per instance, taken from the system setting at construction.
     */
    public final boolean is24Hour;

    public static boolean useLocaleTimes = false;

    /** Value of the l8n_ampm preference. */
    protected static boolean useLocaleAmPm = false;

    public TimeFormatter(final Context context) {
        final PrefsWrapper prefs = new PrefsWrapper(context);
        // Static and shared: a later TimeFormatter built with other preferences changes these for
        // existing instances too.
        useLocaleAmPm = prefs.getBooleanOrResource("l8n_ampm", R.bool.localize_ampm);
        useLocaleTimes = prefs.getBooleanOrResource("l8n_times", R.bool.localize_times);
        is24Hour = DateFormat.is24HourFormat(context);
    }

    /**
     * Builds a full instance, so it also refreshes the shared locale flags.
     */
    public static boolean is24HourFormat(final Context context) {
        return new TimeFormatter(context).is24Hour;
    }

    public String getAmPm(final Calendar calendar) {
        // %Tp gives the upper-case marker, such as AM or PM under Locale.US.
        return String.format(useLocaleAmPm ? Locale.getDefault() : Locale.US, "%Tp", calendar);
    }

    public String formatAmPm(final BaseDateTime dt) {
        if (useLocaleAmPm) {
            return DateTimeFormat.forPattern("a").print(dt);
        }
        return DateTimeFormat.forPattern("a").withLocale(Locale.US).print(dt);
    }

    public String formatCalendarTime(final Calendar calendar,
                                     final int flags) {

        String format = "";

        if (is24Hour) {
            // With flag 4, 9:05 prints as 9:05 instead of 09:05; the 12-hour %tl never pads the
            // hour.
            if ((flags&4) > 0) {
                format = "%1$tk:%2$tM";
            } else {
                format = "%1$tH:%2$tM";
            }
        } else {
            format = "%1$tl:%2$tM";
        }
        if ((flags&1) > 0) format += ":%3$tS";

        // The same calendar fills all three arguments; this String.format uses the default locale.
        String res = String.format(format, calendar, calendar, calendar);
        // A no-break space joins the AM/PM marker, so 21:05 on a 12-hour clock with flags 0 gives
        // "9:05 PM".
        return (0 < (flags&2)) || is24Hour
                ? res
                : res + "\u00a0" + getAmPm(calendar);
    }

    public String formatTime(final BaseDateTime instant) {
        return formatTimeWithFlags(instant, 0);
    }

    public String formatTimeWithFlags(final BaseDateTime instant,
                                      final int flags) {

        String pattern = "";
        if (is24Hour) {
            if ((flags&4) > 0) {
                pattern = "H:mm";
            } else {
                pattern = "HH:mm";
            }
        } else {
            pattern = "h:mm";
        }
        if ((flags&1) > 0) pattern += ":ss";
        String res;
        // The default locale is used only when useLocaleTimes is set, otherwise Locale.US.
        if (useLocaleTimes) {
            res = DateTimeFormat.forPattern(pattern).print(instant);
        } else {
            res = DateTimeFormat.forPattern(pattern).withLocale(Locale.US).print(instant);
        }
        // For 09:05:07 on a 12-hour clock, flags 1 gives "9:05:07 AM" and flags 3 gives "9:05:07".
        return (0 < (flags&2)) || is24Hour
                ? res
                : res + "\u00a0" + formatAmPm(instant);
    }
}
