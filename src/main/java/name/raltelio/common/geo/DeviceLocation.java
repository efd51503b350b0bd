package name.raltelio.common.geo;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import name.raltelio.common.AppSettings;
import name.raltelio.common.ContextHolder;
import name.raltelio.common.PermissionEvent;
import name.raltelio.common.PermissionRequestor;
import name.raltelio.common.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * default location for the device, restored from preferences initially
 */
public class DeviceLocation extends NamedPlace implements GeoUtils.PlaceChangeListener {

    private static final AppSettings.DebugFlags debug2 = AppSettings.debug;
    private static DeviceLocation instance;

    private final Context context;
    private LocationSource locator;
    private SharedPreferences prefs;

    // reference-counted listeners, counted per update frequency
    private static final int MID = 1;
    private static final int IMMEDIATE = 2; // also triggers a permission request when needed
    /**
     * Indexed by the frequency passed to startUpdates and stopUpdates; slot 0 is counted but never
     * makes listeners active, since only MID and IMMEDIATE are summed.
     */
    private static final int[] listenerCounts = new int[3];
    /**
     * Used as a concurrent set; the value is always 0. Removing entries while broadcastLocation
     * iterates the key set does not throw.
     */
    private static final Map<GeoUtils.PlaceChangeListener, Integer> listeners
            = new ConcurrentHashMap<>();

    private DeviceLocation(Context context) {
        // app context, to prevent memory leak
        if (!(context instanceof Application))
            context = context.getApplicationContext();
        this.context = context;
        AppSettings.context = context;
    }

    private void broadcastLocation() {
        final Location location = getLocation();
        if (debug2.enabled)
            Log.d(TAG, "broadcastLocation: " + location);
        // A listener that throws is dropped, so one failing listener cannot stop the rest or the
        // intent broadcast.
        for (GeoUtils.PlaceChangeListener listener : listeners.keySet()) {
            try {
                listener.onPlaceChanged(this);
            } catch (Exception e) {
                e.printStackTrace();
                // remove the offending listener
                listeners.remove(listener);
            }
        }
        // restrict the broadcast to our own package
        final Intent intent = new Intent(ACTION_GEO_LOCATION_CHANGE)
                .setPackage(context.getPackageName())
                .putExtra("location", location);
        context.sendBroadcast(intent);
    }

    private synchronized DeviceLocation updateTracking() {
        // initialize prefs if not yet done
        if (this.prefs == null)
            this.prefs = getPrefs(context);
        // With active listeners this checks fine location; with none it checks background location
        // on Android Q and later.
        if (!hasLocationPermission(context, hasActiveListeners())) {
            // we don't have permission to listen
            // we will try in the future by listening to the permission event
            final boolean registered = EventBus.getDefault().isRegistered(this);
            if (!registered)
                EventBus.getDefault().register(this);

            // Only IMMEDIATE listeners may bring up the permission screen; MID listeners wait for
            // a permission event.
            if (listenerCounts[IMMEDIATE] > 0)
                requestPermission(context);

            return this;
        }

        // fresh location updates are needed only while there are MID or IMMEDIATE listeners
        if (listenerCounts[IMMEDIATE] + listenerCounts[MID] > 0)
            requestUpdate();

        return this;
    }

