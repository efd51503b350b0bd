/*
 * Holds a body's time in milliseconds and its eclipse coordinates, and caches a date key from that
 * time the first time it is requested.
 */
package app.moonphase;

import app.time.TimeFormatter;
import dev.raltelio.astro.EclipseCoords;

@SuppressWarnings("WeakerAccess")
public abstract class AstroBody {

    private int cachedJulianDay = 0;

    public long timeMillis;
    public EclipseCoords coords;

    public int getJulianDay() {
        // Zero marks "not yet computed", so later changes to timeMillis are not picked up once a
        // nonzero key is cached.
        if (cachedJulianDay == 0) {
            cachedJulianDay = TimeFormatter.dateKeyFromMillis(timeMillis);
        }
        return cachedJulianDay;
    }
}
