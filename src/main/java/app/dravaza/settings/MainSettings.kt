/*
 * Hosts the app's main settings screen. The activity picks a theme from the "red_filter"
 * preference, sets up the toolbar through the companion helper and shows MainSettingsFragment. The
 * fragment prunes its preference tree in onViewCreated according to device features and API level.
 * It keeps the wallpaper entry in step with the active live wallpaper in onStart and shows the
 * current place in onResume. onPreferenceTreeClick routes clicks to in-app screens, to the system
 * live wallpaper picker, or to system settings intents. wallpaperPref is assigned in onViewCreated
 * and read by onStart and the click handler; it is null before that and whenever live wallpapers
 * are unavailable.
 */
package app.dravaza.settings

import android.app.WallpaperManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.TwoStatePreference
import app.dravaza.HandheldApp
import app.dravaza.notif.NotifMgmtActivity
import com.alrovik.moon.android.R
import com.alrovik.moon.pro.android.LiveWallpaper
import dev.raltelio.BaseApplication
import dev.raltelio.Loggable
import dev.raltelio.geo.DeviceLocation
import dev.raltelio.geo.NamedPlace
import prefs.SettingsFragment
import app.dravaza.settings2.StylePreferences
import app.ui.MessageDialogBuilder
import app.bitmap.MiscUtils

