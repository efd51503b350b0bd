/*
 * Checks WeekdaySet's bit layout and its next-day search with plain JUnit, using a fixed Saturday
 * noon as the reference.
 */
package dev.raltelio.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.TreeSet;

import org.joda.time.DateTime;
import org.junit.Test;

public class WeekdaySetTest {
    // 2024-03-09 is a Saturday.
    private static final DateTime SATURDAY = new DateTime(2024, 3, 9, 12, 0);

    @Test
    public void maskBitsAreMondayToSunday() {
        // Bit 0 is Monday (day 1) and bit 6 is Sunday (day 7), so 0b1000001 holds days 1 and 7.
        WeekdaySet set = new WeekdaySet(0b1000001); // Monday and Sunday
        assertEquals(new TreeSet<>(Arrays.asList(1, 7)), set.getDays());
        assertEquals(7, new WeekdaySet(127).getDays().size());
        assertTrue(set.isRepeating());
        assertFalse(set.isOneTime());
        assertTrue(new WeekdaySet().isOneTime());
    }

    @Test
    public void daysUntilNextWrapsPastSunday() {
        // From Saturday, Monday comes 2 days on after wrapping past Sunday. Saturday itself (bit
        // 5) gives 0. An empty set has no next day, so it gives -1.
        assertEquals(2, new WeekdaySet(0b0000001).daysUntilNext(SATURDAY)); // to Monday
        assertEquals(0, new WeekdaySet(0b0100000).daysUntilNext(SATURDAY)); // Saturday itself
        assertEquals(6, new WeekdaySet(0b0010000).daysUntilNext(SATURDAY)); // to Friday
        assertEquals(-1, new WeekdaySet().daysUntilNext(SATURDAY));
    }
}
