/*
 * Base broadcast receiver for the moon widgets: it handles the framework's widget lifecycle
 * broadcasts and the app's own data-toggle and permission actions, then hands redraws to a
 * subclass. onReceive first sets the lateinit context, resources and prefs fields, then applies
 * any action-specific side effect, and finally routes update-type actions to updateWidgets.
 * updateWidgets resolves which widget ids to draw and calls the abstract updateWidgetsAsync on a
 * background coroutine, keeping the broadcast alive with goAsync until it returns. Cached widget
 * images are cleared when the last widget goes away or a widget is deleted.
 */
package app.dravaza.widget2

import android.Manifest
import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.util.Log
import app.bitmap.BitmapFileCache
import app.bitmap.MiscUtils
import app.bitmap.PrefsWrapper
import app.bitmap.WidgetSizeUtils
import app.dravaza.HandheldApp
import app.time.AlarmServices
import com.alrovik.moon.android.R
import dev.raltelio.BaseApplication
import dev.raltelio.PermissionRequestor
import dev.raltelio.alarm.AlarmNotifier
import dev.raltelio.geo.DeviceLocation
import dev.raltelio.geo.LocationUpdates
import java.util.Locale
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Subclasses supply only the drawing in updateWidgetsAsync; broadcast routing, tap sound,
 * permission and cache handling all live here.
 */
abstract class BaseWidgetProvider : BroadcastReceiver() {
    companion object {
        /**
         * Shared debug switch gating every log call in this class.
         */
        val logging = HandheldApp.debugLog
    }

    // these are initialized in onReceive
    protected lateinit var context :Context
    protected lateinit var resources :Resources
    protected lateinit var prefs :PrefsWrapper

    override fun onReceive(context :Context, intent :Intent) {
        if (logging.enabled) Log.d("BaseWidgetProvider", "onReceive, intent=$intent")
        // The field holds the application context, while the rest of this method uses the received
        // context parameter, which shadows it; subclasses reading these fields before the first
        // onReceive get an UninitializedPropertyAccessException.
        this.context = context.applicationContext
        resources = context.resources
        prefs = PrefsWrapper(context)
        // A broadcast without an action is ignored entirely, before any ids are read.
        val action = intent.action ?: return
        val providerIds :IntArray
            = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS) ?: IntArray(0)

