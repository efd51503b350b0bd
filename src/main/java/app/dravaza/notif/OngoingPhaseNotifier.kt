/*
 * Keeps the ongoing-phase notification running or stopped to match the notify_ongoing_phase
 * preference and its channel permission. showNotification does all the work: it clears any earlier
 * OngoingPhaseWorker, then either enqueues a new hourly one and registers this receiver class for
 * location updates, or cancels notification 1001 and removes the updates. refreshNotification and
 * onReceive both recompute the enabled state from preferences before calling it.
 */
package app.dravaza.notif

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.work.Constraints
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import app.dravaza.HandheldApp

import com.alrovik.moon.android.R

import dev.raltelio.geo.DeviceLocation
import dev.raltelio.geo.LocationUpdates

import java.util.concurrent.TimeUnit

import app.bitmap.PrefUtils
import app.bitmap.PrefsWrapper

/**
 * Starts or stops the ongoing phase notification according to the user's settings.
 */

class OngoingPhaseNotifier : BroadcastReceiver() {

    companion object {
        @JvmStatic
        val debugConfig = HandheldApp.debugLog

        /**
         * Both conditions must hold: the stored preference, which defaults from a boolean
         * resource, and the channel being allowed.
         */
        fun isOngoingPhaseEnabled(context: Context): Boolean {
            return PrefsWrapper(context).getBooleanOrResource(
                "notify_ongoing_phase", R.bool.pref_notify_ongoing_default) &&
                    PrefUtils.isAllowed(context, "notif_channel_ongoing_phase")
        }

        /**
         * Start or cancel the ongoing phase worker.
         *
         * @param isOngoingPhaseEnabled: true to start the worker; otherwise the worker is
         * stopped and the notification cancelled
         */
        fun showNotification(context: Context, isOngoingPhaseEnabled: Boolean?) {
            if (debugConfig.enabled)
                Log.d(TAG, "showNotification: $isOngoingPhaseEnabled")
            val workManager = WorkManager.getInstance(context)
            // Cancelling by tag first means repeated calls leave at most one periodic worker
            // queued, instead of adding another on every call.
            workManager.cancelAllWorkByTag("OngoingPhaseWorker")
            // Null is treated the same as false. When enabled, the worker runs hourly and only
            // while the battery is not low.
            if (isOngoingPhaseEnabled == true) {
                val constraints = Constraints.Builder()
                    .setRequiresBatteryNotLow(true)
                    .build()
                val workRequest = PeriodicWorkRequestBuilder<OngoingPhaseWorker>(1L, TimeUnit.HOURS)
                    .addTag("OngoingPhaseWorker")
                    .setConstraints(constraints)
                    .build()
                workManager.enqueue(workRequest)
                // if we have location permission, request location updates
                if (DeviceLocation.hasPermission(context, false)) {
                    LocationUpdates.getInstance(context)
                        .requestUpdates(OngoingPhaseNotifier::class.java)
                }
            } else {
                (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                    .cancel(1001)
                LocationUpdates.getInstance(context).removeUpdates(OngoingPhaseNotifier::class.java)
            }
        }

        fun refreshNotification(context: Context) {
            showNotification(context, isOngoingPhaseEnabled(context))
        }
    }

    /**
     * Whatever the broadcast is, the state is recomputed from preferences rather than read from
     * the intent.
     */
    override fun onReceive(context: Context, intent: Intent?) {
        if (debugConfig.enabled)
            Log.d(TAG, "onReceive, intent = $intent")
        showNotification(context, isOngoingPhaseEnabled(context))
    }
}

private const val TAG = "OngoingPhaseNotifier"
