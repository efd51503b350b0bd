/*
 * Drives a preference screen where the user picks an automatic or a manual location and edits a
 * place name, latitude and longitude. onCreatePreferences finds the preferences. onCreate then
 * either loads their state from saved settings (when embedded) or enables every preference.
 * Coordinate edits and automatic updates pass through applyPlace, which may start a background
 * reverse lookup of the place name; a typed name starts a forward geocode whose result comes back
 * through onAddressResolved or onError. onStart and onStop add and remove this fragment as a
 * location listener, and savePreferenceData writes the values back and reloads DeviceLocation.
 */
package dev.raltelio.geo

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Address
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.util.Log
import android.widget.EditText
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import androidx.preference.PreferenceGroup
import androidx.preference.TwoStatePreference
import dev.raltelio.BaseApplication
import dev.raltelio.PermissionRequestor
import dev.raltelio.preference.CoordinatePreference
import com.alrovik.moon.android.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import geocoding.ReverseGeocoder
import prefs.SettingsDataStore
import prefs.SettingsFragment
import app.bitmap.PrefUtils

/**
 * Settings screen for choosing between the automatic and a manually entered location.
 */
open class GeoSettingsFragment :
    SettingsFragment(),
    LocationUtils.OnPlaceListener,
    Preference.OnPreferenceChangeListener,
    LocationUtils.GeocodeListener {

    companion object {
        private val debugLog = BaseApplication.debugState

        /**
         * Sets word-capitalised text input and selects the whole current name, so typing replaces
         * it rather than appending.
         */
        private fun configurePlaceNameEditor(editText: EditText) {
            editText.inputType = InputType.TYPE_CLASS_TEXT or
                                 InputType.TYPE_TEXT_FLAG_CAP_WORDS
            editText.selectAll()
        }
    }

    /**
     * Built fresh on each read from the preference values, with provider "manual"; a missing
     * coordinate preference or null coordinate passes NaN for that axis.
     */
    val currentPlace: NamedPlace get() = NamedPlace(placeNamePref?.text,
                                                    LocationUtils.createLocationNoAltitude(
                                                        latitudePref?.coordinate?.toDouble() ?: Double.NaN,
                                                        longitudePref?.coordinate?.toDouble() ?: Double.NaN,
                                                        "manual"))

    /**
     * Set in onAttach; updatePreferenceState dereferences it with !!, so it must run after attach.
     */
    private var sharedPrefs          : SharedPreferences?     = null
    private var providerCategory     : PreferenceGroup?       = null
    private var autoLocationPref     : TwoStatePreference?    = null
    private var manualLocationPref   : TwoStatePreference?    = null
    private var placeNamePref        : EditTextPreference?    = null
    private var latitudePref         : CoordinatePreference?  = null
    private var longitudePref        : CoordinatePreference?  = null
    private var locationSource       : LocationUpdates?       = null
    /**
     * Set in onCreatePreferences; when false, both the auto and manual switches are removed from
     * the screen.
     */
    private var autoAvailable        : Boolean                = false
    /**
     * Recomputed on each onResume and read by onPreferenceTreeClick to decide whether to ask for
     * permission.
     */
    private var permissionMissing    : Boolean                = false
    /**
     * Taken from the last place applied with a different location; savePreferenceData writes it
     * only when non-null, so an unset value leaves the stored provider unchanged.
     */
    private var provider             : String?                = null
    /**
     * Pending forward geocode for a typed name. It is cancelled when a newer name is entered and
     * cleared when onAddressResolved runs.
     */
    var geocodeTask                  : GeocodeTaskFactory.GeocodeTask? = null
        private set
    /**
     * Running reverse lookup; a new lookup cancels it, and the job clears this field itself only
     * while it is still the current one.
     */
    var placeJob                     : Job?                   = null
    /**
     * Read by onCreate and onStop, so setEmbedded must be called before onCreate to take effect.
     */
    private var embedded             : Boolean                = false
    /**
     * Starts true and is set false by onResume whenever auto location cannot be used. The next
     * onResume that finds permission and services available then checks the auto switch again and
     * supplies a location.
     */
    private var autoEnableHandled    : Boolean                = true

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if(debugLog.enabled) {
            Log.d("GeoSettingsFragment", "onAttach")
        }
        sharedPrefs = DeviceLocation.getPrefs(context)
        locationSource = LocationUpdates.getInstance(context)
        // Re-attaches a geocode still pending from before to the current activity.
        geocodeTask?.activity = activity
    }

    /**
     * Hook run from onStop for a non-embedded screen; it does nothing by default.
     */
    open fun onPreferencesStopped() { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if(debugLog.enabled) {
            Log.d("GeoSettingsFragment", "onCreate, savedInstanceState = $savedInstanceState")
        }
        setHasOptionsMenu(true)
        // Embedded screens load state from saved settings; standalone ones make every preference
        // enabled and selectable through PreferenceEnabler.
        if(embedded)
            updatePreferenceState()
        else
            PrefUtils.forEachPreference(getPreferenceScreen(), PreferenceEnabler())
    }

    /**
     * Checks the switches from the stored provider flags and applies the stored device place,
     * which may start a name lookup. The change listeners are attached last, so later user edits
     * reach onPreferenceChange.
     */
    open fun updatePreferenceState() {
        autoLocationPref?.isChecked = LocationUtils.isProviderAllowed(
            "auto", sharedPrefs!!, getResources())
        manualLocationPref?.isChecked = LocationUtils.isProviderAllowed(
            "manual", sharedPrefs!!, getResources())
        context?.let {
            applyPlace(DeviceLocation.getInstance(it))
        }
        placeNamePref?.setOnPreferenceChangeListener(this)
        latitudePref?.setOnPreferenceChangeListener(this)
        longitudePref?.setOnPreferenceChangeListener(this)
    }

    open fun savePreferenceData() {
        if(debugLog.enabled) {
            Log.d("GeoSettingsFragment", "savePreferenceData")
        }
        sharedPrefs?.edit()?.let {
            // Absent switches save auto as on and manual as off.
            it.putBoolean("location_auto", autoLocationPref?.isChecked ?: true)
            it.putBoolean("location_manual", manualLocationPref?.isChecked ?: false)
            it.putString("placename", placeNamePref?.text)
            // Coordinates are stored as strings of their Float value, so precision beyond Float is
            // dropped.
            it.putString("latitude", latitudePref?.coordinate?.toFloat().toString())
            it.putString("longitude", longitudePref?.coordinate?.toFloat().toString())
            provider?.let { prov ->
                it.putString("provider", prov)
            }
            // The edit is applied asynchronously; DeviceLocation is then reloaded from the
            // activity.
            it.apply()
        }
        activity?.let {
            DeviceLocation.reload(it)
        }
    }

    fun setEmbedded(embedded: Boolean)
    {
        this.embedded = embedded
    }

    protected fun applyLocation(loc: Location) {
        // A null name makes applyPlace treat the place as unnamed, so a new location clears the
        // name and starts a reverse lookup.
        applyPlace(NamedPlace(null, loc))
    }

    /**
     * Returns true only when the location differs and all fields were replaced. For example, if
     * current is 10.0,20.0 with no name and the place is 10.0,20.0 named "X", only the name is
     * filled and the result is false. A place at 11.0,20.0 without a name overwrites the
     * coordinates, clears the name and starts a lookup.
     */
    protected open fun applyPlace(place: NamedPlace): Boolean {
        val current = currentPlace
        if (!LocationUtils.isSameLocation(current.location, place.location)) {
            provider = place.provider
            placeNamePref?.setText(place.name)
            latitudePref?.setCoordinateFromDouble(place.latitude)
            longitudePref?.setCoordinateFromDouble(place.longitude)
            if(place.hasLocation() && !place.hasName()) {
                lookupPlaceName(place.latitude, place.longitude)
            }
            return true
        }
        // Same location: only fill in a missing place name
        if(place.hasName() && placeNamePref?.text.isNullOrEmpty()) {
            placeNamePref?.setText(place.name)
        }
        else if(place.hasLocation() && placeNamePref?.text.isNullOrEmpty()) {
            lookupPlaceName(place.latitude, place.longitude)
        }
        return false
    }

    private fun lookupPlaceName(latitude: Double, longitude: Double) {
        // Only the newest lookup may write a name; an older one still running is cancelled.
        placeJob?.cancel()
        // Runs on a background dispatcher because the reverse geocoder blocks; the UI write is
        // switched to the main thread.
        placeJob = CoroutineScope(Dispatchers.Default).launch {
            val applicationContext = context?.applicationContext
            val placeName = NamedPlace.addressToName(
                    ReverseGeocoder.getAddress(
                        applicationContext,
                        latitude,
                        longitude
                    )
            )

            // A cancelled lookup, or an empty name, discards the result.
            if(isActive && !placeName.isNullOrEmpty()) {
                // While attached, the name goes to the preference. Otherwise it is passed to
                // DeviceLocation only if that is still a manual location at these coordinates, so
                // a stale result cannot rename a different place.
                if(isAdded) {
                    withContext(Dispatchers.Main) {
                        placeNamePref?.setText(placeName)
                    }
                }
                else {
                    applicationContext?.let {
                        var location = DeviceLocation.getInstance(applicationContext)
                        if("manual" == location.provider &&
                           LocationUtils.isSameLocation(location.location,
                                                        LocationUtils.createLocationNoAltitude(
                                                            latitude, longitude, "manual"))) {
                            location.onNameResolved(placeName)
                        }
                    }
                }
            }
            // A newer lookup may have replaced this one; in that case the field belongs to it and
            // is left alone.
            if(placeJob === coroutineContext[Job]) {
                placeJob = null
            }
        }
    }

    /**
     * Returning true accepts the edit; returning false rejects it and keeps the old value.
     */
    override fun onPreferenceChange(pref: Preference, newValue: Any): Boolean {
        if(pref == placeNamePref) {
            var text: String? = null

            // A non-String value leaves text null, so the edit is accepted without a geocode.
            if(newValue is String) {
                text = newValue
            }

            // An empty name starts no geocode but is still accepted. A non-empty one replaces any
            // pending geocode and switches from auto to manual location.
            if(!text.isNullOrEmpty()) {
                geocodeTask?.cancel(true)
                // Results arrive through onAddressResolved or onError on this fragment.
                geocodeTask = GeocodeTaskFactory.geocode(activity, text, arrayOf(this))
                autoLocationPref?.isChecked = false
                manualLocationPref?.isChecked = true
            }
        }
        else if(pref == latitudePref || pref == longitudePref) {
            // The edited coordinate comes from newValue and the other is read from its preference;
            // a missing preference gives null and rejects the edit.
            var lat: Double?
            var lng: Double?
            try {
                if(pref == latitudePref) {
                    lat = (newValue as String).toDouble()
                    lng = longitudePref?.coordinate?.toDouble()
                }
                else if(pref == longitudePref) {
                    lat = latitudePref?.coordinate?.toDouble()
                    lng = (newValue as String).toDouble()
                }
                else {
                    return false
                }

                if(lat == null || lng == null) {
                    return false
                }
            }
            catch(e: NumberFormatException) {
                BaseApplication.makeToast(
                    activity, R.string.invalid_coordinate, Toast.LENGTH_LONG).show()
                return false
            }

            // Only one coordinate is known yet: just store the other one
            if(lat.isNaN()) {
                longitudePref?.setCoordinateFromDouble(lng)
            }
            else if(lng.isNaN()) {
                latitudePref?.setCoordinateFromDouble(lat)
            }
            else {
                // With both coordinates known, applyLocation replaces the fields and looks up a
                // name. DeviceLocation is reloaded only if this preference persists its value.
                applyLocation(
                    LocationUtils.createLocationNoAltitude(lat, lng, "manual"))
                if((pref as CoordinatePreference).isPersistent) {
                    activity?.let {
                        DeviceLocation.reload(it)
                    }
                }
            }
            // Any coordinate edit switches from auto to manual location.
            autoLocationPref?.isChecked = false
            manualLocationPref?.isChecked = true
        }

        return true
    }

    override fun onError(placeName: String)
    {
        // A failed geocode clears the typed name.
        placeNamePref?.setText(null)
    }

    override fun onAddressResolved(appContext: Context, address: Address?) {
        // Results for a missing or cancelled task are dropped; the field is cleared in every case
        // so the next name starts a fresh task.
        if (geocodeTask != null && !geocodeTask!!.isCancelled) {
            CoroutineScope(Dispatchers.Default).launch {
                if(isAdded) {
                    withContext(Dispatchers.Main) {
                        // An address with both coordinates becomes the manual place; otherwise
                        // both coordinates are reset to NaN.
                        if (address != null && address.hasLatitude() && address.hasLongitude()) {
                            applyPlace(NamedPlace("manual", address))
                        } else {
                            latitudePref?.setCoordinateFromDouble(Double.NaN)
                            longitudePref?.setCoordinateFromDouble(Double.NaN)
                        }
                    }
                }
            }
        }
        geocodeTask = null
    }

    override fun onPlaceUpdated(newPlace: NamedPlace) {
        // Automatic updates are applied only while the auto switch is on and the update comes from
        // the auto provider.
        if(autoLocationPref?.isChecked == true &&
                LocationUtils.providersMatch("auto", newPlace.provider)) {
            applyPlace(newPlace)
        }
    }

    override fun onResume() {
        super.onResume()
        if(debugLog.enabled) {
            Log.d("GeoSettingsFragment", "onResume")
        }
        val locationManager:LocationManager = activity?.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        // Checked against the application context, so the result does not depend on the activity.
        permissionMissing = PackageManager.PERMISSION_DENIED ==
                ContextCompat.checkSelfPermission(
                    BaseApplication.instance, Manifest.permission.ACCESS_FINE_LOCATION)

        // The auto switch summary shows one of three states: permission needed, location services
        // off, or the normal summary.
        if(autoLocationPref != null) {
            if (permissionMissing) {
                autoLocationPref?.setSummary(R.string.location_permission_needed)
                autoLocationPref?.isChecked = false
                autoEnableHandled = false
            } else {
                if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) &&
                    !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    autoLocationPref?.setSummary(R.string.location_services_off)
                    autoLocationPref?.isChecked = false
                    autoEnableHandled = false
                }
                else {
                    autoLocationPref?.setSummary(R.string.location_auto_summary)

                    // For example, if permission was denied on an earlier resume and then granted,
                    // this resume turns auto on. It applies the last known location, or registers
                    // for updates when none exists yet.
                    if (!autoEnableHandled) {
                        autoLocationPref?.isChecked = true
                        val last = LocationUpdates.factory.lastLocation
                        if (last != null) {
                            applyLocation(last)
                        } else {
                            locationSource?.addListener(this, true)
                        }
                    }
                    autoEnableHandled = true
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        if(debugLog.enabled) {
            Log.d("GeoSettingsFragment", "onStart")
        }
        activity?.let {
            if (ContextCompat.checkSelfPermission(it,
                                                  Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
            ) {
                // Registers only when fine location is granted; onStop removes the listener again.
                locationSource?.addListener(this, true)
            }
        }
    }

    override fun onStop() {
        if(debugLog.enabled) {
            Log.d("GeoSettingsFragment", "onStop")
        }
        locationSource?.removeListener(this)

        // The hook runs only for a standalone screen, before the base class stops.
        if(!embedded) {
            onPreferencesStopped()
        }
        super.onStop()
    }

    override fun onPreferenceTreeClick(pref: Preference): Boolean {
        if(debugLog.enabled) {
            Log.d("GeoSettingsFragment", "onPreferenceTreeClick: $pref")
        }
        val locationManager:LocationManager = activity?.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        var intent: Intent? = null
        // The switch's checked state is read here after the click has toggled it.
        if(pref == autoLocationPref) {
            val checkbox = pref as TwoStatePreference
            if(checkbox.isChecked) {
                // Turning auto on needs permission first, then enabled location services; only
                // when both are present is the location reloaded or the last fix applied.
                if (permissionMissing) {
                    val appContext = BaseApplication.instance
                    intent = Intent(appContext, PermissionRequestor::class.java)
                        .putExtra("rationale",
                                  appContext.getString(
                                      R.string.permission_rationale,
                                      appContext.getString(
                                          R.string.app_name)))
                } else if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) &&
                        !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    if (checkbox.isChecked) {
                        intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                    }
                } else {
                    // A persisted switch is picked up by reloading DeviceLocation; an unpersisted
                    // one is fed the last known fix directly.
                    if(checkbox.isPersistent) {
                        activity?.let {
                            DeviceLocation.reload(it)
                        }
                    }
                    else {
                        val last = LocationUpdates.factory.lastLocation
                        if (last != null) {
                            onPlaceUpdated(NamedPlace(null, last))
                        }
                    }
                }
            }
            if(intent != null){
                // When another screen must be opened, the switch is flipped back so auto stays off
                // until onResume finds it usable.
                checkbox.isChecked = !checkbox.isChecked
            }
        }
        if(intent != null) {
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                startActivity(intent)
                return true
            }
            catch(e: ActivityNotFoundException) {
                BaseApplication.makeToastText(
                    activity, getString(R.string.activity_not_found, pref.getTitle()), Toast.LENGTH_LONG)
                    .show()
                return true
            }
        }

        // Clicks that opened no activity fall through to the default handling.
        return super.onPreferenceTreeClick(pref)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        if(debugLog.enabled) {
            Log.d("GeoSettingsFragment", "onCreatePreferences, savedInstanceState = $savedInstanceState")
        }
        // The private preferences file named by DeviceLocation is used, so these keys match the
        // ones savePreferenceData writes.
        preferenceManager.setSharedPreferencesMode(Context.MODE_PRIVATE)
        preferenceManager.setSharedPreferencesName(DeviceLocation.getPrefsName(context))
        setPreferencesFromResource(R.xml.geo_settings, rootKey)
        // Without a provider category, removals apply to the whole screen.
        providerCategory = findPreference<PreferenceGroup>("provider_category") ?: getPreferenceScreen()

        autoLocationPref = findPreference("location_auto")
        manualLocationPref = findPreference("location_manual")
        placeNamePref = findPreference("placename")
        if(placeNamePref != null) {
            // The place name is stored through SettingsDataStore rather than the shared
            // preferences file.
            placeNamePref?.preferenceDataStore = SettingsDataStore()
            placeNamePref?.setOnBindEditTextListener(
                EditTextPreference.OnBindEditTextListener { editText ->
                    configurePlaceNameEditor(editText)
                })
        }
        latitudePref = findPreference("latitude")
        latitudePref?.hemisphere = 0
        longitudePref = findPreference("longitude")
        longitudePref?.hemisphere = 1

        // requireActivity throws if the fragment is not attached to an activity.
        autoAvailable = LocationUtils.isProviderAvailable(
            requireActivity(), "auto")

        if(!autoAvailable) {
            autoLocationPref?.let { auto ->
                providerCategory?.removePreference(auto)
            }
            // Without the auto provider, the summaries are blanked and both switches are removed,
            // leaving only the manual fields.
            placeNamePref?.setSummary("")
            latitudePref?.setSummary("")
            longitudePref?.setSummary("")
            manualLocationPref?.let { manual ->
                providerCategory?.removePreference(manual)
            }
        }
        // The place name shows what is typed or found, as the coordinates show their values.
        placeNamePref?.summaryProvider = EditTextPreference.SimpleSummaryProvider.getInstance()

        // Notifies the hosting activity that its content changed after the screen was built.
        activity?.onContentChanged()
    }

    /**
     * Visitor used by onCreate on standalone screens to make every preference enabled and
     * selectable.
     */
    private class PreferenceEnabler :
        PrefUtils.PreferenceVisitor {
        override fun visit(pref: Preference) {
            pref.isEnabled = true
            pref.setSelectable(true)
        }
    }
}
