/*
 * Models one alarm, either at a fixed clock time ("at") or tied to a sun or moon event, and works
 * out when it next fires. Rows move through a content provider: toContentValues feeds save, and
 * loadFromCursor and loadById rebuild the fields from a query. The same fields travel through a
 * Parcel, and writeToParcel and the Parcel constructor must keep one field order. The nested
 * Companion is the Parcelable creator and also holds the time searches that calculate and
 * computeTriggerTime call; calculateForTime handles clock-time alarms and calculateForEvent
 * handles events, with computeEventTime finding each event's time.
 */
package dev.raltelio.alarm;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;

import app.moonphase.AstroEvent;
import app.moonphase.Almanac;
import app.moonphase.MoonPhase;

import dev.raltelio.BaseApplication;

import app.zone.DefaultTimeZoneProvider;
import geozone.Geozone;

import app.time.AlarmServices;


import app.bitmap.MiscUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.IllegalInstantException;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.joda.time.MutableDateTime;
import org.joda.time.base.BaseDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class Alarm implements Parcelable {
    private static final BaseApplication.LoggingConfig settings = BaseApplication.debugState;
    private static final DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd");

    /**
     * A value of -1 means the alarm has no database row yet; save inserts in that case and stores
     * the new id here.
     */
    public int rowId = -1;
    public boolean enabled = true;
    public String type = "at";
    /**
     * Milliseconds added to each computed event time; a negative value fires before the event.
     * Clock-time alarms ignore it.
     */
    public long alarmOffset;
    /**
     * Nullable; calculate returns null for an "at" alarm while hour or minute is missing, and the
     * Parcel form writes a missing value as -1.
     */
    public Integer hour;
    public Integer minute;
    public WeekdaySet daysOfWeek = new WeekdaySet();
    public LocalDate expectedDate;
    public boolean vibrate = true;
    public String label;
    public String sound = "default";
    public Geozone geozone;
    public int alertType = 1;
    /**
     * Pipe-separated event arguments, such as moon-phase values or "rise"/"set"; getEventParamList
     * splits them.
     */
    public String eventParams = "";


    public Alarm(Geozone geozone) {
        this.geozone = geozone;
    }

    public static DateTimeFormatter getDateFormatter() {
        return dateFormatter;
    }

    private ContentValues toContentValues() {
        ContentValues values = new ContentValues(13);
        values.put("enabled", enabled ? 1 : 0);
        values.put("type", type);
        values.put("alarm_offset", alarmOffset);
        values.put("hour", hour);
        values.put("minute", minute);
        // The date is stored only for enabled alarms; the empty string otherwise is what
        // loadFromCursor treats as "no stored date".
        String expectedDateText = (
                enabled && expectedDate != null
            ? Alarm.getDateFormatter().print(expectedDate) : "");
        values.put("expected_date", expectedDateText);
        values.put("days_of_week", daysOfWeek.getDaysMask());
        values.put("vibrate", vibrate);
        values.put("label", label);
        // Only the geozone's id is stored; loading resolves it again through AlarmServices.
        values.put("geozone_id", (geozone == null) ? null : geozone.getId());
        values.put("alert_type", alertType);
        values.put("event_parms", eventParams);
        values.put("sound", sound);
        return values;
    }

    /**
     * Returns null for an "at" alarm with no hour or minute. Clock-time occurrences carry a null
     * value, while event occurrences carry the parameter that produced them. The event search is
     * given a null start, so it searches from the current time.
     */
    public final Companion.Occurrence calculate(long offset) {
        Companion.Occurrence occurrence;
        if ("at".equals(this.type)) {
            if (this.hour == null || this.minute == null) return null;
            occurrence = new Companion.Occurrence(null, CREATOR.calculateForTime(
                    this.hour,
                    this.minute,
                    this.daysOfWeek,
                    this.geozone));
        } else {
            occurrence = Alarm.CREATOR.calculateForEvent(
                    this.type,
                    this.getEventParamList(),
                    offset,
                    this.daysOfWeek,
                    this.geozone,
                    null
            );
        }
        return occurrence;
    }

    public Companion.Occurrence calculate() {
        return this.calculate(this.alarmOffset);
    }

    /**
     * Gives 0 when no occurrence can be found, either because calculate returned null or because
     * the occurrence has no instant.
     */
    public final long getNextTriggerTime() {
        long result = 0L;
        Companion.Occurrence occurrence = this.calculate();
        if (occurrence != null) {
            BaseDateTime instant = occurrence.getInstant();
            if (instant != null) {
                result = instant.getMillis();
            }
        }
        return result;
    }

    /**
     * Repeating alarms use the next computed occurrence. A one-off "at" alarm fires at hour:minute
     * on expectedDate in the geozone's zone, or in the default zone. A one-off event alarm
     * searches from midnight of expectedDate. Any NullPointerException (null expectedDate, hour or
     * occurrence) falls back to getNextTriggerTime.
     */
    public final long computeTriggerTime() {
        try {
            long selectedTimeMillis;
            if (this.daysOfWeek.isRepeating() || "at".equals(this.type)) {
                if (this.daysOfWeek.isRepeating()) {
                    selectedTimeMillis = getNextTriggerTime();
                } else {
                    selectedTimeMillis = new DateTime(
                            expectedDate.getYear(),
                            expectedDate.getMonthOfYear(),
                            expectedDate.getDayOfMonth(),
                            hour, minute,
                            (this.geozone == null || this.geozone.getTimeZone() == null)
                                    ? DefaultTimeZoneProvider.current()
                                    : this.geozone.getTimeZone())
                            .getMillis();
                }
            } else {
                // The event search starts at local midnight of the expected date, so an event on
                // that day is still found even after the current time has passed it.
                DateTimeZone timeZone = (this.geozone == null) ? null : this.geozone.getTimeZone();
                MutableDateTime start = new MutableDateTime(timeZone);
                start.setDateTime(
                        expectedDate.getYear(),
                        expectedDate.getMonthOfYear(),
                        expectedDate.getDayOfMonth(),
                        0,
                        0,
                        0,
                        0);
                Companion.Occurrence occurrence = Alarm.CREATOR.calculateForEvent(
                        this.type,
                        getEventParamList(),
                        this.alarmOffset,
                        this.daysOfWeek,
                        this.geozone,
                        start);
                selectedTimeMillis = occurrence.getInstant().getMillis();
            }
            return selectedTimeMillis;
        } catch (NullPointerException e) {
            return getNextTriggerTime();
        }
    }

    /**
     * The -1 limit keeps trailing empty fields, so "a|b|" gives ["a", "b", ""].
     */
    public final List<String> getEventParamList() {
        List<String> params = Arrays.asList(eventParams.split("\\|", -1));
        return params.isEmpty() ? null : params;
    }

    /**
     * Inserts when rowId is -1 and keeps the id parsed from the returned URI. If insert returns
     * null, rowId stays -1 and the next save inserts again. Otherwise it updates the existing row
     * by id.
     */
    public void save(Context context) {

        ContentValues values = toContentValues();
        if (this.rowId == -1) {
            Uri uri = context.getContentResolver().insert(AlarmProvider.alarmUri, values);
            if (uri != null) {
                this.rowId = (int) ContentUris.parseId(uri);
            }
        } else {
            context.getContentResolver().update(
                    ContentUris.withAppendedId(AlarmProvider.alarmUri, this.rowId),
                    values, null, null);
        }
    }

    /**
     * Reads by column position, so the indexes must match the order of
     * AlarmContract.AlarmColumns.PROJECTION. Only geozone_id and alarm_time are read by column
     * name.
     */
    public final Alarm loadFromCursor(Context context, Cursor cursor) {
        this.rowId = cursor.getInt(0);
        this.enabled = cursor.getInt(6) == 1;
        this.type = cursor.getString(1);
        this.alarmOffset = cursor.getLong(2);
        this.hour = cursor.getInt(3);
        this.minute = cursor.getInt(4);
        this.vibrate = cursor.getInt(7) == 1;
        this.label = cursor.getString(8);
        final int daysMask = cursor.getInt(5);
        this.daysOfWeek = new WeekdaySet(daysMask);
        this.sound = cursor.getString(9);
        this.geozone = AlarmServices.Companion.findGeozone(context, MiscUtils.getIntOrDefault(cursor, "geozone_id", 0));
        this.alertType = cursor.getInt(11);
        String eventParams = cursor.getString(12);
        this.eventParams = eventParams == null ? "" : eventParams;
        // For an enabled alarm the expected date comes from the first source that works. The
        // stored yyyy-MM-dd text comes first, then the alarm_time column taken as millis in the
        // geozone's zone, then the date of the next computed occurrence.
        if (this.enabled) {
            String expectationString = cursor.getString(13);
            if (expectationString == null) {
                expectationString = "";
            }
            if (!expectationString.equals("")) {
                DateTime expectedDateTime = Alarm.getDateFormatter().parseDateTime(expectationString);
                this.expectedDate = new LocalDate(expectedDateTime);
            } else {
                try {
                    Number alarmTime = MiscUtils.getLongOrNull(cursor, "alarm_time");
                    // If the alarm_time read fails or gives null, unboxing throws, and the catch
                    // below computes the date instead.
                    this.expectedDate = new LocalDate(alarmTime.longValue(),
                            (this.geozone == null) ? null : this.geozone.getTimeZone());
                } catch (Throwable e) {
                    Companion.Occurrence occurrence = this.calculate();
                    Object instant = occurrence != null ? occurrence.getInstant() : null;
                    // A null instant makes Joda use the current date, so an alarm with no
                    // computable occurrence expects today.
                    this.expectedDate = new LocalDate(instant);
                }
            }
        } else {
            this.expectedDate = null;
        }
        return this;
    }

    /**
     * If the query returns no row, the fields keep their defaults and geozone stays as it was.
     */
    protected final void loadById(Context context, int id) {
        Cursor cursor = context.getContentResolver().query(
                ContentUris.withAppendedId(AlarmProvider.alarmUri, id),
                AlarmContract.AlarmColumns.PROJECTION, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    this.loadFromCursor(context, cursor);
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Only moon- and sun-crossing alarms in a fixed geozone need a location; these event types
     * cannot be computed without one.
     */
    public final boolean requiresLocation() {
        boolean isFixed = this.geozone != null && this.geozone.isFixed();
        return isFixed && ("mc".equals(this.type) || "sc".equals(this.type));
    }

    @Override
    public String toString() {
        String description = "Alarm " + rowId + ", ";
        String details;
        if ("at".equals(type)) {
            details = String.format("%02d:%02d", hour, minute);
        } else {
            // The offset is shown in whole minutes, so 5400000 ms prints as "+90 min".
            details = String.format("%s +%d min", type, alarmOffset / DateUtils.MINUTE_IN_MILLIS);
        }
        description += details;
        description += " in " + geozone;
        return description;
    }

    //<editor-fold desc="Parcelable methods">
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        // The write order here must match the read order in Alarm(Parcel) exactly.
        p.writeInt(this.rowId);
        p.writeInt(this.enabled ? 1 : 0);
        p.writeString(this.type);
        p.writeLong(this.alarmOffset);
        // A missing geozone or id is written as 0, and the reader passes that to findGeozone.
        int geozoneId = (this.geozone != null && this.geozone.getId() != null) ? this.geozone.getId() : 0;
        p.writeInt(geozoneId);
        p.writeInt(this.hour != null ? this.hour : -1);
        p.writeInt(this.minute != null ? this.minute : -1);
        p.writeInt(this.daysOfWeek.getDaysMask());
        p.writeString(this.expectedDate != null ? Alarm.getDateFormatter().print(this.expectedDate) : null);
        p.writeInt(this.vibrate ? 1 : 0);
        p.writeString(this.label);
        p.writeString(this.sound);
        p.writeInt(this.alertType);
        p.writeString(this.eventParams);
    }

    public Alarm(Parcel p) {
        this.rowId = p.readInt();
        this.enabled = p.readInt() == 1;
        String typeValue = p.readString();
        this.type = typeValue != null ? typeValue : "at";
        this.alarmOffset = p.readLong();
        // The geozone is looked up again by id through the application instance, because only the
        // id was written.
        this.geozone = AlarmServices.Companion.findGeozone(BaseApplication.instance, p.readInt());
        this.hour = p.readInt(); // -1 marks a missing hour
        if (this.hour == -1) {
            this.hour = null;
        }
        this.minute = p.readInt();
        if (this.minute == -1) {
            this.minute = null;
        }
        this.daysOfWeek = new WeekdaySet(p.readInt());
        String expectedDateText = p.readString(); // Nullable
        this.expectedDate = (expectedDateText != null) ? new LocalDate(Alarm.getDateFormatter().parseDateTime(expectedDateText)) : null;
        this.vibrate = p.readInt() == 1;
        this.label = p.readString(); // Nullable
        this.sound = p.readString(); // Nullable
        this.alertType = p.readInt();
        String eventParamsValue = p.readString();
        this.eventParams = eventParamsValue != null ? eventParamsValue : "";
    }

    /**
     * Android finds the creator through this static field named CREATOR. The same instance also
     * runs the occurrence calculations.
     */
    public static final Companion CREATOR = new Companion();
    //</editor-fold>

    public static final class Companion implements Parcelable.Creator<Alarm> {

        /**
         * Returns null when the geozone has no time zone or the type is null. It also returns null
         * for "mc" and "sc" when there is no location, and it throws for an unknown type. From the
         * start time (now if start is null), it asks computeEventTime for each parameter's event
         * near ts and adds the offset. It keeps the earliest result that is later than the start
         * and falls on an allowed weekday. If nothing qualifies, ts moves forward by the type's
         * interval and the search repeats.
         */
        public final Occurrence calculateForEvent(String type, List<String> eventParams, long offset, WeekdaySet daysOfWeek, Geozone geozone, BaseDateTime start) {
            DateTimeZone timeZone = geozone != null ? geozone.getTimeZone() : null;
            if (timeZone == null || type == null) return null;
            Location location = geozone.getLocation();
            MutableDateTime candidate = new MutableDateTime(geozone.getTimeZone());
            long interval;
            switch (type) {
                case "mp": // moon phase
                    interval = 259200000L; // 3 days
                    break;
                case "mc": // moon crossing
                    if (location == null) return null;
                    interval = 90000000L; // 25 hours
                    break;
                case "sc": // sun crossing
                    if (location == null) return null;
                    interval = DateUtils.DAY_IN_MILLIS;
                    break;
                case "mo": // moon orbit
                    interval = 2505600000L; // 29 days
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type passed to Alarm.calculateForEvent:" + type);
            }
            Occurrence chosenOccurrence = null;
            long now = start != null ? start.getMillis() : System.currentTimeMillis();
            long ts = now;
            // With weekdays restricted, ts first jumps to one day before the next allowed day, so
            // the event search begins near that day. For example, if daysUntilNext is 3, ts moves
            // forward 2 days.
            Set<Integer> allowedDays = daysOfWeek.getDays();
            if (!(allowedDays.isEmpty())) {
                candidate.setMillis(now);
                int daysUntilNext = daysOfWeek.daysUntilNext(candidate);
                ts += (daysUntilNext - 1) * DateUtils.DAY_IN_MILLIS;
            }
            while (chosenOccurrence == null) {
                if (eventParams != null) for (String param : eventParams) {
                    try {
                        candidate.setMillis(Alarm.CREATOR.computeEventTime(type, param, location, ts) + offset);
                    } catch (IllegalArgumentException e) {
                        // A bad parameter throws when logging is enabled; otherwise the search
                        // gives up and returns null.
                        if (BaseApplication.loggingEnabled) throw e;
                        return null;
                    }
                    // Only occurrences after the start time count; the earliest one wins
                    if (candidate.getMillis() > now) {
                        boolean isEarlier = chosenOccurrence == null || chosenOccurrence.getInstant().isAfter(candidate);
                        if (isEarlier && (allowedDays.isEmpty() || allowedDays.contains(candidate.getDayOfWeek()))) {
                            chosenOccurrence = new Occurrence(param, new DateTime(candidate, geozone.getTimeZone()));
                        }
                    }
                }

                // The step is shorter than the event's recurrence, so moving forward should not
                // skip an occurrence between searches.
                ts += interval;
            }
            return chosenOccurrence;
        }

        /**
         * Finds one event's time near ts. For "mp" the parameter is a phase in thousandths, so
         * "500" gives 0.5. For "mo" it must be "perigee" or "apogee". Both results are rounded
         * with roundToUnit and a unit of 60. Sun and moon crossings need a location. Unknown or
         * unparseable parameters throw IllegalArgumentException, which calculateForEvent catches.
         */
        public final long computeEventTime(String type, String param, Location location, long ts) {
            if ("mp".equals(type)) try {
                float phase = Float.parseFloat(param) / 1000f;
                long phaseTime = MoonPhase.timeOfPhase(phase, ts);
                return MiscUtils.roundToUnit(phaseTime, 60L);

            } catch (Exception e) {
                throw new IllegalArgumentException("Invalid type passed to Alarm.calculateForEvent:" + type);
            }
            else if ("mo".equals(type)) {
                MoonPhase.Apsis apsis;
                if ("perigee".equals(param)) {
                    apsis = MoonPhase.Apsis.PERIGEE;
                } else if ("apogee".equals(param)) {
                    apsis = MoonPhase.Apsis.APOGEE;
                } else {
                    throw new IllegalArgumentException("Invalid type passed to Alarm.calculateForEvent:" + type);
                }
                return MiscUtils.roundToUnit(
                        MoonPhase.timeOfApsis(apsis,
                                MiscUtils.calendarOf(ts)),
                        60L);
            } else if (location == null) {
                throw new IllegalArgumentException("Null location passed to Alarm.calculateForEvent:" + type);
            }
            // Altitudes in radians; rise and set use -0.0145444099 (50 arcminutes below the horizon)
            if ("sc".equals(type)) {
                if (param != null) {
                    double altitude;
                    int eventType;
                    switch (param) {
                        case "zenith":
                            altitude = 1.5707963267948966;
                            eventType = 0;
                            break;
                        case "rise":
                            altitude = -0.0145444099;
                            eventType = 2;
                            break;
                        case "set":
                            altitude = -0.0145444099;
                            eventType = 3;
                            break;
                        case "nadir":
                            altitude = -1.5707963267948966;
                            eventType = 0;
                            break;
                        default:
                            throw new IllegalArgumentException("Invalid type passed to Alarm.calculateForEvent:" + type);
                    }
                    AstroEvent event = new AstroEvent(Almanac.Sun.class, altitude, ts, location, eventType);
                    return event.getTime();
                }
                throw new IllegalArgumentException("Invalid type passed to Alarm.calculateForEvent:" + type);
            }
            if ("mc".equals(type)) {
                if (param != null) {
                    double altitude;
                    int eventType;
                    switch (param) {
                        case "zenith":
                            altitude = 1.5707963267948966;
                            eventType = 0;
                            break;
                        case "rise":
                            altitude = -0.0145444099;
                            eventType = 2;
                            break;
                        case "set":
                            altitude = -0.0145444099;
                            eventType = 3;
                            break;
                        case "nadir":
                            altitude = -1.5707963267948966;
                            eventType = 0;
                            break;
                        default:
                            throw new IllegalArgumentException("Invalid type passed to Alarm.calculateForEvent:" + type);
                    }
                    AstroEvent event = new AstroEvent(Almanac.Moon.class, altitude, ts, location, eventType);
                    return event.getTime();
                }
                throw new IllegalArgumentException("Invalid type passed to Alarm.calculateForEvent:" + type);
            }
            throw new IllegalArgumentException("Invalid type passed to Alarm.calculateForEvent:" + type);
        }

        /**
         * Uses the geozone's time zone, or the default one when there is none. If hour:minute has
         * already come today, the alarm moves to tomorrow; an equal minute counts as passed. For
         * example, at 07:30 an alarm for 07:30 is set for tomorrow, while at 07:29 it is set for
         * today. It then moves forward to the next allowed weekday.
         */
        public final DateTime calculateForTime(int hour, int minute, WeekdaySet daysOfWeek, Geozone geozone) {
            MutableDateTime calendar;
            boolean noTimeZone = (geozone != null ? geozone.getTimeZone() : null) == null;
            if (noTimeZone) {
                calendar = new MutableDateTime(DefaultTimeZoneProvider.current());
            } else {
                calendar = new MutableDateTime(geozone.getTimeZone());
            }
            int currentHour = calendar.getHourOfDay();
            int currentMinute = calendar.getMinuteOfHour();
            boolean passed = (hour < currentHour) || (hour == currentHour && minute <= currentMinute);
            if (passed) {
                calendar.addDays(1);
            }
            try {
                calendar.setTime(hour, minute, 0, 0);
            } catch (IllegalInstantException e) {
                calendar.setMillis(calendar.getZone().convertLocalToUTC(
                        new LocalDate(calendar).toLocalDateTime(new LocalTime(hour, minute))
                                .toDateTime(DateTimeZone.UTC).getMillis(), false));
            }
            int daysUntilNext = daysOfWeek.daysUntilNext(calendar);
            // A result of 0 or less leaves the date unchanged.
            if (daysUntilNext > 0) {
                calendar.addDays(daysUntilNext);
            }
            return new DateTime(calendar);
        }

        //<editor-fold desc="Parcelable.Creator methods">
        @Override
        public Alarm createFromParcel(Parcel p) {
            return new Alarm(p);
        }

        public final DateTimeFormatter getDateFormatter() {
            return Alarm.getDateFormatter();
        }

        @Override
        public Alarm[] newArray(int size) {
            return new Alarm[size];
        }

        private Companion() {
        }
        //</editor-fold>

        public static final class Occurrence {
            /**
             * The event parameter that produced this occurrence; null for clock-time alarms.
             */
            private final String value;
            private final DateTime instant;

            public Occurrence(String value, DateTime instant) {
                this.value = value;
                this.instant = instant;
            }

            public final DateTime getInstant() {
                return this.instant;
            }

            public final String getValue() {
                return this.value;
            }

            @Override
            public String toString() {
                return this.value + " " + this.instant;
            }
        }
    }

    /**
     * Loads the alarm with this id. If no row is found, the fields keep their defaults with a null
     * geozone.
     */
    public Alarm(Context context, int id) {
        loadById(context, id);
    }
}
