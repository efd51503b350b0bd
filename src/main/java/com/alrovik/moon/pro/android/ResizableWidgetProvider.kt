/*
 * Refreshes moon-phase home-screen widgets. For each widget id it measures the widget and looks up
 * cached moon imagery by pixel diameter, queues a one-time worker for diameters with no imagery,
 * then builds RemoteViews with tap handlers and pushes them. A checker flag, taken from the update
 * bundle or from prefs, decides whether data panels and info toggling are offered. When a widget
 * shows data, it may post a location-permission notification. An out-of-memory error during
 * drawing schedules a retry broadcast, and the enable and disable broadcasts start or cancel the
 * periodic imagery work and that retry alarm.
 */
package com.alrovik.moon.pro.android

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.util.SparseArray
import android.util.SparseIntArray
import androidx.core.app.NotificationCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.net.toUri
import androidx.work.Constraints
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import app.dravaza.settings.WidgetSettings
import app.dravaza.widget.ImageryWorker
import app.bitmap.BitmapFileCache
import app.bitmap.WidgetSizeUtils
import com.alrovik.moon.android.R
import dev.raltelio.geo.DeviceLocation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.moon.MoonFileFilter
import app.moon.LocationSource
import app.moon.MoonGraphics
import app.moonphase.Eclipse
import app.moonphase.MoonPhase
import app.dravaza.widget2.BaseWidgetProvider
import app.dravaza.widget2.WidgetViews
import java.util.concurrent.TimeUnit
import kotlin.math.min

class ResizableWidgetProvider : BaseWidgetProvider() {

