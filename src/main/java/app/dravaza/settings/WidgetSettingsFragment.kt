/*
 * Drives the widget settings screen. Every top-level preference and every item in
 * "widget_text_items" reports changes here; each change schedules a delayed widget refresh, and
 * changes to "enable_info" and "widget_tap" also recompute which text options are enabled.
 * updateWidgetPrefs runs on start, on resume and on those changes. When text items are shown, it
 * starts location updates if no place is known and marks the toggles in textPreferences as needing
 * permission or a location. onStop ends those updates with the same listener and id 1, and
 * onLocationChanged clears the warnings once location is usable.
 */
package app.dravaza.settings

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceGroup
import androidx.preference.TwoStatePreference
import app.dravaza.HandheldApp
import com.alrovik.moon.android.R
import dev.raltelio.PermissionRequestor
import dev.raltelio.geo.DeviceLocation
import dev.raltelio.geo.LocationUtils
import dev.raltelio.geo.NamedPlace
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import prefs.SettingsFragment
import app.bitmap.PrefsWrapper

/**
 * PreferenceFragment for widget configuration.
 */
class WidgetSettingsFragment: SettingsFragment() , Preference.OnPreferenceChangeListener {
    /**
     * Holds the "widget_text_moon_riset" and "widget_text_sun_riset" toggles; either may be null
     * if the XML lacks it.
     */
    private val textPreferences: MutableList<TwoStatePreference?> = ArrayList(2)
    private val locationListener = LocationUtils.OnPlaceListener {
        onLocationChanged(it)
    }
    /**
     * The pending delayed refresh; each change replaces it.
     */
    private var updateJob: Job? = null

    override fun onCreatePreferences(savedState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.settings_widget, rootKey)
        preferenceScreen.run {
            for (i in 0..<preferenceCount)
                getPreference(i).onPreferenceChangeListener = this@WidgetSettingsFragment
        }
        (findPreference<Preference?>("widget_text_items") as PreferenceGroup?)?.run {
            for (i in 0..<preferenceCount)
                getPreference(i).onPreferenceChangeListener = this@WidgetSettingsFragment
        }
        textPreferences.add(findPreference("widget_text_moon_riset"))
        textPreferences.add(findPreference("widget_text_sun_riset"))
    }

    /**
     * With no argument the stored "widget_tap" value, or its resource default, is used, so start
     * and resume work from saved state. onPreferenceChange instead passes the new value, which has
     * not been saved yet.
     */
    private fun updateWidgetPrefs(value: Any? = PrefsWrapper(requireActivity())
        .getStringOrResource("widget_tap", R.string.pref_widget_tap_default)) {
        // Example: "toggle_info" disables "enable_info" and shows the text items. Any other tap
        // value shows them only if "enable_info" is checked, or not at all if that preference is
        // missing.
        val showTextItems: Boolean = if (value is String) {
            val isInfo = "toggle_info" == value
            (findPreference<CheckBoxPreference>("enable_info"))?.run {
                isEnabled = !isInfo     // enable/disable this preference
                isInfo or isChecked  // and return true if it's on
            } ?: isInfo
        } else if (value is Boolean) {
            // A Boolean comes from "enable_info": true shows the items, and false shows them only
            // when the tap list is set to "toggle_info". Values of any other type return without
            // changing anything.
            if (value) true else with (findPreference<ListPreference>("widget_tap")) {
                this?.value == "toggle_info"
            }
        } else return
        findPreference<ListPreference>("widget_layout")?.run{ isEnabled = showTextItems }
        (findPreference<Preference?>("widget_text_items") as PreferenceCategory?)?.run {
            for (i in 0..<preferenceCount)
                getPreference(i).isEnabled = showTextItems
        }
        if (showTextItems) {
            val location = DeviceLocation.getInstance(requireContext())
            if (!location.hasLocation())
                // Updates are registered under id 1, the same id that onStop uses to stop them.
                DeviceLocation.startUpdates(requireContext(), locationListener, 1)
            for (pref in textPreferences) {
                // A missing permission is checked before a missing location. Both cases uncheck
                // the toggle and give it a click action that leads to the fix.
                if (!location.canUseLocation(false)) {
                    pref?.isChecked = false
                    pref?.setSummary(R.string.permission_needed)
                    pref?.setOnPreferenceClickListener(::requestBackgroundPermission)
                } else if (!location.hasLocation()) {
                    pref?.isChecked = false
                    pref?.setSummary(R.string.no_location)
                    pref?.setOnPreferenceClickListener(::showLocationRationale)
                } else {
                    pref?.setSummary(null)
                    pref?.setOnPreferenceClickListener(null)
                }
            }
        }
    }

    /** Start PermissionRequestor; on API >= 29 it asks for the background location permission. */
    private fun requestBackgroundPermission(pref: Preference): Boolean {
        val intent = Intent(activity, PermissionRequestor::class.java)
        // Below API 29 the requestor starts without rationale or permission extras.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val rationale = getString(R.string.location_rationale_background,
                getString(R.string.notifications), getString(R.string.app_name))
            intent.setIdentifier("WidgetSettings").putExtra("rationale", rationale)
                .putExtra("permission_name", Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        }
        activity?.startActivity(intent)
        // Zero resources suppress the transition animation into the requestor.
        activity?.run { overridePendingTransition(0,0) }
        return true
    }

    private fun showLocationRationale(pref: Preference): Boolean {
        LocationSettingsFragment.launch(requireActivity())
        return true
    }

    private fun onLocationChanged(place: NamedPlace) {
        // The new place itself is ignored; only whether location is now usable matters.
        if (DeviceLocation.getInstance(requireContext()).canUseLocation(false)) {
            for (pref in textPreferences) {
                pref?.setSummary(null)
                pref?.setOnPreferenceClickListener(null)
            }
        }
    }

    override fun onPreferenceChange(pref: Preference, value: Any): Boolean {
        // Each change cancels the pending refresh and schedules a new one 5000 ms later on
        // Dispatchers.Default, so a burst of edits triggers a single refresh after the last one.
        updateJob?.cancel()
        updateJob = CoroutineScope(Dispatchers.Default).launch {
            delay(5000)
            HandheldApp.refreshWidgets(activity)
        }
        when (pref.key) {
            "enable_info",
            "widget_tap" -> updateWidgetPrefs(value)
            else -> { }
        }
        // Returning true lets every change be saved.
        return true
    }

    override fun onResume() {
        super.onResume()
        // Also recomputed on resume, so state changed on the permission or location screens shows
        // up on return.
        updateWidgetPrefs()
    }

    override fun onStart() {
        super.onStart()
        updateWidgetPrefs()
    }

    override fun onDestroy() {
        // Cancelling here drops any refresh still waiting out its 5-second delay.
        updateJob?.cancel()
        super.onDestroy()
    }

    override fun onStop() {
        DeviceLocation.stopUpdates(requireContext(), locationListener, 1)
        super.onStop()
    }
}
