/*
 * Pairs an optional location with an optional display name and notifies name listeners when the
 * name changes. setLocation, setPlace and clear all go through updateLocation. That method copies
 * the incoming fix and decides whether anything changed. When the place has a location but no
 * name, it starts a background reverse lookup whose result comes back through onNameResolved;
 * otherwise it broadcasts the name. lastName holds the previous name so an unchanged name is not
 * broadcast again. Only the name and location pass through a Parcel.
 */
package dev.raltelio.geo;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import dev.raltelio.BaseApplication;
import dev.raltelio.BaseApplication.LoggingConfig;
import dev.raltelio.geo.LocationUtils.OnNameResolvedListener;

import geocoding.ReverseGeocoder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.bitmap.MiscUtils;

public class NamedPlace implements Parcelable, OnNameResolvedListener {
    private static final LoggingConfig debug = BaseApplication.debugState;

    /**
     * Listeners are keys with a placeholder value. The map is concurrent so broadcastName can
     * remove a failing listener during iteration.
     */
    private final Map<OnNameResolvedListener,Integer> nameListeners =
        new ConcurrentHashMap<>();

    /**
     * Constructors and updateLocation store copies of incoming fixes, and getLocation hands out a
     * copy.
     */
    private Location location;
    /**
     * lastName is the name from the previous update or resolution; it is compared to decide
     * whether to broadcast.
     */
    private String name, lastName;
    /**
     * Set when a lookup produced no name, which stops resolveName from trying again.
     * updateLocation resets it before starting a new lookup.
     */
    boolean nameMissing = false;

    /**
     * Listeners and lastName are not copied; nameMissing is copied explicitly because the
     * delegated constructor leaves it false.
     */
    public NamedPlace(NamedPlace copyMe) {
        this(copyMe.name, copyMe.location);
        nameMissing = copyMe.nameMissing;
    }

    public NamedPlace() {
        this(((String) null), ((Location) null));
    }

    /**
     * The name is the formatted address, and the fix is built from the address coordinates with no
     * altitude.
     */
    public NamedPlace(String provider, Address address) {
        this(addressToName(address), LocationUtils
                .createLocationNoAltitude(address.getLatitude(), address
                        .getLongitude(), provider));
    }

    public NamedPlace(String name, Location location) {
        this.name = name;

        // A fix with a NaN coordinate is stored as no location.
        if (location != null
                && !Double.isNaN(location.getLatitude())
                && !Double.isNaN(location.getLongitude())) {
            this.location = new Location(location);
        } else {
            this.location = null;
        }
    }

    public static String addressToName(Address address) {
        if (address == null) {
            return null;
        }

        return LocationUtils.formatAddress(address, false);
    }

    @Override
    public void onNameResolved(final String placename) {
        name = placename;
        // An empty result marks the name as missing, so later resolveName calls do not repeat the
        // lookup.
        nameMissing = TextUtils.isEmpty(name);

        // Only a changed name is broadcast: resolving "Paris" twice notifies listeners once.
        if (!TextUtils.equals(lastName, name)) {
            broadcastName();
        }
        lastName = name;
    }

    /**
     * @return true if the location or name changed
     */
    public boolean setLocation(Location location, boolean broadcast) {
        return updateLocation(null, location, broadcast);
    }

    /**
     * @return true if the location or name changed
     */
    public boolean setPlace(NamedPlace place, boolean broadcast) {
        return updateLocation(place.name, place.location, broadcast);
    }

    public void setProvider(String provider) {
        if (hasLocation()) {
            location.setProvider(provider);
        }
    }

    /***** Parcelable *****/

    public static final Creator<NamedPlace> CREATOR = new Creator<NamedPlace>() {
        @Override
        public NamedPlace createFromParcel(Parcel in) {
            // Fields are read in the order writeToParcel writes them, name first and then
            // location; nameMissing and listeners are not carried.
            return new NamedPlace(
                    in.readString(),
                    (Location) in.readParcelable(Location.class.getClassLoader()));
        }

        @Override
        public NamedPlace[] newArray(int size) {
            return new NamedPlace[size];
        }
    };

