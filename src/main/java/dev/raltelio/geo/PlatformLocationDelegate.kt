package dev.raltelio.geo

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import constants.LocationConstants
import dev.raltelio.BaseApplication

/**
 * Concrete extension of {@link LocationUpdates} that encapsulates the details and specifics of using the Android
 * platform's native {@link android.location} facilities for obtaining device location information.
 *
 */
class PlatformLocationDelegate(context: Context) : LocationUpdates(context) {

    /**
     * Nested class that delegates location events to a provided listener.
     */
    class LocationListenerAdapter(private val listener: LocationUtils.OnPlaceListener) : LocationListener {

        /**
         * Forwards only fixes that differ from the shared cached location, so repeats are dropped;
         * the cache is updated before the listener is notified.
         */
        override fun onLocationChanged(newLocation: Location) {
            with(factory) {
                if (!LocationUtils.isSameLocation(lastLocation, newLocation)) {
                    lastLocation = newLocation
                    listener.onPlaceUpdated(NamedPlace(null, newLocation))
                }
            }
        }

        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

        override fun onProviderEnabled(provider: String) {}

        override fun onProviderDisabled(provider: String) {}
    }

    private val locationManager: LocationManager
    private val prefs: SharedPreferences
    // Tracks which permissions are required for each provider
    private val providerPermissions: Map<String, String>

    private val listenerAdapters = HashMap<LocationUtils.OnPlaceListener, LocationListenerAdapter>()

    companion object {
        // Internal, independently configurable logging for this class
        private val logConfig = BaseApplication.debugState
    }

