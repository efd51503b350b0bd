/*
 * Formats dates and durations for display and packs dates into sortable integer keys. Date keys
 * come from Joda LocalDate, Calendar or DateTime values, all through one yyyymmdd packing.
 * formatDuration builds day, hour and minute text through appendQuantity. formatRelativeDate picks
 * a wording from the day distance between now and a target. The wording depends on the static
 * dateDisplay and alwaysShowDay values. applySettings fills them from preferences, and
 * formatRelativeDate reads them on every call.
 */
package app.time;

import android.content.Context;
import android.content.res.Resources;

import kotlin.jvm.internal.Intrinsics;

import com.alrovik.moon.android.R;

import kotlin.text.StringsKt;

import kotlin.math.MathKt;

import app.zone.DefaultTimeZoneProvider;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import app.bitmap.MiscUtils;
import app.bitmap.PrefsWrapper;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.base.BaseDateTime;

public final class TimeFormatter {
    /**
     * Shared by every caller for the life of the process; written only by applySettings.
     */
    private static boolean alwaysShowDay;
    /**
     * Compared against "date" and "both" to pick the pattern, and checked for the "ynt" and "dow"
     * prefixes to pick word forms.
     */
    private static String dateDisplay;
    /**
     * Singleton used by the static formatters to reach the instance method appendQuantity.
     */
    public static final TimeFormatter instance = new TimeFormatter();

    public enum AbbreviationLevel {
        ABBREV_NONE,
        ABBREV_MINUTES,
        ABBREV_ALL;

        private static final EnumEntries<AbbreviationLevel> allLevels = EnumEntriesKt.enumEntries(values());
    }

    private TimeFormatter() {
    }

    // Packs a date into a single int of the form yyyymmdd
    private static final int toDateKey(int year, int month, int day) {
        // Month and day each stay below 100, so for non-negative years integer order matches date
        // order; year 12, month 3, day 5 gives 5 + 300 + 120000 = 120305.
        return day + (month * 100) + (year * 10000);
    }

    public static final int currentDateKey() {
        // The no-argument LocalDate takes today in Joda's default time zone.
        LocalDate localDate = new LocalDate();
        return toDateKey(localDate.getYear(), localDate.getMonthOfYear(), localDate.getDayOfMonth());
    }

    public static final int dateKeyFromMillis(long ms) {
        // The millis are read in Joda's default time zone, so the same instant can map to
        // different keys on devices in different zones.
        LocalDate localDate = new LocalDate(ms);
        return toDateKey(localDate.getYear(), localDate.getMonthOfYear(), localDate.getDayOfMonth());
    }