    /***** Object *****/

    public NamedPlace addNameListener(OnNameResolvedListener listener) {
        if (debug.enabled)
            Log.d(NamedPlace.class.getSimpleName(),
                    "addNameListener " + listener);

        nameListeners.put(listener, 0);

        return this;
    }

    /**
     * @param loc can be null
     * @return true if the location or name changed, or broadcast was forced
     */
    protected boolean updateLocation(String newName, Location loc, boolean broadcast)
    {
        boolean changed = false;
        // A forced broadcast or a different fix replaces both location and name. For an unchanged
        // fix, the name becomes newName only if the current name is empty or newName is not empty,
        // so a null newName never erases a known name.
        if (broadcast || !isSameLocation(loc)) {
            changed = true;
            if (loc == null) {
                location = null;
            } else {
                location = new Location(loc);
            }
            name = newName;
        } else if (TextUtils.isEmpty(name) || !TextUtils.isEmpty(newName)) {
            name = newName;
        }

        // When the place has a location but an empty name, a lookup starts in place of
        // broadcasting an empty name; its result broadcasts later through onNameResolved.
        if (broadcast || !TextUtils.equals(lastName, name)) {
            changed = true;
            if (TextUtils.isEmpty(name) && hasLocation()) {
                nameMissing = false;
                // If BaseApplication.instance is null, resolveName starts no lookup.
                resolveName(BaseApplication.instance,false);
            } else {
                broadcastName();
            }
        }
        lastName = name;

        return changed;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof NamedPlace)) return false;

        NamedPlace place = (NamedPlace)o;
        // Two located places are equal when both coordinates differ by less than 0.0001 degrees.
        // Otherwise equality falls back to identity.
        if (hasLocation() && place.hasLocation()) {
            return (Math.abs(location.getLatitude() - place.location.getLatitude())
                              < 0.0001)
                   && (Math.abs(location.getLongitude() - place.location.getLongitude())
                              < 0.0001);
        } else {
            return super.equals(o);
        }
    }

    protected void broadcastName() {
        if (debug.enabled)
            Log.d(NamedPlace.class.getSimpleName(),
                        "broadcastName: " + name + " to " + nameListeners.values());

        // A listener that throws is removed so the others still receive the name.
        for (OnNameResolvedListener listener : nameListeners.keySet()) {
            try {
                listener.onNameResolved(name);
            } catch (Exception ex) {
                ex.printStackTrace();
                nameListeners.remove(listener);
            }
        }
    }

    /**
     * Forget the location name and address, and return these to unknown.
     */
    public void clear() {
        // Passing an empty place with a forced broadcast makes listeners hear the null name, even
        // if the place was already empty.
        setPlace(new NamedPlace(), true);
    }

    /** Clears the location without forcing a broadcast. */
    protected void setUnknownLocation () {
        setLocation(null, false);
    }

    public float distanceTo(Location l) {
        // A missing location on either side gives infinity, which compares as farther than any
        // real distance.
        if (l == null || !hasLocation()) {
            return Float.POSITIVE_INFINITY;
        }

        return location.distanceTo(l);
    }

    public float distanceToPlace(NamedPlace p) {
        return distanceTo(p.location);
    }

    public String getName() {
        return TextUtils.isEmpty(name) ? null : name;
    }

    public double getLatitude() {
        if (!hasLocation()) {
            return Double.NaN;
        }
        return location.getLatitude();
    }

    public Location getLocation() {
        return hasLocation() ? new Location(location) : null;
    }

    public double getLongitude() {
        if (!hasLocation()) {
            return Double.NaN;
        }
        return location.getLongitude();
    }

    /**
     * Returns the stored name, or its short form, right away. When that is empty, the place has a
     * location and no earlier lookup failed, it returns null and starts a background lookup whose
     * result arrives later through onNameResolved.
     */
    public final String resolveName(Context context, boolean returnShortName) {
        String name;

        if (returnShortName) {
            name = getShortName();
        } else {
            name = getName();
        }

        if (debug.enabled)
            Log.d(NamedPlace.class.getSimpleName(),
                    "getName: " + name);

        if (TextUtils.isEmpty(name)
                && hasLocation()
                && !nameMissing) {
            name = null;

            if (context != null) {
                if (Looper.myLooper() == null) {
                    Looper.prepare();
                }

                new MiscUtils.BackgroundTask
                        (context instanceof Activity ? (Activity) context : null)
                {
                    @Override
                    protected Object compute(Object[] args) {
                        return lookupName((Context[]) args);
                    }

                    @Override
                    protected void onResult(Object result) {
                        // Without an activity this runs on the worker; listeners update views.
                        new Handler(Looper.getMainLooper()).post(() -> applyName((String) result));
                    }

                    protected void applyName(String result) {
                        NamedPlace.this.onNameResolved(result);
                    }

                    protected String lookupName (Context... args) {
                        String ret = null;

                        // The lookup holds the place's lock and checks again, so a name that
                        // arrived meanwhile is returned as is, and a place already marked missing
                        // returns null.
                        synchronized (NamedPlace.this) {
                            if (NamedPlace.this.nameMissing) {
                                return null;
                            } else if (!TextUtils.isEmpty(nameOf(NamedPlace.this))) {
                                return nameOf(NamedPlace.this);
                            }

                            if (debugLog().enabled)
                                Log.d(NamedPlace.class.getSimpleName(), "lookupName");

                            Address address = null;
                            // args[0] is the context handed to execute, and no lookup is made
                            // without it.
                            if (NamedPlace.this.hasLocation() && args[0] != null) {
                                address = ReverseGeocoder.getAddress(
                                        args[0]
                                        , locationOf(NamedPlace.this).getLatitude()
                                        , locationOf(NamedPlace.this).getLongitude());
                            }

                            // No address leaves ret null, and onNameResolved then sets
                            // nameMissing.
                            if (address != null) {
                                ret = addressToName(address);
                            }

                            return ret;
                        }
                    }
                }.execute(new Context[]{context});
            }
        }

        return name;
    }

    public String getProvider() {
        // A place without a location reports "manual", so checks for "manual" also match an empty
        // place.
        return hasLocation() ? location.getProvider() : "manual";
    }

    public String getShortName() {
        String name = null;
        if (!TextUtils.isEmpty(this.name)) {
            // Keeps the part before the first comma: "Springfield, IL" gives "Springfield", and a
            // name that starts with a comma gives null.
            name = this.name.split(",")[0];
            if (TextUtils.isEmpty(name)) {
                name = null;
            }
        }
        return name;
    }

    @Override
    public String toString() {
        return "'" + name + "': " + location;
    }

    /** Whether we have a lat+lon. */
    public boolean hasLocation() {
        return location != null
                && !Double.isNaN(location.getLatitude())
                && !Double.isNaN(location.getLongitude());
    }

    public boolean hasName() {
        return !TextUtils.isEmpty(name);
    }

    public boolean isSameLocation(Location l) {
        return LocationUtils.isSameLocation(location, l);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeParcelable(location, flags);
    }

    /**
     * @return Whether the other place has a location that counts as the
     * same as ours.
     */
    public boolean isSamePlace(NamedPlace p) {
        // A place without a location never counts as the same, even when neither place has one.
        if (p.hasLocation()) {
            return LocationUtils.isSameLocation(location, p.location);
        } else {
            return false;
        }
    }

    public NamedPlace removeNameListener(OnNameResolvedListener listener) {
        if (debug.enabled)
            Log.d(NamedPlace.class.getSimpleName(),
                    "removeNameListener " + listener);

        nameListeners.remove(listener);
        return this;
    }

    /**
     * @see NamedPlace#location
     */
    static Location locationOf(NamedPlace place) {
        // This and nameOf give the lookup task inside resolveName access to the enclosing place's
        // fields.
        return place.location;
    }

    /**
     * @see NamedPlace#name
     */
    static String nameOf(NamedPlace place) {
        return place.name;
    }

    static LoggingConfig debugLog() {
        return debug;
    }
}
