package app.moon;

import android.content.Context;
import android.location.Location;

import org.joda.time.DateTimeZone;

import app.zone.DefaultTimeZoneProvider;
import dev.raltelio.geo.DeviceLocation;
import geozone.Geozone;

/**
 * The app's one geozone: moon and sun events are computed for the device's place, in the
 * device's time zone.
 */
public class MoonImageSource implements Geozone {
    private final Context context;

    public MoonImageSource(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public Integer getId() {
        return 0;
    }

    @Override
    public DateTimeZone getTimeZone() {
        return DefaultTimeZoneProvider.current();
    }

    @Override
    public Location getLocation() {
        return DeviceLocation.getInstance(context).getLocation();
    }

    /**
     * Tied to the observer's place, so rise and set alarms need its location.
     */
    @Override
    public boolean isFixed() {
        return true;
    }
}