    /**
     * Runs on the Default dispatcher and makes two passes over the ids. The first pass fills the
     * size, diameter and imagery maps and collects missing diameters. The second pass reads those
     * maps to build and push each widget's views, so the first pass must finish before the second
     * begins.
     */
    override suspend fun updateWidgetsAsync(appWidgetIds: IntArray, data: Bundle?) = withContext(Dispatchers.Default) {

        if (BaseWidgetProvider.logging.enabled) {
            Log.d("ResizableWidgetProvider", "doUpdate running, ids=${appWidgetIds.contentToString()}")
        }

        // take the checker result from the update data and remember it, else use the stored one
        val checkerResult = if (data != null && data.containsKey("checkerResult")) {
            // Persisting the value lets later updates whose bundle lacks the key reuse the last
            // known result.
            data.getBoolean("checkerResult").also {
                prefs.putValue("checkerResult", it)
            }
        } else {
            // A flag that was never stored counts as true.
            prefs.getBoolean("checkerResult", true)
        }

        // With no widget manager, the coroutine ends without drawing or queuing anything.
        val awm = AppWidgetManager.getInstance(context) ?: return@withContext
        val cache = MoonGraphics(context, phase = WidgetViews.roundedTimestamp())
        // clear cached imagery files matching the current filter
        val imageryCache = BitmapFileCache(context, "http://cdn.moonwidget.example/app_server/")
        // Removes files with the provider_image_ prefix that the filter, built from the rounded
        // timestamp, selects.
        imageryCache.clearPath("provider_image_", MoonFileFilter(WidgetViews.roundedTimestamp()))

        MoonGraphics.createImageCache(context)

        val density = resources.displayMetrics.density
        val idSizeMap = SparseArray<Point>(appWidgetIds.size)
        val idDiameterMap = SparseIntArray(appWidgetIds.size)
        val idImageryMap = SparseArray<String?>(appWidgetIds.size)

        val missingImagery = HashSet<Int>(appWidgetIds.size)
        // When this is false, no imagery lookup happens, so every widget's diameter lands in
        // missingImagery below.
        val fromImageryService = (LocationSource.isEnabled() || data?.containsKey("from_imagery_service") == true)

        // cycle through the widgets, looking up cached imagery for each diameter
        for (id in appWidgetIds) {
            val wSize: Point = WidgetSizeUtils.getWidgetSize(context, awm, id)
            // Diameter is the shorter side scaled by density and truncated. For example, 110 by
            // 150 at density 2.0 gives 220.
            val pixels = (min(wSize.x, wSize.y) * density).toInt()
            idDiameterMap.put(id, pixels)
            idSizeMap.put(id, wSize)

            // look up cached imagery only when enabled or when called from the imagery service
            if (fromImageryService)
                    idImageryMap.put(id, imageryCache.findByName(WidgetViews.imageFileName(cache, pixels)))
            // An id with no map entry yields null, and TextUtils.isEmpty(null) is true, so it
            // counts as missing. The set holds diameters, so two widgets of equal diameter queue
            // one size.
            if (TextUtils.isEmpty(idImageryMap[id])) {
                missingImagery.add(pixels)
            } else {
                if (BaseWidgetProvider.logging.enabled)
                    Log.d("ResizableWidgetProvider", "Imagery found in cache for diameter $pixels")
            }
        }
        // start background worker for the missing imagery
        if (missingImagery.isNotEmpty()) {
            if (BaseWidgetProvider.logging.enabled) {
                Log.d("ResizableWidgetProvider", "starting expeditied ImageryWorker for diameters $missingImagery")
            }
            // Runs expedited when quota allows; otherwise it falls back to ordinary work instead
            // of failing.
            val work = OneTimeWorkRequestBuilder<ImageryWorker>()
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .setInputData(ImageryWorker.createInputData(this@ResizableWidgetProvider.javaClass, *missingImagery.toIntArray()))
                .addTag("widget.ImageryWorker")
                .build()
            WorkManager.getInstance(context).enqueue(work)
        }

        try {
            val tapSetting = prefs.run {
                // A false checker result forces "main", which matches no when branch below and
                // simply opens MoonActivity.
                if (!checkerResult) "main"
                else getStringOrResource("widget_tap", R.string.pref_widget_tap_default)
            }
            // Null for "toggle_info" and "none"; the second loop then attaches this null or the
            // self-toggle intent instead.
            val tapActivity =
                if (tapSetting == "toggle_info" || tapSetting == "none") null
                else {
                    val mainIntent = Intent()
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("name.raltelio.common.date_time_value", 0L)
                    if (tapSetting == "settings") {
                        mainIntent.setClass(context, WidgetSettings::class.java)
                    } else {
                        mainIntent.setClass(context, MoonActivity::class.java)
                        when (tapSetting) {
                            "calendar" -> mainIntent.putExtra("display_mode", 1)
                            "data" -> mainIntent.putExtra("display_mode", 2)
                            "share" -> mainIntent.action = "com.alrovik.moon.pro.android.ACTION_SHARE"
                        }
                    }
                    // Request code 0 and the same intent make every widget share one
                    // PendingIntent. FLAG_UPDATE_CURRENT refreshes its extras on each update.
                    PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                }

            var updateEclipse = false
            for (id in appWidgetIds) {
                if (id != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    val wsize = idSizeMap.get(id)
                    if (BaseWidgetProvider.logging.enabled)
                        Log.v("ResizableWidgetProvider", "updaterTask $id, size = $wsize")
                    val showInfo = tapSetting != "toggle_info" && prefs.getBooleanOrResource("enable_info", R.bool.pref_enable_info_default)
                    val showData = checkerResult && prefs.getBoolean("widget_data_$id", false)
                    // Becomes true once any widget shows data, and stays true for the rest of the
                    // loop.
                    updateEclipse = updateEclipse || showData
                    // The non-null assertion holds because the first loop stored a size for every
                    // id in appWidgetIds.
                    val views = WidgetViews.buildRemoteViews(context, id, wsize!!, idDiameterMap[id], showInfo, showData, idImageryMap)
                    // The per-id data URI makes each broadcast PendingIntent distinct despite
                    // request code 0, since intent matching compares data but not extras. Without
                    // it, FLAG_UPDATE_CURRENT would overwrite the ids extra, and every widget
                    // would toggle the last id.
                    fun selfToggleInfo(): PendingIntent {
                        val toggleIntent = Intent(context, ResizableWidgetProvider::class.java)
                            .setAction("app.dravaza.action.TOGGLE_DATA")
                            .setData("custom://${javaClass.canonicalName}/$id".toUri())
                            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id))
                        return PendingIntent.getBroadcast(context, 0, toggleIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                    }

                    // With a false checker result, the info button falls back to the tap activity
                    // instead of toggling.
                    views.setOnClickPendingIntent(R.id.info_button,
                            if (!checkerResult) tapActivity
                            else selfToggleInfo())
                    if (tapSetting == "toggle_info") {
                        views.setOnClickPendingIntent(R.id.moon_face, selfToggleInfo())
                        views.setOnClickPendingIntent(R.id.text_area, selfToggleInfo())
                    } else {
                        views.setOnClickPendingIntent(R.id.moon_face, tapActivity)
                        views.setOnClickPendingIntent(R.id.text_area, tapActivity)

                    }

                    // update the widget
                    if (BaseWidgetProvider.logging.enabled) {
                        Log.d("ResizableWidgetProvider", "awm.updateAppWidget, id = $id, context = $context")
                    }
                    // A RuntimeException for one widget is caught, so the remaining ids are still
                    // updated.
                    try {
                        awm.updateAppWidget(id, views)
                    } catch (e: RuntimeException) {
                        if (BaseWidgetProvider.logging.enabled)
                            Log.e("ResizableWidgetProvider", "awm.updateAppWidget FAILED for id = $id", e)
                    }
                }
            }
            if (updateEclipse) {
                // show location permission notification if needed
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    && (prefs.getBooleanOrResource("widget_text_moon_riset", R.bool.pref_widget_text_moon_riset_default)
                            || prefs.getBooleanOrResource("widget_text_sun_riset", R.bool.pref_widget_text_sun_riset_default))) {

                    // This pref lets the "not again" action stop the notification for good.
                    if (!prefs.getBoolean("app.dravaza.action.SUPPRESS_PERMISSION", false)) {
                        val locator = DeviceLocation.getInstance(context)
                        // suppress notification if already resolved or if manual location entered
                        if (!locator.canUseLocation(false) && (!locator.hasLocation() || locator.provider != "manual")) {
                            val notificationText = context.getString(R.string.location_short_widget)
                            val mainIntent = PendingIntent.getBroadcast(context, 0,
                                Intent(context, ResizableWidgetProvider::class.java).setAction("app.dravaza.action.REQUEST_PERMISSION"),
                                PendingIntent.FLAG_IMMUTABLE)

                            val suppressIntent  = PendingIntent.getBroadcast(context, 0,
                                Intent(context, ResizableWidgetProvider::class.java).setAction("app.dravaza.action.SUPPRESS_PERMISSION"),
                                PendingIntent.FLAG_IMMUTABLE)

                            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                            // Creating a channel that already exists does not reset the importance
                            // the user chose for it.
                            notificationManager.createNotificationChannel(
                                    NotificationChannel(
                                        "notif_channel_premission", context.getString(R.string.notif_channel_permission_title),
                                            NotificationManager.IMPORTANCE_DEFAULT))
                            val builder = NotificationCompat.Builder(context, "notif_channel_premission")
                                    .setSmallIcon(R.drawable.ic_pin_drop_white_24)
                                    .setContentText(notificationText)
                                    .setStyle(NotificationCompat.BigTextStyle()
                                            .bigText(notificationText))
                                    .setColor(ResourcesCompat.getColor(context.resources, R.color.theme_primary, context.theme))
                                    .setOngoing(true)
                                    .setOnlyAlertOnce(true)
                                    .addAction(0, context.getText(R.string.resolve), mainIntent)
                                    .addAction(0, context.getText(R.string.not_again), suppressIntent)

                            // The content intent is attached only below Android S; on newer
                            // versions the notification is reached through its two actions.
                            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S)
                                builder.setContentIntent(mainIntent)
                            // The fixed id 1006 makes repeated updates replace one ongoing
                            // notification, and setOnlyAlertOnce keeps those replacements silent.
                            notificationManager.notify(1006, builder.build())
                        }
                    }
                }
            }
        } catch (e: OutOfMemoryError) {
            // Any drawing step that runs out of memory ends the update here, including widgets not
            // yet pushed.
            Log.e("ResizableWidgetProvider", "Error drawing widget (will retry): ${e.message}")
            // Get the AlarmManager service
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // The retry is due 60,000 ms after the current elapsed-realtime.
            val whenTime = SystemClock.elapsedRealtime() + 60 * 1000
            // ELAPSED_REALTIME doesn't wake the device, so the retry may wait until the device is
            // awake.
            am.set(AlarmManager.ELAPSED_REALTIME, whenTime, buildUpdateIntent(context, appWidgetIds))
        }
    }

    /**
     * Builds a broadcast that makes this provider update the given ids. The same call with null
     * ids matches the scheduled alarm for cancelling, because extras are ignored when
     * PendingIntents are compared.
     */
    private fun buildUpdateIntent(context: Context, appWidgetIds: IntArray?): PendingIntent {
        val intent = Intent(context, ResizableWidgetProvider::class.java)
                .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds)
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The base class handles the broadcast first; this method only adds handling for enable
        // and disable.
        super.onReceive(context, intent)
        when (intent.action) {
            AppWidgetManager.ACTION_APPWIDGET_ENABLED -> {
                // Fifteen minutes is the shortest interval WorkManager allows for periodic work.
                // The battery-not-low constraint defers runs while battery is low.
                val request = PeriodicWorkRequestBuilder<ImageryWorker>(15, TimeUnit.MINUTES)
                    .setInputData(ImageryWorker.createInputData(ResizableWidgetProvider::class.java))
                    .addTag("widget.ImageryWorker")
                    .setConstraints(Constraints.Builder()
                                        .setRequiresBatteryNotLow(true)
                                        .build())
                    .build()
                // start repeating background imagery work when first widget created
                WorkManager.getInstance(context).enqueue(request)
            }
            AppWidgetManager.ACTION_APPWIDGET_DISABLED -> {
                // if last widget deleted, stop periodic imagery updates and cancel alarm
                WorkManager.getInstance(context).cancelAllWorkByTag("widget.ImageryWorker")
                val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                // Cancels any pending out-of-memory retry alarm.
                am.cancel(buildUpdateIntent(context, null))
            }
        }
    }

    companion object {
        /**
         * Defaults to 800 until setWidgetSize replaces it.
         */
        private var widgetSize = 800

        fun setWidgetSize(widgetSize: Int) {
            this.widgetSize = widgetSize
        }

        init {
            // Runs once, when the companion is first initialized, and sets the shared default used
            // by WidgetSizeUtils.
            WidgetSizeUtils.defaultSize = 110
        }
    }

}