    public static final int dateKeyFromCalendar(Calendar cal) {
        Intrinsics.checkNotNullParameter(cal, "cal");
        // MONTH counts from 0, hence the +1 to match the Joda-based keys.
        return toDateKey(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
    }

    public static final int dateKeyFromDateTime(BaseDateTime dateTime) {
        Intrinsics.checkNotNullParameter(dateTime, "dateTime");
        return toDateKey(dateTime.getYear(), dateTime.getMonthOfYear(), dateTime.getDayOfMonth());
    }

    /**
     * The sign of ms is dropped, and minutes are rounded before days and hours are derived.
     * Durations of 25 hours or more show days and hours only. Shorter ones show hours and minutes,
     * with "<" plus one minute for nonzero durations that round to zero minutes.
     */
    public static final String formatDuration(long ms, Resources resources, AbbreviationLevel abbreviate, boolean useAltDays) {
        int dayPlural;
        Intrinsics.checkNotNullParameter(resources, "resources");
        Intrinsics.checkNotNullParameter(abbreviate, "abbreviate");
        StringBuilder sb = new StringBuilder();
        long abs = Math.abs(ms);
        // Rounding happens first, so 59 minutes 40 seconds becomes 60 minutes and is shown as one
        // hour.
        long totalMinutes = MathKt.roundToLong(abs / 60000.0d);
        long hours = totalMinutes / 60;
        long days = hours / 24;
        // Days and hours are abbreviated only under ABBREV_ALL; ABBREV_MINUTES spells them out and
        // abbreviates just the minutes, which use abbreviate as passed.
        AbbreviationLevel abbreviationLevel = abbreviate == AbbreviationLevel.ABBREV_ALL ? abbreviate : AbbreviationLevel.ABBREV_NONE;
        // Durations of 25 hours and more are shown with days
        if (abs >= 90000000) {
            int dayCount = (int) days;
            if (useAltDays) {
                dayPlural = R.plurals.daysAlt;
            } else {
                dayPlural = R.plurals.days;
            }
            instance.appendQuantity(sb, dayCount, abbreviationLevel, resources, R.string.daysAbbrev, dayPlural);
            // Only the leftover hours follow the days. Worked case: 26 h 40 min gives days 1 and
            // hours 2, and the 40 minutes are not shown.
            hours %= 24;
        }
        // Between 24 and 25 hours no days are shown, so hours stays 24; for example 24 h 30 min
        // becomes 24 hours followed by 30 minutes.
        if (hours >= 1) {
            if (abs >= 90000000) {
                sb.append(", ");
            }
            instance.appendQuantity(sb, (int) hours, abbreviationLevel, resources, R.string.hoursAbbrev, R.plurals.hours);
        }
        if (abs < 90000000) {
            long minutes = totalMinutes % 60;
            // Minutes appear when nonzero, when there are no hours (so the text is never empty),
            // or when nothing is abbreviated; exactly two hours under ABBREV_NONE therefore ends
            // with zero minutes.
            if (minutes != 0 || hours == 0 || abbreviate == AbbreviationLevel.ABBREV_NONE) {
                if (hours > 0) {
                    sb.append(", ");
                }
                // Worked case: 20000 ms rounds to 0 minutes, so the text becomes "<" followed by
                // one minute; exactly 0 ms instead shows zero minutes.
                if (minutes == 0 && hours == 0 && abs != 0) {
                    sb.append('<');
                    instance.appendQuantity(sb, 1, abbreviate, resources, R.string.minutesAbbrev, R.plurals.minutes);
                } else {
                    instance.appendQuantity(sb, (int) minutes, abbreviate, resources, R.string.minutesAbbrev, R.plurals.minutes);
                }
            }
        }
        String result = sb.toString();
        Intrinsics.checkNotNullExpressionValue(result, "toString(...)");
        return result;
    }

    /**
     * Kotlin default-argument bridge: mask bit 4 stands for the omitted zone, taken from
     * DefaultTimeZoneProvider, and bit 8 for the omitted isoDate flag, read from resources.
     */
    public static String formatRelativeDate$default(Context context, long millis, DateTimeZone dateTimeZone, boolean isoDate, int mask, Object marker) {
        if ((mask & 4) != 0) {
            dateTimeZone = DefaultTimeZoneProvider.current();
        }
        if ((mask & 8) != 0) {
            isoDate = context.getResources().getBoolean(R.bool.useIsoDate);
        }
        return formatRelativeDate(context, millis, dateTimeZone, isoDate);
    }

    public static final String formatRelativeDate(Context context, long millis, DateTimeZone zone, boolean isoDate) {
        String dateFormat;
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(zone, "zone");
        // Zero millis yields null rather than a date.
        if (millis == 0) {
            return null;
        }
        // "Now" is read in the zone from AlarmServices, while the target uses the zone passed in;
        // the day difference compares the calendar dates of each in its own zone.
        DateTimeZone localZone = AlarmServices.instance.get(context).getZone();
        DateTime now = new DateTime(System.currentTimeMillis(), localZone);
        DateTime target = new DateTime(millis, zone);
        LocalDate today = now.toLocalDate();
        LocalDate targetDay = target.toLocalDate();
        boolean sameYear = today.getYear() == targetDay.getYear();
        Resources resources = context.getResources();
        Locale supportedLocale = MiscUtils.getSupportedLocale();
        // The chosen pattern is given the target Calendar three times, so it may refer to up to
        // three date fields.
        if (Intrinsics.areEqual(dateDisplay, "date")) {
            dateFormat = resources.getString(R.string.dateFormatDate);
        } else if (Intrinsics.areEqual(dateDisplay, "both")) {
            dateFormat = resources.getString(R.string.dateFormatBoth);
        } else {
            dateFormat = resources.getString(R.string.dateFormatDefault);
        }
        Intrinsics.checkNotNull(dateFormat);
        // The Calendar carries the target's zone, so the fields printed match targetDay.
        Calendar calendar = target.toCalendar(Locale.getDefault());
        // Negative differences are past days. Worked case: today on the 10th and target on the 7th
        // gives -3, which uses the plain date pattern.
        switch (Days.daysBetween(today, targetDay).getDays()) {
            case -7:
            case -6:
            case -5: {
                // Without ISO dates, five to seven days back reads as the last-weekday string plus
                // a weekday name, but only when dateDisplay starts with "ynt" or "dow"; otherwise
                // the plain date pattern is used.
                if (!isoDate) {
                    if (!StringsKt.startsWith(dateDisplay, "ynt", false) && !StringsKt.startsWith(dateDisplay, "dow", false)) {
                        String format = String.format(supportedLocale, dateFormat, Arrays.copyOf(new Object[]{calendar, calendar, calendar}, 3));
                        Intrinsics.checkNotNullExpressionValue(format, "format(locale, format, *args)");
                        return format;
                    }
                    String prefix = resources.getString(R.string.lastWeekday);
                    String weekday;
                    if (resources.getBoolean(R.bool.useAltWeekdayFormat)) {
                        String pattern = resources.getString(R.string.weekdayFormatAlt);
                        Intrinsics.checkNotNullExpressionValue(pattern, "getString(...)");
                        weekday = String.format(supportedLocale, pattern, Arrays.copyOf(new Object[]{calendar}, 1));
                        Intrinsics.checkNotNullExpressionValue(weekday, "format(locale, format, *args)");
                    } else {
                        String pattern = resources.getString(R.string.weekdayFormat);
                        Intrinsics.checkNotNullExpressionValue(pattern, "getString(...)");
                        weekday = String.format(supportedLocale, pattern, Arrays.copyOf(new Object[]{calendar}, 1));
                        Intrinsics.checkNotNullExpressionValue(weekday, "format(locale, format, *args)");
                    }
                    return prefix + " " + weekday;
                }
                // With ISO dates, a target in the current year shows abbreviated month and day;
                // another year falls through to the yyyy-MM-dd form.
                if (sameYear) {
                    String format = String.format(supportedLocale, "%tb %te", Arrays.copyOf(new Object[]{calendar, calendar}, 2));
                    Intrinsics.checkNotNullExpressionValue(format, "format(locale, format, *args)");
                    return format;
                }
                if (isoDate) {
                    String format = String.format(supportedLocale, "%tF", Arrays.copyOf(new Object[]{calendar}, 1));
                    Intrinsics.checkNotNullExpressionValue(format, "format(locale, format, *args)");
                    return format;
                }
                String format = String.format(supportedLocale, "%tb %te, %tY", Arrays.copyOf(new Object[]{calendar, calendar, calendar}, 3));
                Intrinsics.checkNotNullExpressionValue(format, "format(locale, format, *args)");
                return format;
            }
            // Two to four days either way always use the plain date pattern, whatever dateDisplay
            // holds.
            case -4:
            case -3:
            case -2:
            case 2:
            case 3:
            case 4: {
                String format = String.format(supportedLocale, dateFormat, Arrays.copyOf(new Object[]{calendar, calendar, calendar}, 3));
                Intrinsics.checkNotNullExpressionValue(format, "format(locale, format, *args)");
                return format;
            }
            case -1: {
                // Only a dateDisplay starting with "ynt" turns one day back into the yesterday
                // string.
                if (StringsKt.startsWith(dateDisplay, "ynt", false)) {
                    return resources.getString(R.string.yesterday);
                }
                String format = String.format(supportedLocale, dateFormat, Arrays.copyOf(new Object[]{calendar, calendar, calendar}, 3));
                Intrinsics.checkNotNullExpressionValue(format, "format(locale, format, *args)");
                return format;
            }
            case 0: {
                // For today the result is null unless alwaysShowDay is set, so callers can omit
                // the date for same-day times.
                if (alwaysShowDay) {
                    String format = String.format(supportedLocale, dateFormat, Arrays.copyOf(new Object[]{calendar, calendar, calendar}, 3));
                    Intrinsics.checkNotNullExpressionValue(format, "format(locale, format, *args)");
                    return format;
                }
                return null;
            }
            case 1: {
                // Mirrors the yesterday case: a "ynt" prefix gives the tomorrow string.
                if (StringsKt.startsWith(dateDisplay, "ynt", false)) {
                    return resources.getString(R.string.tomorrow);
                }
                String format = String.format(supportedLocale, dateFormat, Arrays.copyOf(new Object[]{calendar, calendar, calendar}, 3));
                Intrinsics.checkNotNullExpressionValue(format, "format(locale, format, *args)");
                return format;
            }
            case 5:
            case 6:
            case 7: {
                // Mirrors the five-to-seven-days-back case, using the next-weekday string for
                // dates five to seven days ahead.
                if (!isoDate) {
                    if (!StringsKt.startsWith(dateDisplay, "ynt", false) && !StringsKt.startsWith(dateDisplay, "dow", false)) {
                        String format = String.format(supportedLocale, dateFormat, Arrays.copyOf(new Object[]{calendar, calendar, calendar}, 3));
                        Intrinsics.checkNotNullExpressionValue(format, "format(locale, format, *args)");
                        return format;
                    }
                    String prefix = resources.getString(R.string.nextWeekday);
                    String weekday;
                    if (resources.getBoolean(R.bool.useAltWeekdayFormat)) {
                        String pattern = resources.getString(R.string.weekdayFormatAlt);
                        Intrinsics.checkNotNullExpressionValue(pattern, "getString(...)");
                        weekday = String.format(supportedLocale, pattern, Arrays.copyOf(new Object[]{calendar}, 1));
                        Intrinsics.checkNotNullExpressionValue(weekday, "format(locale, format, *args)");
                    } else {
                        String pattern = resources.getString(R.string.weekdayFormat);
                        Intrinsics.checkNotNullExpressionValue(pattern, "getString(...)");
                        weekday = String.format(supportedLocale, pattern, Arrays.copyOf(new Object[]{calendar}, 1));
                        Intrinsics.checkNotNullExpressionValue(weekday, "format(locale, format, *args)");
                    }
                    return prefix + " " + weekday;
                }
                if (sameYear) {
                    String format = String.format(supportedLocale, "%tb %te", Arrays.copyOf(new Object[]{calendar, calendar}, 2));
                    Intrinsics.checkNotNullExpressionValue(format, "format(locale, format, *args)");
                    return format;
                }
                if (isoDate) {
                    String format = String.format(supportedLocale, "%tF", Arrays.copyOf(new Object[]{calendar}, 1));
                    Intrinsics.checkNotNullExpressionValue(format, "format(locale, format, *args)");
                    return format;
                }
                String format = String.format(supportedLocale, "%tb %te, %tY", Arrays.copyOf(new Object[]{calendar, calendar, calendar}, 3));
                Intrinsics.checkNotNullExpressionValue(format, "format(locale, format, *args)");
                return format;
            }
            default: {
                // Beyond a week in either direction: month and day within the current year,
                // otherwise yyyy-MM-dd under ISO, or month, day and year. Worked case: a target 20
                // days ahead in the next year without ISO uses "%tb %te, %tY".
                if (sameYear) {
                    String format = String.format(supportedLocale, "%tb %te", Arrays.copyOf(new Object[]{calendar, calendar}, 2));
                    Intrinsics.checkNotNullExpressionValue(format, "format(locale, format, *args)");
                    return format;
                }
                if (isoDate) {
                    String format = String.format(supportedLocale, "%tF", Arrays.copyOf(new Object[]{calendar}, 1));
                    Intrinsics.checkNotNullExpressionValue(format, "format(locale, format, *args)");
                    return format;
                }
                String format = String.format(supportedLocale, "%tb %te, %tY", Arrays.copyOf(new Object[]{calendar, calendar, calendar}, 3));
                Intrinsics.checkNotNullExpressionValue(format, "format(locale, format, *args)");
                return format;
            }
        }
    }

    /**
     * Appends one quantity to result. ABBREV_ALL joins the count and the unit string with no gap,
     * and ABBREV_MINUTES puts a non-breaking space between them. Any other level uses the plural
     * resource, passing count both to select the plural form and as the format argument.
     */
    public final void appendQuantity(StringBuilder result, int count, AbbreviationLevel level, Resources resources, int unitRes, int pluralRes) {
        Intrinsics.checkNotNullParameter(result, "result");
        Intrinsics.checkNotNullParameter(resources, "resources");
        if (level == AbbreviationLevel.ABBREV_ALL) {
            result.append(count);
            result.append(resources.getString(unitRes));
        } else if (level == AbbreviationLevel.ABBREV_MINUTES) {
            result.append(count);
            result.append((char) 160);
            result.append(resources.getString(unitRes));
        } else {
            result.append(resources.getQuantityString(pluralRes, count, Integer.valueOf(count)));
        }
    }

    public final void applySettings(PrefsWrapper settings) {
        Intrinsics.checkNotNullParameter(settings, "settings");
        // Falls back to the string resource when the preference is absent.
        dateDisplay = settings.getStringOrResource("date_display", R.string.dateDisplayDefault);
        // An exact "ynt" forces alwaysShowDay off, so today's date is then never shown; other
        // values read the preference or its resource default.
        alwaysShowDay = Intrinsics.areEqual("ynt", dateDisplay) ? false : settings.getBooleanOrResource("always_show_day", R.bool.alwaysShowDayDefault);
    }
}
