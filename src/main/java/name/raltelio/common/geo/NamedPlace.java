package name.raltelio.common.geo;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import name.raltelio.common.AppSettings;
import name.raltelio.common.AsyncHelper;

public class NamedPlace implements Parcelable, GeoUtils.NameListener {

    private static final AppSettings.DebugFlags debug = AppSettings.debug;
    private Location location;
    /**
     * Once set, no more reverse geocoding is started until a new location resets it.
     */
    boolean nameUnavailable = false;

    public NamedPlace() {
        this((String) null, (Location) null);
    }

    public static String formatAddress(Address address) {
        if (address == null)
            return null;
        return GeoUtils.addressToString(address, false);
    }

    // Check if we're the same location, without accounting for name
    // Return false if the other location is unavailable
    public boolean isSameLocation(NamedPlace otherPlace) {
        if (otherPlace.hasLocation())
            return GeoUtils.sameLocation(location, otherPlace.location);
        return false;
    }

    private String name, lastName;
    /**
     * Used as a concurrent set; the value is always 0. Iterating the keys in broadcastName
     * tolerates removal.
     */
    private final Map<GeoUtils.NameListener, Integer> nameListeners = new ConcurrentHashMap<>();

    // remove listener
    public NamedPlace removeNameListener(GeoUtils.NameListener listener) {
        if (debug.enabled)
            Log.d(TAG, "removeNameListener " + listener);
        this.nameListeners.remove(listener);
        return this;
    }

    public boolean updateLocation(Location location, boolean alwaysTrigger) {
        // no name given: the old name is kept if the location is unchanged
        return updatePlace(null, location, alwaysTrigger);
    }

    // Set the Place to the specified place
    public boolean setPlace(NamedPlace place, boolean alwaysTrigger) {
        return updatePlace(place.name, place.location, alwaysTrigger);
    }

    public void setProvider(String provider) {
        if (hasLocation())
            location.setProvider(provider);
    }

    // add listener
    public NamedPlace addNameListener(GeoUtils.NameListener listener) {
        if (debug.enabled)
            Log.d(TAG, "addNameListener " + listener);
        this.nameListeners.put(listener, 0);
        return this;
    }

    /**
     * Returns true when the location changed, the name changed, or alwaysTrigger is set.
     */
    protected boolean updatePlace(String whatName, Location where, boolean alwaysTrigger) {
        boolean changed = true;
        final boolean locationChanged;
        if (!alwaysTrigger && matchesLocation(where)) {
            // Same location: keep the old name unless we have none or a new one is given
            if (TextUtils.isEmpty(name) || !TextUtils.isEmpty(whatName))
                name = whatName;
            locationChanged = false;
        } else {
            // The location is a change (or forced)
            if (where == null)
                this.location = null;
            else
                this.location = new Location(where);
            name = whatName;
            locationChanged = true;
        }
        // Same name and not forced: the result depends only on whether the location changed.
        if (!alwaysTrigger && TextUtils.equals(lastName, name)) {
            changed = locationChanged;
        } else if (TextUtils.isEmpty(name) && hasLocation()) {
            // no name yet: start a lookup
            nameUnavailable = false;
            getDisplayName(AppSettings.context, false);
        } else {
            // broadcast the new name, even if empty
            broadcastName();
        }
        // lastName holds the name last seen, so an unchanged name is not broadcast again.
        lastName = name;
        return changed;
    }

    @Override
    public boolean equals(Object obj) {
        // a relaxed sort of equality test that ignores everything but a rough location
        if (this == obj)
            return true;
        if (!(obj instanceof NamedPlace))
            return false;
        NamedPlace that = (NamedPlace) obj;
        // 0.0001 degrees is about 11 m of latitude.
        if (hasLocation() && that.hasLocation())
            // resolution of 1 part in 10,000 is insignificant
            return Math.abs(location.getLatitude() - that.location.getLatitude()) < 0.0001 &&
                    Math.abs(location.getLongitude() - that.location.getLongitude()) < 0.0001;
        // fall back to identity when either location is missing
        return super.equals(obj);
    }

    protected void broadcastName() {
        if (debug.enabled)
            Log.d(TAG, "broadcastName: " + name + " to " + nameListeners.values());
        for (GeoUtils.NameListener listener : nameListeners.keySet()) {
            try {
                listener.onNameResolved(name);
            } catch (Exception e) {
                e.printStackTrace();
                // remove the offending listener
                nameListeners.remove(listener);
            }
        }
    }

    public void clear() {
        // Forced, so listeners hear the empty name even if the place was already empty.
        setPlace(new NamedPlace(), true);
    }

    protected void clearLocation() {
        updateLocation(null, false);
    }

    // save the name
    @Override
    public void onNameResolved(String name) {
        this.name = name;
        // an empty result means no name could be found
        nameUnavailable = TextUtils.isEmpty(name);
        if (!TextUtils.equals(lastName, this.name))
            broadcastName();
        lastName = this.name;
    }