    /**
     * Initializes this instance of the class, abstracting and encapsulating the specific mechanisms used for location
     * updates by the Android platform.
     */
    init {
        // Initialize data providers and permissions needed for specific location data access
        locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        prefs = DeviceLocation.getPrefs(context)
        // The preference is read once here, so changing it later has no effect on an existing
        // instance.
        providerPermissions = if (prefs.getBoolean("location_gps_only", false))
            mapOf(LocationManager.GPS_PROVIDER to Manifest.permission.ACCESS_FINE_LOCATION)
        else // default is to track by both Network and GPS
            mapOf(LocationManager.NETWORK_PROVIDER to Manifest.permission.ACCESS_COARSE_LOCATION,
                LocationManager.GPS_PROVIDER to Manifest.permission.ACCESS_FINE_LOCATION
            )
        // Attempt to get initial location data from each acceptable provider
        for ((provider, permission) in providerPermissions) {
            // Skip unavailable providers
            if (!LocationUtils.isProviderAvailable(context, provider))
                continue
            // Check for the given permission before trying to use the given provider
            if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context, permission)) {
                if (logConfig.enabled) Log.d("PlatformLocDelegate", "Location provider: ${provider}")
                with (factory) {
                    var newLocation: Location? = null
                    try {
                        // this is for the initial location
                        newLocation = locationManager.getLastKnownLocation(provider)
                    } catch (ex: Exception) {
                        // A failure here leaves newLocation null, which the comparison below then
                        // handles.
                        Log.w("PlatformLocDelegate", "Unable to getLastKnownLocation from ${provider}", ex)
                    }
                    // Accept new location (if any) if better than the currently cached location
                    if (logConfig.enabled) Log.d("PlatformLocDelegate",
                        "LastKnownLocation acquired from ${provider}: ${lastLocation}")
                    if (LocationUtils.isBetterLocation(lastLocation, newLocation, true)) {
                        // An accepted fix is relabelled "auto", so its provider field no longer
                        // names the source.
                        newLocation?.provider = "auto"
                        lastLocation = newLocation
                    }
                }
            }
        }
    }

    override fun removeListener(listener: LocationUtils.OnPlaceListener) {
        if (logConfig.enabled) Log.d("PlatformLocDelegate", "removeUpdates: ${listener}")
        // A listener that was never added, or was already removed, is ignored.
        val adapter = listenerAdapters[listener]
        adapter?.let {
            try {
                locationManager.removeUpdates(it)
            } catch (ex: Exception) {}
            // The mapping is dropped even if unregistering threw, so a later call for the same
            // listener does nothing.
            listenerAdapters.remove(listener)
        }
    }

    override fun removeUpdates(receiver: Class<*>) {
        if (logConfig.enabled) Log.d("PlatformLocDelegate", "removeUpdates: ${receiver}")
        try {
            // Unregistering relies on createPendingIntent building a PendingIntent equal to the
            // one registered; failures are ignored.
            locationManager.removeUpdates(createPendingIntent(receiver))
        } catch (ex: Exception) {}
    }

    override fun addListener(listener: LocationUtils.OnPlaceListener, inForeground: Boolean) {
        if (logConfig.enabled) Log.d("PlatformLocDelegate", "requestUpdates: ${listener}, inForeground = ${inForeground}")
        // Available providers and their permissions depend on whether the caller is in the foreground; they are
        // tried in order until one accepts the request.  If none is usable, this method silently returns.
        val providerPermissions = if (inForeground) this.providerPermissions else
            mapOf(LocationManager.PASSIVE_PROVIDER to Manifest.permission.ACCESS_FINE_LOCATION)
        val updateInterval = getUpdateInterval(inForeground)
        // Adapter that forwards the updates to the listener
        val adapter = LocationListenerAdapter(listener)
        // The adapter is stored before any provider accepts, so removeListener still finds it when
        // every provider failed.
        listenerAdapters[listener] = adapter
        for ((provider, permission) in providerPermissions) {
            // Skip unavailable providers
            if (!LocationUtils.isProviderAvailable(context, provider))
                continue
            // Check for the given permission before trying to use the given provider
            if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context, permission)) {
                // Registering a LocationListener needs a running Looper, so the main Looper is used
                // when called from a worker thread that has none.
                if (null == Looper.myLooper()) {
                    if (logConfig.enabled) Log.d("PlatformLocDelegate", "using main Looper")
                }
                val looper = Looper.myLooper() ?: Looper.getMainLooper()
                try {
                    locationManager.requestLocationUpdates(provider, updateInterval, LocationConstants.SMALLEST_DISPLACEMENT_FRAGMENT, adapter, looper)
                    // Use the last known location if nothing is cached yet
                    with(factory) {
                        // Only fills an empty cache; an existing cached fix is not replaced here.
                        if (lastLocation == null) {
                            val newLocation = locationManager.getLastKnownLocation(provider)
                            // Forward the last known location, if any, to the listener
                            newLocation?.also { adapter.onLocationChanged(newLocation) }
                            lastLocation = newLocation
                        }
                    }
                    // Stop after the first provider that accepts the request
                    break
                } catch (ex: Exception) {
                    Log.w("PlatformLocDelegate", "Unable to requestLocationUpdates from $provider", ex)
                }
            }
        }
    }

    override fun requestUpdates(receiver: Class<*>, inForeground: Boolean) {
        if (logConfig.enabled) Log.d("PlatformLocDelegate", "requestUpdates: ${receiver}")
        // Fine location permission is required here even when the network or passive provider ends
        // up being used.
        if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION))
            return
        // A single provider is used: passive when in the background if available, else network, falling back to GPS
        val provider = when {
            !inForeground && LocationUtils.isProviderAvailable(context, LocationManager.PASSIVE_PROVIDER) ->
                LocationManager.PASSIVE_PROVIDER
            LocationUtils.isProviderAvailable(context, LocationManager.NETWORK_PROVIDER) ->
                LocationManager.NETWORK_PROVIDER
            else -> LocationManager.GPS_PROVIDER
        }
        // The background interval is always used here, whatever inForeground is.
        locationManager.requestLocationUpdates(
            provider, getUpdateInterval(false), LocationConstants.SMALLEST_DISPLACEMENT_FRAGMENT, createPendingIntent(receiver))
    }
}
