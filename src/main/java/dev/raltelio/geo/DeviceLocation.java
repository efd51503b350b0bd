/*
 * Keeps one app-wide current location, restores it from a private preferences file, saves it there
 * on change, and passes each change to registered listeners and to a broadcast within the package.
 * Callers register through startUpdates and stopUpdates with an int that indexes listenerCounts.
 * Slots 1 and 2 decide whether locating runs and which permission is checked, and only slot 2
 * opens the permission screen. Fixes from LocationUpdates arrive in onPlaceUpdated, are filtered
 * by provider and quality, and reach updateLocation, which saves and broadcasts when something
 * changed. While permission is missing, the instance subscribes to the EventBus and calls refresh
 * again when fine or coarse location is granted.
 */
package dev.raltelio.geo;

import android.Manifest.permission;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.util.Log;

import dev.raltelio.BaseApplication;
import dev.raltelio.BaseApplication.LoggingConfig;
import dev.raltelio.PermissionRequestor;
import dev.raltelio.geo.LocationUtils.OnPlaceListener;

import events.PermissionResultEvent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import com.alrovik.moon.android.R;

import app.bitmap.PrefsWrapper;

/**
 The location of the device that it's running on, which we save in
 shared preferences.
 */
public class DeviceLocation extends NamedPlace implements OnPlaceListener {
    private static final LoggingConfig debug = BaseApplication.debugState;

    /**
     * Listeners are stored as keys, and startUpdates always puts 0 as the value. The map is
     * concurrent so broadcastLocation can drop a failing listener while iterating.
     */
    private static final Map<OnPlaceListener,Integer> listeners =
        new ConcurrentHashMap<>();

    /**
     * Created lazily under the class lock by getInstance; reload goes through it too.
     */
    private static DeviceLocation instance;

    /**
     * Set by initialize; refresh reloads it if it is still null.
     */
    private SharedPreferences prefs;
    private final Context context;
    /**
     * Stays null until startLocating runs with permission, which is why resumeLocating and
     * stopLocating check it.
     */
    private LocationUpdates source;

    /**
     * Number of distinct registered listeners for each index passed to startUpdates. The index
     * must be 0, 1 or 2, or the array access throws.
     */
    private static final int[] listenerCounts = new int[3];

    /**
     * getLocation may first take in a newer last-known fix. A listener that throws is removed so
     * the remaining listeners still receive the update.
     */
    private void broadcastLocation() {
        Location loc = getLocation();

        if (debug.enabled)
            Log.d(DeviceLocation.class.getSimpleName(),
                    "broadcastLocation: " + loc);

        for (OnPlaceListener listener : listeners.keySet()) {
            try {
                listener.onPlaceUpdated(this);
            } catch (Exception ex) {
                ex.printStackTrace();
                listeners.remove(listener);
            }
        }

        // setPackage keeps the broadcast inside this app.
        Intent intent = new Intent("dev.raltelio.geo.action.GEO_LOCATION_CHANGE")
                .setPackage(context.getPackageName())
                .putExtra("location", loc);
        context.sendBroadcast(intent);
    }

    /** Resumes updates if permitted, otherwise waits for a permission result. */
    private synchronized DeviceLocation refresh() {
        // Covers a call that comes before initialize has loaded prefs.
        if (prefs == null) {
            prefs = getPrefs(context);
        }
        boolean foreground = listenerCounts[1] > 0;
        boolean background = listenerCounts[2] > 0;
        // With any slot-1 or slot-2 listener, true is passed and only fine location is checked.
        // With none, false is passed, which on Android 10 and later also requires background
        // location.
        if (!hasPermission(context, foreground || background)) {
            // The guard is needed because EventBus throws when the same subscriber registers
            // twice. onEvent unregisters after the result arrives.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
            // Only background listeners open the permission screen here; foreground-only callers
            // just wait for a result event.
            if (background) {
                requestPermission(context);
            }
        } else {
            if (listenerCounts[1] + listenerCounts[2] > 0) {
                resumeLocating();
            }
        }
        return this;
    }