    /**
     * Get an instance of the app's device location
     */
    public static synchronized DeviceLocation getInstance(Context context) {
        // init reads and may clear the instance field, so the field must be assigned before init
        // runs.
        if (instance == null) {
            instance = new DeviceLocation(context);
            instance.init();
        }
        return instance;
    }

    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(getPrefsName(context), Context.MODE_PRIVATE);
    }

    public static String getPrefsName(Context context) {
        return context.getPackageName() + "_location";
    }

    private void init() {
        prefs = getPrefs(context);

        // The place only changes when the saved location differs from the current one.
        loadFromPrefs(false);
        // reset any place that was saved but we now can't access
        if (!MANUAL.equals(instance.getProvider()) && !hasLocationPermission(context, true))
            instance.clear();

        // Runs even after clear, so a cached or fresh automatic fix can replace the cleared place.
        startLocating();
    }

    private void startLocating() {
        // Without permission the locator stays null; requestUpdate retries startLocating later.
        if (!hasLocationPermission(context, hasActiveListeners())) {
            if (debug2.enabled)
                Log.w(TAG, "App doesn't have location permission");
            if (listenerCounts[IMMEDIATE] > 0)
                requestPermission(context);

            return;
        } else {
            this.locator = LocationSource.from(context);
        }

        if (GeoUtils.isProviderAllowed(AUTO, prefs, context.getResources())) {
            // A cached fix is used at once; a request is made only when the cache is empty.
            final Location location = LocationSource.cache.get();
            if (location != null)
                updateLocation(location, false);
            else
                locator.request(this, true);
        }
    }

    private boolean hasActiveListeners() {
        return listenerCounts[IMMEDIATE] + listenerCounts[MID] > 0;
    }

    public static boolean hasLocationPermission(Context context, boolean continuous) {
        // Passive use on Android Q and later needs background permission; otherwise fine
        // permission is needed. A coarse-only grant fails both checks.
        if (!continuous && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return PermissionRequestor.Companion.isGranted(context, ACCESS_BACKGROUND_LOCATION);
        } else {
            return PermissionRequestor.Companion.isGranted(context, ACCESS_FINE_LOCATION);
        }
    }

    private void loadFromPrefs(boolean updatePrefs) {
        // 999 lies outside both valid ranges (latitude ±90, longitude ±180), so it marks a missing
        // key or an unparsable string.
        double lat = 999, lon = 999;
        // load and validate the prefs saved location
        try {
            lat = Double.parseDouble(prefs.getString("latitude", "999"));
        } catch (Exception e) {
            /* ignored */
        }
        try {
            lon = Double.parseDouble(prefs.getString("longitude", "999"));
        } catch (Exception e) {
            /* ignored */
        }
        String locationType = PREFS;
        if (lat == 999 || lon == 999) {
            locationType = null;
        } else {
            if (debug2.enabled)
                Log.v(TAG, "loaded location from preference: " + lat + ", " + lon);
            // fix up any provider that's invalid or not allowed
            final String savedType = prefs.getString("provider", PREFS);
            // Saved "manual" stays manual; any other allowed provider becomes "prefs". A
            // disallowed provider falls back to manual if allowed, or else the location is
            // discarded.
            if (GeoUtils.isProviderAllowed(savedType, prefs, context.getResources())) {
                // only MANUAL is kept; any other saved location is marked as coming from prefs
                if (MANUAL.equals(savedType))
                    locationType = savedType;
            } else if (GeoUtils.isProviderAllowed(MANUAL, prefs, context.getResources())) {
                locationType = MANUAL;
            } else {
                // discard the saved location
                lon = lat = 999;
                locationType = savedType;
            }
        }
        if (lat != 999 && lon != 999) {
            final String placeName = prefs.getString("placename", null);
            final NamedPlace namedPlace = new NamedPlace(placeName,
                    GeoUtils.createLocation(lat, lon, locationType));
            setPlace(namedPlace, updatePrefs);
        }
        // Also clears whatever location the instance held before the reload.
        if (lat == 999 || lon == 999)
            clearLocation();

        if (debug2.enabled)
            Log.d(TAG, "loadFromPrefs: " + this);
    }

    private DeviceLocation requestUpdate() {
        // Starts the locator lazily; if permission is still missing it stays null and no request
        // is made.
        if (locator == null)
            startLocating();
        if (locator != null)
            locator.request(this, true); // ask for a fresh location
        return this;
    }

    /**
     * reloads the saved location from preferences, creating the instance if needed
     *
     * @return instance of the DeviceLocation
     */
    public static synchronized DeviceLocation reload(Context context) {
        if (debug2.enabled)
            Log.d(TAG, "reload");
        // A new instance already loads prefs and starts locating in init.
        if (instance == null) {
            getInstance(context);
        } else {
            instance.loadFromPrefs(false);
            if (hasLocationPermission(context, true))
                instance.startLocating();
            else if (!MANUAL.equals(instance.getProvider()))
                instance.clear();
        }
        return instance;
    }

    // ask for permission: ACCESS_FINE_LOCATION
    public static void requestPermission(Context context) {
        if (debug2.enabled)
            Log.d(TAG, "requestPermission");
        // Only fine location is requested; a coarse-only grant still opens the request screen.
        if (!PermissionRequestor.hasPermission(new ContextHolder(context), ACCESS_FINE_LOCATION)) {
            final Intent intent = new Intent(context, PermissionRequestor.class)
                    .putExtra("rationale", context.getString(
                            R.string.location_rationale,
                            context.getString(R.string.app_name)
                    ));
            final boolean isActivity = (context instanceof Activity);
            // Starting an activity from a non-activity context needs a new task.
            if (!isActivity)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            if (isActivity)
                ((Activity) context).overridePendingTransition(0, 0);
        }
    }

    /**
     * Register an interested PlaceChangeListener. DeviceLocation is a singleton, but
     * PlaceChangeListener may be tied to a specific context
     *
     * @param listener  listener interested in location change
     * @param frequency index of the listener count to increment (see MID, IMMEDIATE)
     * @return the instance for chaining
     */
    public static DeviceLocation startUpdates(Context context, GeoUtils.PlaceChangeListener listener, int frequency) {
        if (debug2.enabled)
            Log.d(TAG, "startUpdates: " + listener);
        // Only the first registration of a listener is counted; registering it again with another
        // frequency does not move it to the other count.
        if (!listeners.containsKey(listener))
            // increase listener count
            ++listenerCounts[frequency];
        listeners.put(listener, 0);

        getInstance(context);

        return instance.updateTracking();
    }

    /**
     * Remove an interested PlaceChangeListener. DeviceLocation is a singleton, but
     * PlaceChangeListener may be tied to a specific context
     *
     * @param listener  listener no longer interested
     * @param frequency index of the listener count to decrement (see MID, IMMEDIATE)
     */
    public static void stopUpdates(Context context, GeoUtils.PlaceChangeListener listener, int frequency) {
        if (debug2.enabled)
            Log.d(TAG, "stopUpdates: " + listener);
        // Only a listener that was registered is counted down; clamped at 0.
        if (listeners.remove(listener) != null)
            listenerCounts[frequency] =
                    Math.max(0, listenerCounts[frequency] - 1);
        // Location updates stop once no MID or IMMEDIATE listener remains, even if slot-0
        // listeners are still registered.
        if (listenerCounts[IMMEDIATE] + listenerCounts[MID] <= 0)
            getInstance(context).removeUpdates();

        // If no more listeners in this process, stop listening to permission events
        if (listeners.isEmpty()) {
            final EventBus defaultBus = EventBus.getDefault();
            if (defaultBus.isRegistered(getInstance(context)))
                defaultBus.unregister(getInstance(context));
        }
    }

    private DeviceLocation removeUpdates() {
        if (locator != null)
            locator.remove(this);
        return this;
    }

    /**
     * @param andPermission passed on to hasLocationPermission
     * @return true if a manual location is set or the permission checks out
     */
    public boolean canAccessLocation(boolean andPermission) {
        // A manually set location needs no location permission.
        if (hasLocation() && MANUAL.equals(getProvider()))
            return true;
        return hasLocationPermission(context, andPermission);
    }

    /**
     * Call this to record a change to the location in preferences
     *
     * @return ourself, for chaining
     */
    public NamedPlace saveLocation() {
        final Location location = getLocation();
        if (debug2.enabled)
            Log.d(TAG, "saveLocation: " + location);
        // record the last known location globally
        final Editor editor = prefs.edit();
        // Removing the keys makes loadFromPrefs read the 999 default and treat the location as
        // missing.
        if (location == null) {
            editor.remove("provider").remove("latitude").remove("longitude");
        } else {
            // Stored as strings because loadFromPrefs parses strings.
            editor.putString("provider", getProvider())
                    .putString("latitude", String.valueOf(location.getLatitude()))
                    .putString("longitude", String.valueOf(location.getLongitude()));
        }
        editor.apply();
        return this;
    }

    /**
     * Call this to record a change of name to preferences
     *
     * @return ourself, for chaining
     */
    public NamedPlace saveName() {
        if (debug2.enabled)
            Log.d(TAG, "saveName: " + getName());
        // record the last known name globally
        final Editor editor = prefs.edit();
        if (hasName())
            editor.putString("placename", getName());
        else
            editor.remove("placename");
        editor.apply();
        return this;
    }

    @Override
    protected boolean updatePlace(String name, Location location, boolean alwaysTrigger) {
        // Prefs are written and listeners notified only when the place actually changed or the
        // change was forced.
        if (super.updatePlace(name, location, alwaysTrigger)) {
            saveName();
            saveLocation();
            broadcastLocation();
            return true;
        }
        return false;
    }

    @Override
    public void onPlaceChanged(NamedPlace place) {
        // Places from providers the prefs do not allow are ignored; GeoUtils.shouldUpdate decides
        // the rest using the listener state.
        if (!GeoUtils.isProviderAllowed(place.getProvider(), prefs, context.getResources()))
            return;
        if (GeoUtils.shouldUpdate(getLocation(), place.getLocation(), hasActiveListeners()))
            setPlace(place, false);
    }

    @Override
    public void onNameResolved(String name) {
        super.onNameResolved(name);
        if (debug2.enabled)
            Log.d(TAG, "onReverseGeocodeCompleted: " + name);
        saveName();
    }

    @Subscribe
    public void onEvent(PermissionEvent event) {
        // One-shot: after any result for fine or coarse location the instance unregisters. A
        // denial leaves tracking off until updateTracking registers again.
        if (event.getPermission().equals(ACCESS_FINE_LOCATION) || event.getPermission().equals(ACCESS_COARSE_LOCATION)) {
            if (event.getResult() == PackageManager.PERMISSION_GRANTED)
                updateTracking();
            EventBus.getDefault().unregister(this);
        }
    }

    @Override // NamedPlace
    public Location getLocation() {
        // Reading the location can change the place from the cache, which in turn saves prefs and
        // broadcasts.
        if (hasLocationPermission(context, true) && GeoUtils.isProviderAllowed(AUTO, prefs, context.getResources())) {
            final Location location = LocationSource.cache.get();
            if (location != null)
                updateLocation(location, false);
        }
        return super.getLocation();
    }

    private static final String MANUAL = "manual";
    private static final String AUTO = "auto";
    private static final String PREFS = "prefs";
    private static final String ACTION_GEO_LOCATION_CHANGE = "name.raltelio.common.geo.action.GEO_LOCATION_CHANGE";
    private static final String TAG = "DeviceLocation";
}
