package dev.raltelio.alarm;

import org.joda.time.ReadableDateTime;

import java.util.Set;
import java.util.TreeSet;

/**
 * The weekdays an alarm may fire on, as a 7-bit mask: bit 0 is Monday, bit 6 is Sunday (Joda
 * day numbers 1 to 7). An empty mask means the alarm fires once.
 */
public final class WeekdaySet {
    private final int daysMask;

    public WeekdaySet() {
        this(0);
    }

    public WeekdaySet(int daysMask) {
        this.daysMask = daysMask & 0x7f;
    }

    public int getDaysMask() {
        return daysMask;
    }

    public boolean isRepeating() {
        return daysMask != 0;
    }

    public boolean isOneTime() {
        return daysMask == 0;
    }

    /**
     * Joda day-of-week numbers of the set days.
     */
    public Set<Integer> getDays() {
        Set<Integer> days = new TreeSet<>();
        for (int day = 1; day <= 7; day++) {
            if ((daysMask & (1 << (day - 1))) != 0) days.add(day);
        }
        return days;
    }

    /**
     * Days from the given date to the next set day: 0 when that day is set, -1 when none is.
     */
    public int daysUntilNext(ReadableDateTime date) {
        if (daysMask == 0) return -1;
        int today = date.getDayOfWeek() - 1;
        int days = 0;
        while ((daysMask & (1 << ((today + days) % 7))) == 0) days++;
        return days;
    }
}