    /**
     * Construction and initialize run under the class lock, so only the first call loads prefs and
     * starts locating.
     */
    public static synchronized DeviceLocation getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceLocation(context);
            instance.initialize();
        }
        return instance;
    }

    public static SharedPreferences getPrefs(Context context) {
        return context
                .getSharedPreferences(getPrefsName(context), Context.MODE_PRIVATE);
    }

    public static String getPrefsName(Context context) {
        return context.getPackageName() + "_location";
    }

    @Override
    public void onPlaceUpdated(NamedPlace place) {
        String provider = place.getProvider();
        // Fixes from providers that prefs disallow are dropped. The last argument tells
        // isBetterLocation whether any slot-1 or slot-2 listener is active. Accepted fixes go
        // through setPlace without forcing a broadcast, so the updateLocation override saves and
        // broadcasts only on a real change.
        if (LocationUtils.isProviderAllowed(provider, prefs, context.getResources())) {
            if (LocationUtils.isBetterLocation(getLocation(), place.getLocation(),
                        listenerCounts[1] + listenerCounts[2] > 0)) {
                setPlace(place, false);
            }
        }
    }

    /**
     * Holding only the application context keeps the singleton from retaining an activity.
     */
    private DeviceLocation(Context context) {
        this.context = (context instanceof Application) ?
                context : context.getApplicationContext();

        // Publishes the context that NamedPlace.updateLocation passes to resolveName for name
        // lookups.
        BaseApplication.instance = this.context;
    }

    /**
     * Loads the saved place, clears it if it was automatic and we can no
     * longer locate, then starts locating.
     */
    private void initialize() {
        prefs = getPrefs(context);
        loadFromPrefs(false);
        // instance is already this object, because getInstance assigns it before calling
        // initialize. A saved manual place is kept without permission, and so is an empty place,
        // since getProvider reports "manual" when there is no location.
        if (!"manual".equals(instance.getProvider())) {
            if (!hasPermission(context, true)) {
                // clear forces a broadcast of the empty place, and the override saves it, so the
                // automatic fix is also removed from prefs.
                instance.clear();
            }
        }
        startLocating();
    }

    private void startLocating() {
        // With no listeners, hasListeners is false, so on Android 10 and later both fine and
        // background grants are needed before locating starts.
        if (!hasPermission(context, hasListeners())) {
            if (debug.enabled)
                Log.w(DeviceLocation.class.getSimpleName(),
                        "App doesn't have location permission");

            if (listenerCounts[2] > 0) {
                requestPermission(context);
            }
            return;
        }

        // The source is only fetched after the permission check passes, so it stays null while
        // permission is missing.
        source = LocationUpdates.getInstance(context);
        if (LocationUtils.isProviderAllowed("auto", prefs, context.getResources())) {
            // A cached last-known fix is used directly; the listener is registered only when no
            // cached fix exists. Both happen only when the "auto" provider is allowed in prefs.
            Location last = LocationUpdates.factory.getLastLocation();
            if (last != null) {
                setLocation(last, false);
            } else {
                source.addListener(this, true);
            }
        }
    }

    private boolean hasListeners() {
        return listenerCounts[2] + listenerCounts[1] > 0;
    }

    /**
     * true checks fine location alone. false on Android 10 or later also needs background
     * location; on earlier versions it is the same as true.
     */
    public static boolean hasPermission(Context context, boolean foreground) {
        if (!foreground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            PermissionRequestor.PermissionHelper helper = PermissionRequestor.helper;
            return helper.isPermissionGranted(context, "android.permission.ACCESS_FINE_LOCATION")
                    && helper.isPermissionGranted(context, "android.permission.ACCESS_BACKGROUND_LOCATION");
        }
        return PermissionRequestor.helper.isPermissionGranted(context, "android.permission.ACCESS_FINE_LOCATION");
    }

    private DeviceLocation resumeLocating () {
        if (source == null) {
            // startLocating can leave source null when permission is missing, which is why source
            // is checked again below.
            startLocating();
        }
        if (source != null) {
            source.addListener(this, true);
        }
        return this;
    }

    /**
     * On the first call this does the same as getInstance. Later calls re-read the saved place,
     * then either restart locating or, without fine location, clear any place that is not manual.
     */
    public static synchronized DeviceLocation reload(Context context) {
        if (debug.enabled)
            Log.d(DeviceLocation.class.getSimpleName(), "reload");

        if (instance == null) {
            getInstance(context);
        } else {
            instance.loadFromPrefs(false);
            if (hasPermission(context, true)) {
                instance.startLocating();
            } else {
                if (!"manual".equals(instance.getProvider())) {
                    instance.clear();
                }
            }
        }
        return instance;
    }

    /**
     * Launches the request for fine location permission, unless it has
     * already been granted.
     */
    public static void requestPermission(Context context) {
        if (debug.enabled)
            Log.d(DeviceLocation.class.getSimpleName(),
                    "requestPermission");

        // The request screen opens only when isRationaleNeeded reports false, and it carries a
        // formatted rationale string that includes the app name.
        if (!PermissionRequestor.isRationaleNeeded(new PrefsWrapper(context),
                "android.permission.ACCESS_FINE_LOCATION")) {
            Intent intent = new Intent(context, PermissionRequestor.class)
                    .putExtra("rationale",
                            context.getString(R.string.battery_warning,
                                    context.getString(R.string.app_name)));
            // Starting an activity from a context that is not an activity requires
            // FLAG_ACTIVITY_NEW_TASK.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);

            // Passing 0 and 0 turns off the transition animation for the launched screen.
            if (context instanceof Activity) {
                ((Activity)context).overridePendingTransition(0,0);
            }
        }
    }

    /**
     * Register a new listener for location updates.
     * @param context for getting the service
     * @param listener receives place updates until stopUpdates is called
     * @return the current location, which may not be fresh enough to be
     *         useful, but it's better than nothing.
     */
    public static DeviceLocation startUpdates(Context context
                                    , OnPlaceListener listener, int foreground) {
        if (debug.enabled)
            Log.d(DeviceLocation.class.getSimpleName(),
                    "startUpdates: " + listener);

        // Only new keys are counted, so registering the same listener twice does not inflate the
        // count. A listener registered again under a different index stays counted under its first
        // index.
        if (!listeners.containsKey(listener)) {
            listenerCounts[foreground]++;
        }
        listeners.put(listener, 0);

        // refresh resumes the source or waits for permission. The returned place may be stale or
        // unknown.
        DeviceLocation place = DeviceLocation
                .getInstance(context).refresh();

        return place;
    }

    public static void stopUpdates(Context context, OnPlaceListener listener, int foreground) {
        if (debug.enabled)
            Log.d(DeviceLocation.class.getSimpleName(),
                    "stopUpdates: " + listener);

        // The count drops only for a listener that was actually registered, and Math.max keeps it
        // at zero or above. Callers must pass the same index they used in startUpdates, because
        // that slot is the one decremented.
        boolean removed = listeners.remove(listener) != null;

        if (removed) {
            listenerCounts[foreground] = Math.max(0, listenerCounts[foreground]-1);
        }
        // Locating stops once slots 1 and 2 are empty, even if slot-0 listeners remain.
        if (listenerCounts[1] + listenerCounts[2] <= 0) {
            DeviceLocation.getInstance(context).stopLocating();
        }
        // The EventBus subscription is dropped only when no listener of any index is left.
        if (listeners.isEmpty()) {
            EventBus eventBus = EventBus.getDefault();
            DeviceLocation instance = DeviceLocation.getInstance(context);
            if (eventBus.isRegistered(instance)) {
                eventBus.unregister(instance);
            }
        }
    }

    /**
     * Let LocationUpdates decide whether to stop listening right away.
     * @return this
     */
    private DeviceLocation stopLocating() {
        if (source != null) {
            source.removeListener(this);
        }
        return this;
    }

    @Override
    public void onNameResolved(String placename) {
        // super stores the name and notifies name listeners, then the name is saved under
        // "placename".
        super.onNameResolved(placename);

        if (debug.enabled)
            Log.d(DeviceLocation.class.getSimpleName(),
                    "onReverseGeocodeCompleted: " + placename);

        saveName();
    }

    public boolean canUseLocation(boolean foreground) {
        // A located manual place needs no permission; any other place depends on the grant.
        if (hasLocation() && "manual".equals(getProvider())) {
            return true;
        } else {
            return hasPermission(context, foreground);
        }
    }

    public NamedPlace saveLocation() {
        Location loc = getLocation();

        if (debug.enabled)
            Log.d(DeviceLocation.class.getSimpleName(),
                    "saveLocation: " + loc);

        SharedPreferences.Editor editor = this.prefs.edit();
        // With no fix, all three keys are removed, so loadFromPrefs later falls back to an unknown
        // place.
        if (loc == null) {
            editor.remove("provider")
                    .remove("latitude")
                    .remove("longitude");
        } else {
            editor
                    .putString("provider", this.getProvider())
                    .putString("latitude", String.valueOf(loc.getLatitude()))
                    .putString("longitude", String.valueOf(loc.getLongitude()));
        }
        editor.apply();

        return this;
    }

    public NamedPlace saveName () {
        if (debug.enabled)
            Log.d(DeviceLocation.class.getSimpleName(),
                    "saveName: " + this.getName());

        SharedPreferences.Editor editor = this.prefs.edit();
        if (hasName()) {
            editor.putString("placename", this.getName());
        } else {
            editor.remove("placename");
        }
        editor.apply();

        return this;
    }

    private void loadFromPrefs(boolean broadcast) {
        String provider;
        double lat, lon;

        // 999 marks a missing coordinate, since no valid latitude or longitude reaches it. A key
        // that is absent or does not parse leaves the value at 999.
        lat = lon = 999d;
        try {
            lat = Double.parseDouble(prefs.getString("latitude", "999"));
        } catch (Exception ignored) {
        }

        try {
            lon = Double.parseDouble(prefs.getString("longitude", "999"));
        } catch (Exception ignored) {
        }

        if (lon == 999d || lat == 999d) {
            provider = null;
        } else {
            if (debug.enabled)
                Log.v(DeviceLocation.class.getSimpleName(),
                        "loaded location from preference: " + lat + ", " + lon);

            // An allowed provider is kept if it is "manual" and otherwise becomes "prefs", which
            // marks a restored fix. If the saved provider is disallowed, the fix is kept as
            // "manual" when manual is allowed, and discarded otherwise. For example, "gps" with
            // gps disallowed but manual allowed becomes "manual".
            provider = prefs.getString("provider", "prefs");

            if (LocationUtils.isProviderAllowed(provider, prefs, context.getResources())) {
                if (!"manual".equals(provider)) {
                    provider = "prefs";
                }
            } else if (LocationUtils.isProviderAllowed("manual", prefs, context.getResources())) {
                provider = "manual";
            } else {
                lon = lat = 999d;
            }
        }

        if (lon != 999d && lat != 999d) {
            String placename = prefs.getString("placename", null);

            Location location = LocationUtils
                    .createLocationNoAltitude(lat, lon, provider);
            // A null placename lets updateLocation start a reverse lookup for the restored fix.
            setPlace(new NamedPlace(placename, location), broadcast);
        }

        if (lon == 999d || lat == 999d) {
            // Clears without forcing a broadcast, so nothing is sent if the place was already
            // unknown.
            setUnknownLocation();
        }

        if (debug.enabled)
            Log.d(DeviceLocation.class.getSimpleName(),
                    "loadFromPrefs: " + this);
    }

    @Override
    protected boolean updateLocation(String placename, Location loc, boolean broadcast) {
        // Every change writes both name and coordinates back to prefs before listeners and the
        // package broadcast hear about it.
        if (super.updateLocation(placename, loc, broadcast)) {
            saveName();
            saveLocation();
            broadcastLocation();
            return true;
        }
        return false;
    }

    /***** Events *****/

    /** Try to record location if we got permission later. */
    @Subscribe
    public void onEvent(PermissionResultEvent event) {
        // Only fine or coarse location results matter here. The unregister below runs whether or
        // not the permission was granted, so a later refresh must register again to keep waiting.
        if (event.getPermission()
                .equals(permission.ACCESS_FINE_LOCATION)
                || event.getPermission()
                .equals(permission.ACCESS_COARSE_LOCATION)) {
            if (event.getResult() ==
                    PackageManager.PERMISSION_GRANTED) {
                refresh();
            }
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * When automatic locating is allowed and permitted, takes up the last
     * known location first.
     */
    @Override
    public Location getLocation() {
        Location last = null;

        // This getter has a side effect: a different last-known fix replaces the stored place
        // through setLocation, which can save and broadcast.
        if (hasPermission(context, true) && LocationUtils
                .isProviderAllowed("auto", prefs, context.getResources())) {
            if ((last = LocationUpdates.factory.getLastLocation()) != null) {
                setLocation(last, false);
            }
        }

        return super.getLocation();
    }
}
