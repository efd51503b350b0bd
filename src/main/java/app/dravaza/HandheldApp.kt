/*
 * Sets up the handheld application process: at startup it sets a MoonService constant, sizes
 * widgets from the screen and registers with the process lifecycle, so that each return to the
 * foreground reloads, clears or re-tags the stored device location. The first-run and upgrade
 * hooks inherited from PagerBase create a default phase notification and move old preference keys
 * from the general settings into the location prefs and newer keys. Companion helpers let any code
 * redraw the wallpaper or widgets by broadcast, start the wearable service and format a
 * view-centre coordinate label.
 */
package app.dravaza

import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.os.Build
import android.text.format.DateUtils
import android.util.Log
import android.widget.Toast
import androidx.core.content.edit
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.multidex.MultiDex
import androidx.work.Configuration
import app.bitmap.BitmapFileCache
import app.bitmap.MiscUtils
import app.bitmap.PrefUtils
import app.dravaza.notif.EventNotification
import app.dravaza.notif.MoonNotifier
import astro.MoonService
import com.alrovik.moon.android.R
import com.alrovik.moon.pro.android.LiveWallpaper
import com.alrovik.moon.pro.android.ResizableWidgetProvider
import dev.raltelio.BaseApplication
import dev.raltelio.alarm.AlarmNotifier
import dev.raltelio.geo.DeviceLocation
import java.util.Locale
import kotlin.math.absoluteValue
import kotlin.math.min
import kotlin.math.sign
import screen.ScreenMetrics

class HandheldApp : PagerBase(), Configuration.Provider, LifecycleObserver {

     companion object {

        /**
         * Shared with BaseApplication; every Log.d call in this class is skipped unless its
         * enabled flag is set.
         */
        @JvmField
        val debugLog = BaseApplication.debugState

        @JvmStatic
        fun refreshWallpaper(context: Context?) {
            if (debugLog.enabled) Log.d("MoonApp", "refreshWallpaper")
            // From Android 13 the broadcast goes out whether or not the live wallpaper is active;
            // below that, only when LiveWallpaper reports it active. A null context sends nothing
            // in either case.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                || LiveWallpaper.isLiveWallpaperActive(context)) && context != null) {
                // Setting the package limits delivery to receivers inside this app.
                val intent = Intent().setPackage(context.packageName)
                    .setAction("com.alrovik.moon.pro.android.action.MOON_UPDATE_ON_DEMAND")
                context.sendBroadcast(intent)
            }
        }

        @JvmStatic
        fun refreshWidgets(context: Context?) {
            if (debugLog.enabled) Log.d("MoonApp", "refreshWidgets")
            if (context != null) {
                // The explicit class means only ResizableWidgetProvider receives this update
                // broadcast.
                val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                    .setClass(context, ResizableWidgetProvider::class.java)
                context.sendBroadcast(intent)
            }
        }

        @JvmStatic
        fun startCommService(context: Context?) {
            context?.startService(Intent(context, HandheldCommService::class.java))
        }

        @JvmStatic
        fun getMapSupportLevel(res: Resources): Int {
            // The resource can lower the level but never raise it: on an Amazon device with
            // map_support_level 2 the result is min(1, 2) = 1.
            val osLevel = if (BaseApplication.isAmazonDevice) 1 else 2
            return min(osLevel, res.getInteger(R.integer.map_support_level))
        }