class MainSettings : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Loggable.debugLogging) Log.d(ActivityHelper.tag, "onCreate")

        val pref = BaseApplication.getPreferences(this)
        // The theme is set before setContentView so the inflated layout and toolbar pick up its
        // attributes.
        if (pref.getBoolean("red_filter", false))
            setTheme(R.style.RedSettings)
        else
            setTheme(R.style.MoonActivity)

        setContentView(R.layout.activity_secondary)

        ActivityHelper.setupToolbar(this)

        // After recreation the fragment manager already holds the fragment under "moon_settings",
        // so that instance is reused instead of a fresh one that would lose its state.
        val fragment = supportFragmentManager.findFragmentByTag("moon_settings") ?: MainSettingsFragment()
        supportFragmentManager.beginTransaction()
            .replace(R.id.content, fragment, "moon_settings")
            .commit()
    }

    companion object ActivityHelper : Loggable() {
        /**
         * If the activity implements View.OnClickListener it gets the navigation click first, but
         * it is finished either way, so the back arrow always closes the screen.
         */
        private fun handleNavClick(activity: AppCompatActivity, v: View) {
            if (activity is View.OnClickListener)
                activity.onClick(v)
            activity.finish()
        }

        /**
         * Turns the layout's R.id.toolbar into the support action bar with a back arrow; if the
         * layout has no such toolbar, nothing is changed.
         */
        fun setupToolbar(activity: AppCompatActivity) {
            val oldToolbar = activity.findViewById<Toolbar>(R.id.toolbar)
            oldToolbar?.run {
                // Clear the padding before and after the title text.
                titleMarginStart = 0
                titleMarginEnd = 0
                // Clear the inset before the navigation button.
                setContentInsetStartWithNavigation(0)
                activity.setSupportActionBar(oldToolbar)
                activity.supportActionBar?.run {
                    // Show the back arrow.
                    setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP)
                }
                setNavigationOnClickListener { handleNavClick(activity, it) }
            }
        }
    }

    class MainSettingsFragment: SettingsFragment() {
        private var wallpaperHelper: StylePreferences? = null
        private var wallpaperPref: Preference? = null
        private var warningPrefs: SharedPreferences?= null

        /**
         * Any exception from startActivity, not only a missing handler, leads to the dialog
         * instead of a crash; the value of the try expression is not used.
         */
        private fun launchSafely(intent: Intent) = try {
            startActivity(intent)
        } catch (e: Exception) {
            // Open a dialog saying that we couldn't find a wallpaper picker app.
            MessageDialogBuilder(requireActivity())
                .setMessage(R.string.cant_open_lwp_picker)
                .setPositiveButton(R.string.close, null)
                .show()
        }

        override fun onCreate(state: Bundle?) {
            super.onCreate(state)
            if (Loggable.debugLogging) Log.d(ActivityHelper.tag, "Fragment.onCreate")
            // Kept so the wallpaper click can record "wallpaper_warning_shown" after opening the
            // picker.
            warningPrefs = preferenceManager.sharedPreferences
        }

        override fun onCreatePreferences(savedState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.settings_main, rootKey)
        }

        override fun onResume() {
            super.onResume()

            // Show the current place in the location summary.
            val preference = findPreference<Preference>("location")
            preference?.run {
                val place: NamedPlace = DeviceLocation.getInstance(requireActivity())
                // When no place is known yet, the summary falls back to the generic location
                // summary string.
                setSummary(if (place.hasLocation()) place.getName() else getString(R.string.pref_location_summary))
            }
        }

        override fun onStart() {
            super.onStart()
            if (Loggable.debugLogging) Log.d(ActivityHelper.tag, "onStart")
            // onViewCreated runs before onStart, so the helper exists here. The toggle is re-read
            // on each start so it reflects changes made in the system picker; on API 33+ the entry
            // is a plain Preference and the cast skips it.
            wallpaperHelper?.onStart()

            (wallpaperPref as? TwoStatePreference)?.isChecked = LiveWallpaper.isLiveWallpaperActive(activity)
        }

        override fun onViewCreated(view: View, savedState: Bundle?) {
            super.onViewCreated(view, savedState)
            if (Loggable.debugLogging) Log.d(ActivityHelper.tag, "Fragment.onViewCreated")
            val pref = this
            // StylePreferences receives this fragment and is only created once the view exists.
            wallpaperHelper = StylePreferences(pref)

            wallpaperPref = findPreference("wallpaper")
            val screen = preferenceScreen

            // Entries are removed by key anywhere in the tree, so nested entries go too; a key
            // that is not present is simply not found.
            if (!MiscUtils.hasAppWidgets(activity)) {
                screen.removePreferenceRecursively("widget_settings")
            }

            if (!MiscUtils.hasLiveWallpaper(activity)) {
                screen.removePreferenceRecursively("lwp_settings")
                screen.removePreferenceRecursively("wallpaper")
                // Null here makes onStart and the click handler treat the wallpaper entry as
                // absent.
                wallpaperPref = null
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                // For SDK < 33, the wallpaper settings depend on the wallpaper toggle.
                findPreference<Preference>("lwp_settings")?.run { dependency = "wallpaper" }
            } else {
                // For SDK >= 33, replace the wallpaper toggle with a plain Preference that
                // launches the system's live wallpaper picker, keeping its order in the
                // Home Screen category.
                val order = wallpaperPref?.order ?: 1
                // The order was taken from the old entry before this removal, falling back to 1
                // when there was no such entry.
                screen.removePreferenceRecursively("wallpaper")
                val newPreference = Preference(requireContext())
                newPreference.key = "wallpaper"
                newPreference.setTitle(R.string.pref_wallpaper_title_13)
                newPreference.setSummary(R.string.pref_wallpaper_summary)
                newPreference.isIconSpaceReserved = false
                newPreference.order = order
                // Without a "homescreen" category the new entry is never shown, yet wallpaperPref
                // still refers to it.
                val category = screen.findPreference<Preference>("homescreen") as PreferenceCategory?
                category?.addPreference(newPreference)
                wallpaperPref = newPreference
            }

            // The map entry stays only at support level 2 or above; for example, level 1 removes
            // it.
            if (HandheldApp.getMapSupportLevel(resources) < 2) {
                screen.removePreferenceRecursively("map")
            }
        }

        override fun onPreferenceTreeClick(preference: Preference): Boolean {
            if (Loggable.debugLogging) Log.d(ActivityHelper.tag, "onPreferenceTreeClick: $preference")
            var intent: Intent? = null

            // Cases that open in-app screens return true at once; the system settings cases only
            // build an intent, which is launched after the when.
            when (preference.key) {
                "system_location" -> {
                    intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                }
                "system_notif" -> {
                    intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    // Below API 26 the extras "app_package" and "app_uid" are sent along with
                    // EXTRA_APP_PACKAGE; from API 26 only EXTRA_APP_PACKAGE is sent.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        intent.putExtra("app_package", requireActivity().packageName)
                            .putExtra("app_uid", requireActivity().applicationInfo.uid)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, requireActivity().packageName)
                    } else {
                        intent.putExtra(Settings.EXTRA_APP_PACKAGE, requireActivity().packageName)
                    }
                }
                "system_datetime" -> {
                    intent = Intent(Settings.ACTION_DATE_SETTINGS)
                }
                "location" -> {      // open the location settings
                    LocationSettingsFragment.launch(requireActivity() as AppCompatActivity)
                    return true
                }
                "widget_settings" -> {
                    startActivity(Intent(activity, WidgetSettings::class.java))
                    return true
                }
                "wallpaper" -> {
                    // pref is true only for a TwoStatePreference that is now unchecked, and that
                    // clears the live wallpaper; a checked toggle or the plain API 33+ Preference
                    // opens the picker instead.
                    val pref = (wallpaperPref as? TwoStatePreference)?.takeIf{ !it.isChecked } != null
                    if (pref) {
                        LiveWallpaper.clearWallpaper(activity, false)
                    } else { // Launch the system's picker.
                        val serviceName = LiveWallpaper::class.java.name
                        // The extra preselects this app's LiveWallpaper service in the system
                        // picker.
                        val changeIntent = Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER)
                            .putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                                ComponentName(requireActivity().packageName, serviceName))
                        launchSafely(changeIntent)
                        // The flag is written even when launchSafely had to show its error dialog.
                        warningPrefs?.edit()?.putBoolean("wallpaper_warning_shown", true)?.apply()
                    }
                    return true
                }
                "lwp_settings" -> {
                    val i = Intent(activity, WallpaperSettings::class.java)
                        .putExtra("com.alrovik.moon.pro.android.FROM_MAIN_SETTINGS", true)
                    startActivity(i)
                    return true
                }
                "notifications" -> {
                    startActivity(Intent(activity, NotifMgmtActivity::class.java))
                    return true
                }
            }

            if (intent != null) {
                // The settings screen is started as a new task; if no activity handles the action,
                // a long toast names the clicked preference's title, and the click still counts as
                // handled.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                try {
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    val msg = getString(R.string.action_na, preference.title)
                    BaseApplication.makeToastText(activity, msg, Toast.LENGTH_LONG).show()
                }
                return true
            }
            // Keys not handled above go to the default handling.
            return super.onPreferenceTreeClick(preference)
        }
    }
}