    public float distanceToLocation(Location otherLocation) {
        if (otherLocation == null || !hasLocation())
            return Float.POSITIVE_INFINITY;
        return this.location.distanceTo(otherLocation);
    }

    public float distanceToPlace(NamedPlace otherPlace) {
        return distanceToLocation(otherPlace.location);
    }

    public String getName() {
        // Empty names are reported as null.
        return TextUtils.isEmpty(name) ? null : name;
    }

    public double getLatitude() {
        return hasLocation() ? location.getLatitude() : Double.NaN;
    }

    // return a copy of the location
    public Location getLocation() {
        // Returns a copy, so callers cannot change this place's location.
        return hasLocation() ? new Location(location) : null;
    }

    public double getLongitude() {
        return hasLocation() ? location.getLongitude() : Double.NaN;
    }

    public final String getDisplayName(Context context, boolean shortenTown) {
        String name = shortenTown ? getShortName() : getName();
        if (debug.enabled) Log.d(TAG, "getName: " + name);
        // Geocodes only when there is no name, there is a location, and no earlier lookup came
        // back empty.
        if (TextUtils.isEmpty(name) && hasLocation() && !nameUnavailable) {
            if (context == null)
                return null;
            // perform reverse geocode for name
            if (Looper.myLooper() == null)
                Looper.prepare();
            // This task will find the name and call us back with the result
            new AsyncHelper.GeocodeTask<Context, Void, String>(context instanceof Activity ? (Activity) context : null) {
                @Override
                protected String doInBackground(Context... params) {
                    // Lookups for one place run one at a time, so a later one can see a name set
                    // by an earlier one.
                    synchronized (NamedPlace.this) {
                        if (nameUnavailable)
                            return null;
                        // doublecheck if it was set in other thread
                        if (!TextUtils.isEmpty(NamedPlace.this.name))
                            return NamedPlace.this.name;
                        if (debug.enabled)
                            Log.d(TAG, "lookupName");
                        final Address address = hasLocation() && params[0] != null ?
                                Geocoding.lookup(params[0], location.getLatitude(), location.getLongitude()) :
                                null;
                        return address == null ? null : formatAddress(address);
                    }
                }

                @Override
                protected void onPostExecute(String value) {
                    onNameResolved(value);
                }
            }.execute(context);
        }
        // Returns at once with the current name, possibly null; the looked-up name arrives later
        // through onNameResolved.
        return name;
    }

    @Override
    public String toString() {
        return '\'' + name + "': " + location;
    }

    public String getProvider() {
        // A place without a location reports "manual".
        return hasLocation() ? location.getProvider() : MANUAL;
    }

    /**
     * @return only the first part of the full name, or null
     */
    public String getShortName() {
        if (TextUtils.isEmpty(name)) return null;
        // E.g. "Springfield, Ohio" gives "Springfield".
        String town = name.split(",")[0];
        return TextUtils.isEmpty(town) ? null : town;
    }

    // Parcelable access for the NamedPlace

    @Override
    public int describeContents() {
        return 0; // no special file types
    }

    private static final String MANUAL = "manual";

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        // Order must match createFromParcel: name first, then location.
        // A missing location is written as NaN coordinates, which the constructor reads as none.
        Location out = location;
        if (out == null) {
            out = new Location(MANUAL);
            out.setLatitude(Double.NaN);
            out.setLongitude(Double.NaN);
        }
        out.writeToParcel(dest, flags);
    }

    public boolean hasLocation() {
        // NaN coordinates count as no location.
        return location != null && !Double.isNaN(location.getLatitude()) && !Double.isNaN(location.getLongitude());
    }

    public boolean hasName() {
        return !TextUtils.isEmpty(name);
    }

    public boolean matchesLocation(Location where) {
        return GeoUtils.sameLocation(location, where);
    }

    public NamedPlace(NamedPlace otherPlace) {
        this(otherPlace.name, otherPlace.location);
        // inject current name state
        nameUnavailable = otherPlace.nameUnavailable;
    }

    // use the given location and name
    public NamedPlace(String name, Location where) {
        this.name = name;
        // must create deep copy of point (to get an immutable location)
        // but make sure we can nullify a location
        if (where == null || Double.isNaN(where.getLatitude()) || Double.isNaN(where.getLongitude()))
            this.location = null;
        else
            this.location = new Location(where);
    }

    public NamedPlace(String locationType, Address address) {
        this(formatAddress(address),
                GeoUtils.createLocation(address.getLatitude(), address.getLongitude(), locationType));
    }

    /* Parcelable access for the NamedPlace */

    public static final Creator<NamedPlace> CREATOR = new Creator<NamedPlace>() {
        public NamedPlace createFromParcel(Parcel in) {
            final String name = in.readString();
            final Location place = Location.CREATOR.createFromParcel(in);
            return new NamedPlace(name, place);
        }

        public NamedPlace[] newArray(int size) {
            return new NamedPlace[size];
        }
    };

    private static final String TAG = "NamedPlace";
}