        @JvmStatic
        fun formatCoordinates(res: Resources,
                              latDeg: Double, lonDeg: Double, altM: Float): CharSequence {

            // adjust the lat/lon for north pole and south pole alignment
            var lat = latDeg
            var lon = lonDeg
            // Latitudes past ±90° are folded back over the pole and longitude is moved to the
            // other side: lat 100, lon 30 becomes lat 180 − 100 = 80 and lon 210, passed through
            // normalizeDegreesSigned; lat −100 becomes −180 + 100 = −80.
            if (lat.absoluteValue > 90) {
                lat = 180 * lat.sign - lat
                lon = MiscUtils.normalizeDegreesSigned(lon + 180)
            }

            // Decimal places grow with altM: up to 2 gives none, up to 4 gives one, above that
            // two, so lat 45.678 at altM 3 prints "45.7°". The no-break space keeps the number
            // beside its direction letter.
            val fmt = when {
                altM <= 2 -> "%1.0f°\u00A0"
                altM <= 4 -> "%1.1f°\u00A0"
                else -> "%1.2f°\u00A0"
            }
            // Only the magnitude is printed and the sign picks the letter; exactly 0 takes the
            // south (or west) abbreviation because the test is strictly greater than zero.
            val latInDir: String = String.format(Locale.getDefault(),
                fmt, lat.absoluteValue) + res.getString(
                if (lat > 0) R.string.north_abbrev else R.string.south_abbrev)
            val lonInDir: String = String.format(Locale.getDefault(),
                fmt, lon.absoluteValue) + res.getString(
                if (lon > 0) R.string.east_abbrev else R.string.west_abbrev)
            val viewLatLon = res.getString(R.string.center_of_view, latInDir, lonInDir)
            // keep it on one line when zoomed in or on wide screens
            return if (altM > 1.1 || res.getBoolean(R.bool.is_wide)) {
                viewLatLon.replace('\n', ' ')
            } else {
                viewLatLon
            }
        }

    }

    interface ActivityHost {
        val isActive: Boolean

        fun setTimestamp(seconds: Long)
        fun getApplicationContext(): Context
        fun setTitle(title: CharSequence)
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Runs after super so this Application already has its base context when MultiDex
        // installs.
        MultiDex.install(this)
    }

    /**
     * A fresh default Configuration is built on each read; WorkManager reads it through
     * Configuration.Provider when it initializes on demand.
     */
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    override fun createToast(text: CharSequence, duration: Int): Toast {
        val toast = super.createToast(text, duration)
        val prefs = BaseApplication.getPreferences(this)
        if (prefs.getBoolean("red_filter", false)) {
            // toast.view may be null, in which case the red background is silently not applied.
            toast.view?.background = ResourcesCompat.getDrawable(
                resources, R.drawable.red_toast_background, theme)
        }
        return toast
    }

    override fun getAlarmNotifier(context: Context): AlarmNotifier {
        return MoonNotifier(this)
    }

    override fun onCreate() {
        super.onCreate()
        MoonService.LOW_PRECISION = 16000

        val metrics = ScreenMetrics.from(this)
        // Widget size is 80% of the shorter screen side, e.g. a 1080×2340 screen gives 864.
        val minsize = min(metrics.width, metrics.height)
        ResizableWidgetProvider.setWidgetSize((minsize * .8).toInt())

        // Observing the process lifecycle makes onEnterForeground run when the app as a whole
        // comes to the foreground, not once per activity.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onEnterForeground() {
        if (debugLog.enabled) Log.d("MoonApp", "onEnterForeground")
        // Without permission, an automatic location is cleared; a manual one is kept and re-saved
        // with provider "manual" so it survives as the user's chosen place.
        if (DeviceLocation.hasPermission(this, true)) {
            DeviceLocation.reload(this)
        } else {
            val location = DeviceLocation.getInstance(this)
            val prefLoc = DeviceLocation.getPrefs(this)
            if (!prefLoc.getBoolean("location_manual", false)) {
                location.clear()
            } else if (location.hasLocation()) {
                location.provider = "manual"
                location.saveLocation()
            }
        }
    }

    override fun onFirstRun() {
        super.onFirstRun()
        postPhaseNotification()
    }

    override fun onVersionUpgrade(oldVersionCode: Int, newVersionCode: Int) {
        super.onVersionUpgrade(oldVersionCode, newVersionCode)

        // Copies old keys into the location prefs before they are deleted below. location_auto
        // becomes true if either old flag is true, absent ones defaulting to true: coarse false
        // with fine missing still yields true. Nothing is written unless at least one key exists.
        DeviceLocation.getPrefs(this).edit {
            if (settings.contains("location_coarse") ||
                settings.contains("location_fine")) {
                putBoolean("location_auto",
                    settings.getBoolean("location_coarse", true) ||
                    settings.getBoolean("location_fine", true))
            }
            if (settings.contains("location_manual")) {
                putBoolean("location_manual",
                    settings.getBoolean("location_manual", true))
            }
        }
        // Runs on every upgrade after the copy; reversing the two blocks would lose the old
        // values.
        settings.edit {
            remove("location_coarse")
            remove("location_fine")
            remove("location_auto")
            remove("location_manual")
        }

        // migrate "widget_adaptive" pref to new "widget_layout" pref
        if (settings.contains("widget_adaptive")) {
            if (settings.getBoolean("widget_adaptive", true)) {
                settings.putValue("widget_layout", "auto")
            } else {
                settings.putValue("widget_layout", "square")
            }
            settings.edit { remove("widget_adaptive") }
        }

        BitmapFileCache(this, null).clearNamed(
            getString(R.string.moon) + "_" +
            getString(R.string.share) + "_", "")

        // v000110500 notification channel changes
        if (oldVersionCode < 110500) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                if (settings.getBoolean("notify", true)) {
                    postPhaseNotification()
                }
            } else {
                // The old channel's state is read before the channel is deleted, since afterwards
                // it could no longer be checked.
                if (PrefUtils.isChannelEnabled(this, "notif_channel_phase")) {
                    postPhaseNotification()
                }
                val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                manager.deleteNotificationChannel("notif_channel_phase")
                manager.deleteNotificationChannel("notif_channel_imagery")
            }
        }
    }

    private fun postPhaseNotification() {
        // Each call saves one more EventNotification; the alarm offset is minus one day,
        // −86,400,000 ms.
        val notification = EventNotification(this, -1).apply {
            type = "mp"
            eventParams = "0|250|500|750"
            alarmOffset = -DateUtils.DAY_IN_MILLIS
            sound = "default"
            enabled = true
        }
        notification.save(this)
    }

}
