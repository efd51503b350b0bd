/*
 * Keeps three mutually exclusive moon style settings (HD, surface shadows and cheese) in step with
 * stored preferences, a realistic imagery download, and the app's widgets, wallpaper and
 * communication service. The constructor binds to the settings fragment's preferences and
 * registers itself as their click listener. onStart then reconciles the check states with the
 * imagery cache and sets imageryEnabled, so it should run before clicks are handled. Checking
 * surface shadows without cached imagery starts downloadImagery, which fetches on a background
 * coroutine, applies the outcome on the main thread and falls back to HD on failure. Every handled
 * click pushes the style out through propagateStyle.
 */
package app.dravaza.settings2

import android.app.Activity
import android.content.SharedPreferences
import android.util.Log
import androidx.preference.Preference
import app.dravaza.HandheldApp
import prefs.SettingsFragment
import app.moon.MoonGraphics
import app.time.LocationMath
import app.ui.MessageDialogBuilder
import com.alrovik.moon.android.R
import dev.raltelio.preference.RadioPreferenceX
import java.lang.ref.WeakReference
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Suppress("MemberVisibilityCanBePrivate")
class StylePreferences(parent: SettingsFragment)
 : Preference.OnPreferenceClickListener {

    companion object {
        /**
         * Shared debug switch; every Log call here is gated on its enabled flag.
         */
        private val debugConfig = HandheldApp.debugLog
    }

    private val preferences :SharedPreferences?
    private var activityRef :WeakReference<Activity>? = null
    /**
     * Stays null, like activityRef, when the fragment had no activity at construction, which makes
     * downloadImagery and the onStart cache check do nothing.
     */
    private var imageryLoader :MoonGraphics? = null
    /**
     * False until onStart finds cached imagery or a download succeeds; while it is false, checking
     * surface shadows starts a download instead of a plain refresh.
     */
    private var imageryEnabled :Boolean = false

    /**
     * Each of these is null when the fragment has no preference with the matching key, so every
     * access below is null-safe.
     */
    private val hdPreference :RadioPreferenceX?
    private val surfaceShadowsPreference :RadioPreferenceX?
    private val cheesePreference :RadioPreferenceX?

    init {
        if (debugConfig.enabled) Log.d("StyleSettings", "constructor")
        preferences = parent.preferenceManager.sharedPreferences
        parent.also { cx ->
            cx.activity?.also { activity ->
                activityRef =  WeakReference(activity)
                imageryLoader = MoonGraphics(activity, 0L)
            }

            // The cast assumes these keys are declared as RadioPreferenceX; a missing preference
            // passes through the nullable cast as null.
            hdPreference = cx.findPreference<Preference>("hd") as RadioPreferenceX?
            surfaceShadowsPreference = cx.findPreference<Preference>("surface_shadows") as RadioPreferenceX?
            cheesePreference = cx.findPreference<Preference>("cheese") as RadioPreferenceX?
        }

        hdPreference?.onPreferenceClickListener = this
        surfaceShadowsPreference?.onPreferenceClickListener = this
        cheesePreference?.onPreferenceClickListener = this

        // The cheese check state is taken from MoonGraphics rather than from the radio
        // preference's own stored value.
        cheesePreference?.isChecked = MoonGraphics.isCheeseEnabled(preferences)
    }


    /**
     * Returns true only for the three style preferences, and only while the activity is still
     * alive; any other case returns false and is left to default handling.
     */
    override fun onPreferenceClick(preference :Preference) :Boolean {
        if (debugConfig.enabled) Log.d("StyleSettings", "onPreferenceTreeClick: $preference")

        activityRef?.get()?.also { activity ->
            when (preference) {
                surfaceShadowsPreference -> {
                    surfaceShadowsPreference?.also { shadowPref ->
                        if (shadowPref.isChecked && !imageryEnabled) {
                            // Shows a downloading summary until downloadImagery replaces it with
                            // the success or not-found text.
                            shadowPref.setSummaryOn(R.string.downloading_imagery)
                            downloadImagery()
                        } else {
                            propagateStyle(activity)
                        }

                        // Runs after both branches, so even a click that starts a download can set
                        // manual_cheese on April 1.
                        applyAprilFoolsCheese()
                    }
                    return true
                }

                cheesePreference, hdPreference -> {
                    // HD and cheese need no download, so the style is pushed out at once.
                    propagateStyle(activity)
                    applyAprilFoolsCheese()
                    return true
                }
            }
            return false
        }

        return false
    }


    /**
     * Also the retry path from the failure dialog; each call launches in a fresh CoroutineScope
     * that is not tied to the activity lifecycle.
     */
    fun downloadImagery() {
        imageryLoader?.also { loader ->
            activityRef?.get()?.also { activity ->
                CoroutineScope(Dispatchers.Default).launch {
                    val imageryResult = loader.fetchRealisticImagery(activity)

                    // Pushed out before the result is checked, and again on failure below, so
                    // widgets and wallpaper refresh whatever the outcome.
                    propagateStyle(activity)

                    // Once the activity is finishing, no preference changes or dialogs follow; the
                    // background refresh above has already run.
                    if (activity.isFinishing)
                        return@launch

                    // Preference and dialog changes have to happen on the main thread.
                    withContext(Dispatchers.Main) {
                        when (imageryResult) {
                            LocationMath.ResultStatus.SUCCESS -> {
                                surfaceShadowsPreference?.also { shadowPref ->
                                    shadowPref.setSummaryOn(R.string.pref_surface_shadows_summary_on)
                                    shadowPref.setSummaryOff(R.string.pref_surface_shadows_summary_off)
                                    shadowPref.isChecked = true
                                }
                                // On success, surface shadows becomes the single checked style.
                                hdPreference?.isChecked = false
                                cheesePreference?.isChecked = false
                                imageryEnabled = true
                            }

                            else -> {
                                surfaceShadowsPreference?.also { shadowPref ->
                                    shadowPref.setSummaryOff(R.string.pref_surface_shadows_summary_fnf)
                                    shadowPref.isChecked = false
                                }
                                // Any non-success result falls back to HD, and only FAILURE also
                                // offers a retry dialog; other statuses just leave the not-found
                                // summary.
                                hdPreference?.isChecked = true
                                propagateStyle(activity)

                                when (imageryResult) {
                                    LocationMath.ResultStatus.FAILURE -> {
                                        MessageDialogBuilder(activity)
                                            .setTitle(R.string.no_imagery_title)
                                            .setMessage(R.string.no_imagery_message)
                                            .setPositiveButton(R.string.try_again) { dialog, _ ->
                                                downloadImagery()
                                                // Re-checks surface shadows right after starting the
                                                // retry, because the failure branch above unchecked
                                                // it.
                                                surfaceShadowsPreference?.isChecked = true
                                                dialog.dismiss()
                                            }
                                            .setNegativeButton(R.string.cancel) { dialog, _ ->
                                                dialog.dismiss()
                                            }
                                            .setCancelable(false)
                                            .also { dialogBuilder ->
                                                if (!activity.isFinishing) {
                                                    // Checked again inside the main-thread block,
                                                    // because the activity may have begun finishing
                                                    // after the earlier check.
                                                    dialogBuilder.show()
                                                }
                                            }
                                    }

                                    else -> {}
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    // brings the style choices back in line with the stored settings and the imagery cache
    fun onStart() {
        if (debugConfig.enabled) Log.d("StyleSettings", "onStart")
        imageryLoader?.loadPreferences()

        // True only when the loader exists and reports a cache for 'm'; a missing loader counts as
        // not cached.
        imageryEnabled = (imageryLoader?.isCachedFor('m') == true)
        if (imageryEnabled) {
            surfaceShadowsPreference?.also { shadowPref ->
                shadowPref.setSummaryOn(R.string.pref_surface_shadows_summary_on)
                shadowPref.setSummaryOff(R.string.pref_surface_shadows_summary_off)
            }
        } else {
            surfaceShadowsPreference?.also { shadowPref ->
                shadowPref.setSummaryOff(R.string.pref_surface_shadows_summary_fnf)
                // Without cached imagery, surface shadows cannot stay selected, so the priority
                // chain below never picks it in that case.
                shadowPref.isChecked = false
            }
        }

        // Priority when several are checked is cheese, then surface shadows, then HD as the
        // fallback; for example, cheese and shadows both checked leaves only cheese.
        if (cheesePreference?.isChecked == true) {
            // can't have both cheese and surface_shadows
            hdPreference?.isChecked = false
            surfaceShadowsPreference?.isChecked = false
        } else if (surfaceShadowsPreference?.isChecked == true) {
            // can't have both realistic and cheese
            hdPreference?.isChecked = false
            cheesePreference?.isChecked = false
        } else {
            // defaults to hd as long as both realistic and cheese are off
            hdPreference?.isChecked = true
            surfaceShadowsPreference?.isChecked = false
            cheesePreference?.isChecked = false
        }
    }


    /**
     * Called both from the main thread and from the download coroutine's background thread.
     */
    private fun propagateStyle(activity :Activity) {
        if (debugConfig.enabled) Log.d("StyleSettings", "propagateStyle")
        HandheldApp.refreshWidgets(activity)
        HandheldApp.refreshWallpaper(activity)
        HandheldApp.startCommService(activity)
    }


    /**
     * Calendar.MONTH is zero-based, matching the Calendar.APRIL constant; the write goes to the
     * manual_cheese key, not to the cheese preference shown here.
     */
    private fun applyAprilFoolsCheese() {
        Calendar.getInstance().also { today ->
            if ((today[Calendar.MONTH] == Calendar.APRIL) && (today[Calendar.DAY_OF_MONTH] == 1)) {
                // auto-enable manual_cheese on April 1...
                preferences?.edit()?.putBoolean("manual_cheese", true)?.apply()
            }
        }
    }
}
