package geozone;

import android.location.Location;

import org.joda.time.DateTimeZone;

/**
 * A place and time zone that alarms are computed for. Stored by id with each alarm.
 */
public interface Geozone {
    Integer getId();

    DateTimeZone getTimeZone();

    Location getLocation();

    boolean isFixed();
}
