/*
 * Connects the app's location-update interface to the Play Services fused provider. On
 * construction it fetches the last known fix once. When that succeeds, it stores the fix in the
 * shared LocationUpdates.factory and sends it to every listener registered by then. Each listener
 * gets its own LocationUpdateCallback, kept in a map so that removeListener can unregister that
 * exact callback. Receivers instead get updates through a PendingIntent built from their class.
 * Both paths use createLocationRequest, and new fixes from callbacks go into the same factory
 * state.
 */
package dev.raltelio.geo;

import android.content.Context;
import android.location.Location;
import android.os.Looper;
import android.text.format.DateUtils;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.Task;

import org.jetbrains.annotations.NotNull;

import java.util.HashMap;

import constants.LocationConstants;
import dev.raltelio.BaseApplication;

/**
 * Work with Google's Fused Location Provider.
 */
public final class FusedLocationDelegate extends LocationUpdates {

    private static final BaseApplication.LoggingConfig debug = BaseApplication.debugState;
    private static final String TAG = "FusedLocationDelegate";

    /**
     * Field initializers run after the superclass constructor, so the client exists before the
     * constructor body uses it. Each later use still checks it for null.
     */
    private FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(getContext());
    /**
     * Holds one entry per listener, because put replaces an earlier callback. The last-location
     * success handler reads the keys.
     */
    private final HashMap<LocationUtils.OnPlaceListener, LocationUpdateCallback> listeners = new HashMap<>();

    public FusedLocationDelegate(@NotNull Context context) {
        super(context);

        Task<Location> task = null;
        try {
            // Get the last known location.
            final FusedLocationProviderClient locator = client;
            task = locator != null ? locator.getLastLocation() : null;
            if (task != null) {
                // The handler runs when the task completes. A listener added between construction
                // and completion therefore also receives the fix. A null location, meaning no fix
                // is cached, is ignored.
                task = task.addOnSuccessListener(location -> {
                    if (debug.enabled)
                        Log.d(TAG, "Location acquired: " + location);

                    if (location != null) {
                        LocationUpdates.factory.setLastLocation(location);
                        for (LocationUtils.OnPlaceListener listener : listeners.keySet())
                            listener.onPlaceUpdated(new NamedPlace(null, location));
                    }
                });
            }
        } catch (SecurityException e) {
            // A missing location permission is rethrown when loggingEnabled is set and only logged
            // otherwise; the same rule applies in requestUpdates and addListener.
            if (BaseApplication.loggingEnabled)
                throw e;
            Log.e(TAG, "Unable to init", e);
        }
        // The failure listener is attached only when debug logging is on and a task was obtained.
        if (debug.enabled && task != null) {
            task.addOnFailureListener(FusedLocationDelegate::onLocationFailure);
        }
    }

    private static void onLocationFailure(@NotNull Exception e) {
        Log.w(TAG, "getLastLocation onFailure: " + e.getMessage());
    }

    /**
     * Requests use balanced power accuracy and the foreground-dependent interval from
     * getUpdateInterval. Updates come at most once a minute, and only after a move of at least
     * SMALLEST_DISPLACEMENT_FRAGMENT, the same distance isSameLocation uses.
     */
    private LocationRequest createLocationRequest(boolean inForeground) {
        return LocationRequest.create()
                .setPriority(Priority.PRIORITY_BALANCED_POWER_ACCURACY)
                .setInterval(getUpdateInterval(inForeground))
                .setFastestInterval(DateUtils.MINUTE_IN_MILLIS)
                .setSmallestDisplacement(LocationConstants.SMALLEST_DISPLACEMENT_FRAGMENT);
    }

    /**
     * Forwards fused updates to one OnPlaceListener. It holds no client, so unregistering goes
     * through the outer map.
     */
    public static final class LocationUpdateCallback extends LocationCallback {
        private final LocationUtils.OnPlaceListener listener;

        public LocationUpdateCallback(@NotNull LocationUtils.OnPlaceListener listener) {
            this.listener = listener;
        }

        @Override
        public void onLocationResult(@NotNull LocationResult locationResult) {
            Location location = locationResult.getLastLocation();
            // Only the newest fix in the batch is checked. It is stored and reported only if it
            // moved beyond the threshold from the shared last location. A null shared location
            // counts as different, so the first fix gets through.
            if (!LocationUtils.isSameLocation(LocationUpdates.factory.getLastLocation(), location)) {
                LocationUpdates.factory.setLastLocation(location);
                listener.onPlaceUpdated(new NamedPlace(null, location));
            }
        }
    }

    @Override
    public void removeUpdates(@NotNull Class receiver) {
        if (debug.enabled)
            Log.d(TAG, "removeUpdates: " + receiver);
        // The PendingIntent is rebuilt from the receiver class. It cancels updates only if it
        // matches the one given to requestLocationUpdates.
        final FusedLocationProviderClient locator = client;
        if (locator != null)
            locator.removeLocationUpdates(createPendingIntent(receiver));
    }

    @Override
    public void requestUpdates(@NotNull Class receiver, boolean inForeground) {
        if (debug.enabled)
            Log.d(TAG, "requestUpdates: " + receiver);
        try {
            final FusedLocationProviderClient locator = client;
            if (locator != null)
                locator.requestLocationUpdates(createLocationRequest(false), createPendingIntent(receiver));
        } catch (SecurityException e) {
            if (BaseApplication.loggingEnabled)
                throw e;
            Log.e(TAG, "Unable to requestUpdates", e);
        }
    }

    @Override
    public void removeListener(@NotNull LocationUtils.OnPlaceListener listener) {
        if (debug.enabled)
            Log.d(TAG, "removeUpdates: " + listener);
        // An unknown listener has no callback and is ignored. The map entry is removed here.
        final LocationUpdateCallback callback = listeners.remove(listener);
        if (callback != null) {
            final FusedLocationProviderClient locator = client;
            if (locator != null)
                locator.removeLocationUpdates(callback);
        }
    }

    @Override
    public void addListener(@NotNull LocationUtils.OnPlaceListener listener, boolean inForeground) {
        if (debug.enabled)
            Log.d(TAG, "requestUpdates: " + listener + ", inForeground = " + inForeground);
        final LocationUpdateCallback callback = new LocationUpdateCallback(listener);
        // A second request for the same listener replaces its map entry, so removeListener
        // afterwards finds only the newest callback. The older callback is removed from the client.
        final LocationUpdateCallback previous = listeners.put(listener, callback);

        // Callbacks are delivered on the calling thread's Looper. A thread without one uses the
        // main Looper.
        Looper looper = Looper.myLooper();
        if (looper == null) {
            if (debug.enabled)
                Log.d(TAG, "using main Looper");
            looper = Looper.getMainLooper();
        }
        try {
            final FusedLocationProviderClient locator = client;
            if (locator != null) {
                // The replaced callback is unregistered first, so the listener is not fed by two
                // callbacks.
                if (previous != null)
                    locator.removeLocationUpdates(previous);
                final LocationRequest locationRequest = createLocationRequest(inForeground);
                // Results arrive on the chosen looper's thread.
                locator.requestLocationUpdates(locationRequest, callback, looper);
            }
        } catch (SecurityException e) {
            if (BaseApplication.loggingEnabled)
                throw e;
            Log.e(TAG, "Unable to requestUpdates", e);
        }
    }
}
