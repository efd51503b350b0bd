/*
 * Compares the phase, eclipse, rise and set, rotation and description code against fixed instants,
 * mostly to within two or three minutes. Small helpers build instants and places. Each test
 * constructs its own MoonPhase, MoonPhase2, AstroEvent or Eclipse from them.
 */
package app.moonphase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.location.Location;

import com.alrovik.moon.android.R;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Published times: USNO/NASA phase and eclipse tables; rise and set at Washington, DC. */
@RunWith(RobolectricTestRunner.class)
public class MoonPhaseTest {
    private static final long MINUTE = 60000L;
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds the instant in Almanac.zone rather than the JVM default zone, so every expected time
     * is read in that zone.
     */
    private static long utc(int year, int month, int day, int hour, int minute) {
        return new DateTime(year, month, day, hour, minute, Almanac.zone).getMillis();
    }

    private static void assertNear(long expected, long actual, long minutes) {
        // The tolerance is in milliseconds: 2 minutes allows 120000 ms either way.
        assertEquals((double) expected, actual, minutes * MINUTE);
    }

    @Test
    public void nextNewAndFullMoonMatchPublishedTimes() {
        // Starting from Jan 20, the object points at the following full moon, phase 0.5; starting
        // from Apr 1, at the following new moon, phase 0.
        MoonPhase2 full = new MoonPhase2(context, new MoonPhase(utc(2024, 1, 20, 0, 0)), 1);
        assertEquals(0.5f, full.getPhase(), 0f);
        assertNear(utc(2024, 1, 25, 17, 54), full.getTimeMillis(), 2);

        MoonPhase2 next = new MoonPhase2(context, new MoonPhase(utc(2024, 4, 1, 0, 0)), 1);
        assertEquals(0f, next.getPhase(), 0f);
        assertNear(utc(2024, 4, 8, 18, 21), next.getTimeMillis(), 2);
    }

    @Test
    public void fullMoonEventsNameTheEclipseType() {
        MoonPhase.PhaseList partial = new MoonPhase(utc(2024, 9, 18, 2, 44)).listEvents(context, 3);
        // Element 0 of the list names the eclipse kind, and phaseType carries the eclipse time.
        assertEquals(R.string.partial_lunar_eclipse, (int) partial.get(0));
        assertNear(utc(2024, 9, 18, 2, 44), partial.phaseType.timeMillis, 3);

        MoonPhase.PhaseList total = new MoonPhase(utc(2025, 3, 14, 6, 59)).listEvents(context, 3);
        assertEquals(R.string.total_lunar_eclipse, (int) total.get(0));
        assertNear(utc(2025, 3, 14, 6, 59), total.phaseType.timeMillis, 3);

        MoonPhase.PhaseList penumbral = new MoonPhase(utc(2024, 3, 25, 7, 13)).listEvents(context, 3);
        // For the penumbral case only the name is checked.
        assertEquals(R.string.penumbral_eclipse, (int) penumbral.get(0));

        // A full moon with no eclipse leaves phaseType null.
        assertNull(new MoonPhase(utc(2024, 1, 25, 17, 54)).listEvents(context, 3).phaseType);
    }

    private static Location place(double latitude, double longitude) {
        // The provider string is only a label; only latitude and longitude are set.
        Location place = new Location("manual");
        place.setLatitude(latitude);
        place.setLongitude(longitude);
        return place;
    }

    private static Location washington() {
        return place(38.8895, -77.0353);
    }

    @Test
    public void moonriseAndMoonsetAtWashington() {
        Location washington = washington();
        long noon = utc(2024, 1, 25, 17, 0);
        // Rise 17:14 EST, set 07:40 EST (upper limb, standard refraction).
        assertNear(utc(2024, 1, 25, 22, 14),
                new AstroEvent(Almanac.Moon.class, -0.0145444099, noon, washington, 2).getTime(), 2);
        // The final argument 3 yields the set where 2 yielded the rise; EST is five hours behind
        // UTC, so 07:40 becomes 12:40 and 17:14 becomes 22:14.
        assertNear(utc(2024, 1, 25, 12, 40),
                new AstroEvent(Almanac.Moon.class, -0.0145444099, noon, washington, 3).getTime(), 2);
    }

    @Test
    public void eclipseSeenWhileTheMoonRisesOrSets() {
        // Lisbon, 2025-09-07: the moon rises at 18:56 UTC, after the maximum (18:12).
        Location lisbon = place(38.72, -9.14);
        Eclipse rising = Eclipse.eclipseAt(utc(2025, 9, 7, 18, 12), true);
        // The moon is still below the horizon at the maximum, so the local start moves to moonrise
        // while the local end stays at the umbra's end.
        assertNear(utc(2025, 9, 7, 18, 56), rising.getLocalStart(lisbon), 2);
        assertEquals(rising.getUmbraEnd(), rising.getLocalEnd(lisbon));

        // Quito, 2026-03-03: the moon sets at 11:24 UTC, before the maximum (11:34).
        Location quito = place(-0.18, -78.47);
        Eclipse setting = Eclipse.eclipseAt(utc(2026, 3, 3, 11, 34), true);
        // Here the order flips: the start is unchanged, and moonset cuts the end short.
        assertEquals(setting.getUmbraStart(), setting.getLocalStart(quito));
        assertNear(utc(2026, 3, 3, 11, 24), setting.getLocalEnd(quito), 2);
    }

    @Test
    public void eveningCrescentLitTowardTheSetSun() {
        // 2024-04-10 00:30 UTC, crescent low in the west-northwest: the bright limb's position
        // angle (245.1) and the parallactic angle (51.2) put the lit side 14 degrees right of
        // straight down on screen, which the picture's rotation (lit side down unrotated) gives.
        MoonPhase phase = new MoonPhase(utc(2024, 4, 10, 0, 30), washington());
        // The tolerance is 2 degrees; 346.1 is 360 minus 13.9, and 13.9 is 245.1 minus 51.2 minus
        // 180.
        assertEquals(346.1, phase.rotationFor(context, washington()), 2);
    }

    @Test
    public void firstQuarterIsHalfLit() {
        MoonPhase phase = new MoonPhase(utc(2024, 4, 15, 19, 13));
        assertEquals(0.5, phase.illumination(), 0.005);
        // An illumination of about 0.5 shows as 50 in the text form, placed before the phase name.
        assertEquals("50 % (First quarter)", phase.describe(context, MoonPhase.DisplayMode.TEXT_AND_PERCENTAGE));
    }
}
