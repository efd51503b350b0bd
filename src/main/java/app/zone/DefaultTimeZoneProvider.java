package app.zone;

import org.joda.time.DateTimeZone;

/**
 * The device's time zone, as Joda-Time sees it.
 */
public final class DefaultTimeZoneProvider {
    private DefaultTimeZoneProvider() {
    }

    public static DateTimeZone current() {
        return DateTimeZone.getDefault();
    }
}
