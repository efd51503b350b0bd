/*
 * Picks and supports a location-update source. Factory.createFor returns the fused delegate when
 * the fused provider exists and the location_gps_only preference is off, and the platform delegate
 * otherwise. Subclasses implement listener and receiver registration, using getUpdateInterval for
 * timing and createPendingIntent to route fixes through LocationReceiverProxy to a named receiver
 * class. The latest fix is kept in one static field shared by every instance and the Factory, and
 * parseLocation reads a fix back out of a delivered intent.
 */
package dev.raltelio.geo;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateUtils;

import com.google.android.gms.location.LocationResult;

public abstract class LocationUpdates {
    
    public static final Factory factory = new Factory();

    public static final class Factory {
        public Location parseLocation(Intent intent) {
            LocationResult result;
            // A fused-provider result is checked first; its last location is the newest fix in the
            // batch.
            if ((result = LocationResult.extractResult(intent)) != null) 
                return result.getLastLocation();
            // Platform-provider fixes come as a plain Location extra.
            return intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
        }
        
        public LocationUpdates createFor(Context context) {
            return LocationUtils.isProviderAvailable(context, "fused") && !DeviceLocation.getPrefs(context).getBoolean("location_gps_only", false)
                    ? new FusedLocationDelegate(context) : new PlatformLocationDelegate(context);
        }

        public Location getLastLocation() {
            return LocationUpdates.getLastLocation();
        }

        public void setLastLocation(Location location) {
            LocationUpdates.lastLocation = location;
        }

        private Factory() {}
    }
    private final Context context;
    /**
     * Static, so one value is shared by all delegates and can be read or set through the static
     * methods or the Factory.
     */
    private static Location lastLocation;
    
    public LocationUpdates(Context context) {
        // The application context is kept so a delegate never holds on to an activity.
        Context applicationContext = context.getApplicationContext();
        this.context = applicationContext;
    }

    public static Location getLastLocation() {
        return lastLocation;
    }

    public static void setLastLocation(Location location) {
        lastLocation = location;
    }

    public static LocationUpdates getInstance(Context context) {
        return LocationUpdates.factory.createFor(context);
    }

    public abstract void addListener(LocationUtils.OnPlaceListener onPlaceListener, boolean inForeground);

    /**
     * Emulates a default argument: bit 2 of defaultsMask means frequent was omitted, so it becomes
     * false. A non-null superMarker always throws.
     */
    public static void requestUpdatesDefaults(LocationUpdates source, Class receiver, boolean frequent, int defaultsMask, Object superMarker) {
        if (superMarker == null) {
            if ((defaultsMask & 2) != 0) {
                frequent = false;
            }

            source.requestUpdates(receiver, frequent);
        } else {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: requestUpdates");
        }
    }

    public abstract void removeUpdates(Class receiver);

    public abstract void removeListener(LocationUtils.OnPlaceListener onPlaceListener);

    public abstract void requestUpdates(Class receiver, boolean frequent);

    public void requestUpdates(Class receiver) {
        // Mask 2 marks frequent as omitted, so this overload always requests with frequent false.
        requestUpdatesDefaults(this, receiver, false, 2, null);
    }

    protected final Context getContext() {
        return this.context;
    }

    /**
     * Gives 60000 ms when frequent and 900000 ms otherwise.
     */
    protected final long getUpdateInterval(boolean frequent) {
        // The normal interval is fifteen times the frequent one.
        return frequent ? DateUtils.MINUTE_IN_MILLIS : 15 * DateUtils.MINUTE_IN_MILLIS;
    }

    protected final PendingIntent createPendingIntent(Class receiver) {
        // The data URI names the receiver class, so each receiver gets its own PendingIntent even
        // with request code 0, because PendingIntents whose data differ do not match. The intent
        // itself always targets LocationReceiverProxy.
        Intent intent = (new Intent("dev.raltelio.geo.action.GEO_LOCATION_CHANGE")).setClass(this.context, LocationReceiverProxy.class).setData(Uri.parse("component://" + (new ComponentName(this.context, receiver)).flattenToString()));
        // An extra flag is added from API 31.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent and replaces its extras, so repeated
        // requests for one receiver give the same PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this.context, 0, intent, flags | PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }
}