        // The toggle flips the per-widget flag before the when below routes the same action to
        // updateWidgets, so the redraw sees the new value; only the first id is toggled.
        if (action == "app.dravaza.action.TOGGLE_DATA" && providerIds.isNotEmpty()) {
            val widgetId = providerIds[0]
            val player :MediaPlayer
            if (prefs.getBoolean("widget_data_${widgetId}", false)) {
                if (logging.enabled) Log.v("BaseWidgetProvider", "Turning widget data OFF for #$widgetId")
                prefs.putValue("widget_data_${widgetId}", false)
                // Both branches load the same keypress sound; the player is either started or
                // released below, so it is never left open.
                player = MediaPlayer.create(context, R.raw.keypress_standard)
            } else {
                if (logging.enabled) Log.v("BaseWidgetProvider", "Turning widget data ON for #$widgetId")
                prefs.putValue("widget_data_${widgetId}", true)
                player = MediaPlayer.create(context, R.raw.keypress_standard)
            }

            // play tap feedback sound if necessary
            if (prefs.getBooleanOrResource("enable_info", R.bool.pref_enable_info_default)
                && prefs.getBooleanOrResource("widget_click", R.bool.pref_widget_click_default)) {
                val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                // Scales playback to the ring stream's relative volume; for example, ring level 5
                // of a maximum 7 gives 0.714 for both channels.
                val volume = audio.getStreamVolume(AudioManager.STREAM_RING).toFloat()  /
                        audio.getStreamMaxVolume(AudioManager.STREAM_RING).toFloat()
                if (logging.enabled) Log.v("BaseWidgetProvider", "volume = $volume")
                player.setVolume(volume, volume)
                // Released once playback finishes, since the receiver does not wait for the sound.
                player.setOnCompletionListener { it.release() }
                player.start()
            } else {
                player.release()
            }
        }
        when (action) {
            AppWidgetManager.ACTION_APPWIDGET_DISABLED -> {
                // Sent when the last widget of this provider is removed, so location updates for
                // this class stop and every cached widget image is cleared.
                LocationUpdates.getInstance(context).removeUpdates(this::class.java)
                clearWidgetImages(context, null)
            }

            AppWidgetManager.ACTION_APPWIDGET_DELETED -> {
                if (providerIds.isNotEmpty()) {
                    // The deleted id is unbound by now, so its size is gone: the widget images of
                    // every diameter that no remaining widget shows are cleared instead.
                    val awm = AppWidgetManager.getInstance(context)
                    // Each remaining widget's smaller side in dp, times the density, gives the
                    // pixel diameter used in cached names; for example, a 110 by 80 dp widget at
                    // density 2.625 gives 80 × 2.625 = 210 and the prefix provider_image_210_.
                    val kept = awm.getAppWidgetIds(ComponentName(context, this::class.java)).map {
                        val size = WidgetSizeUtils.getWidgetSize(context, awm, it)
                        "provider_image_" + (min(size.x, size.y) * resources.displayMetrics.density).toInt() + "_"
                    }
                    // The predicate is true for any cached name that starts with one of those
                    // prefixes.
                    BitmapFileCache(context, null).clearPath("provider_image_") { _, name -> kept.any { name.startsWith(it) } }

                    // when a widget is removed, its data setting has to be removed too
                    PrefsWrapper(context).remove("widget_data_${providerIds[0]}")
                }
            }

            AppWidgetManager.ACTION_APPWIDGET_ENABLED -> {
                // Location updates are requested only when permission is already held.
                if (DeviceLocation.hasPermission(context, false)) {
                    LocationUpdates.getInstance(context)
                        .requestUpdates(this::class.java)
                }
            }

            "app.dravaza.action.SUPPRESS_PERMISSION" -> {   // suppress the permission request
                // The flag is stored under the action string itself as its key.
                prefs.putValue("app.dravaza.action.SUPPRESS_PERMISSION", true)

                val alarmNotifier :AlarmNotifier?
                    = (BaseApplication.from(context) as AlarmServices).getAlarmNotifier(context)
                alarmNotifier?.isSilent = false
            }

            "app.dravaza.action.REQUEST_PERMISSION" -> {   // request permission
                // we currently only request background location permission (on Android Q+)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // The rationale names the widgets in lowercase for the current locale, and
                    // names the app.
                    val rationaleString = context.getString(R.string.location_rationale_background,
                        context.getString(R.string.widgets).lowercase(Locale.getDefault()),
                        context.getString(R.string.app_name))
                    // set ourselves up to do a fake update after a successful grant
                    val callbackIntent = Intent(context, this@BaseWidgetProvider::class.java)
                        .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                    // The callback intent names the concrete subclass and the update action, so if
                    // PermissionRequestor sends it back, this receiver redraws through
                    // updateWidgets; NEW_TASK is needed to start an activity from a non-activity
                    // context.
                    val requestIntent = Intent(context, PermissionRequestor::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("rationale", rationaleString)
                        .putExtra("permission_name", Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                        .putExtra("result_callback", callbackIntent)
                    context.startActivity(requestIntent)
                    (context as? Activity)?.overridePendingTransition(0, 0)
                }
                (BaseApplication.from(context) as AlarmServices).getAlarmNotifier(context)?.also {
                    // Un-silencing runs on every SDK level, even where no request was made.
                    it.isSilent = false
                }
            }

            // All these actions share one redraw path, and the intent extras are passed on so that
            // any ids they carry limit the update.
            AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED,
            "com.motorola.blur.home.ACTION_SET_WIDGET_SIZE",
            AppWidgetManager.ACTION_APPWIDGET_UPDATE,
            Intent.ACTION_TIME_CHANGED,
            "app.dravaza.action.TOGGLE_DATA",
            "dev.raltelio.geo.action.GEO_LOCATION_CHANGE" -> updateWidgets(context, intent.extras)
        }
    }

    // deletes cached widget images: all of them when providerId is null, else only the matching ones
    private fun clearWidgetImages(context: Context, providerId :Int?) {
        val cache = BitmapFileCache(context, null)
        if (providerId == null) {
            cache.clearNamed("blank_moon_", "")
            cache.clearNamed("moon_face_", "")
            cache.clearNamed("shadow_", "")
            cache.clearNamed("provider_image_", "")
        } else {
            cache.clearNamed("moon_face_$providerId", "")
            cache.clearNamed("provider_image_$providerId", "")
        }
    }


    private fun updateWidgets(context: Context, params :Bundle?) {
        // Nothing is drawn when the app has no widgets placed.
        if (!MiscUtils.hasAppWidgets(context))
            return

        var onlyIds :IntArray? = params?.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS)
        if (logging.enabled) Log.d("BaseWidgetProvider", "updateWidgets: ids = ${onlyIds.contentToString()}")

        // if passed-in ids are null/empty, get current ids for this versionCode of this provider from the framework
        if (onlyIds == null || onlyIds.isEmpty()) {
            val providerName = ComponentName(context, this::class.java)
            // Falls back to every id bound to this concrete subclass; if there are still none,
            // there is nothing to draw.
            onlyIds = AppWidgetManager.getInstance(context).getAppWidgetIds(providerName)
            if (logging.enabled) Log.d("BaseWidgetProvider", "updateWidgets found ids ${onlyIds.contentToString()}")
            if (onlyIds == null || onlyIds.isEmpty()) {
                return
            }
        }

        val finalIds :IntArray = onlyIds
        // goAsync keeps the broadcast alive after onReceive returns so the coroutine can finish
        // drawing; the pending result has to be finished afterwards.
        val finisher = goAsync()
        CoroutineScope(Dispatchers.Default).launch {
            updateWidgetsAsync(finalIds, params)
            try {
                // Any IllegalStateException from finish is ignored.
                finisher?.finish()
            } catch (_ :IllegalStateException) {}
        }
    }

    // launched by updateWidgets
    protected abstract suspend fun updateWidgetsAsync(onlyIds: IntArray, params :Bundle?)
}
