/*
 * Generates the widget imagery on the service's worker thread. Each intent first posts a
 * low-importance foreground notification on Android O and later, then blocks until
 * ImageryGenerator finishes for ResizableWidgetProvider with an empty set. Logging happens only
 * when the shared debugState is enabled.
 */
package app.dravaza.widget

import android.app.IntentService
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import app.dravaza.widget2.ImageryGenerator
import com.alrovik.moon.android.R
import com.alrovik.moon.pro.android.ResizableWidgetProvider
import dev.raltelio.BaseApplication
import kotlinx.coroutines.runBlocking

/**
 * Foreground service that generates the widget imagery.
 */
class ImageryService : IntentService("widget.ImageryService") {

    companion object {
        private val appSettings = BaseApplication.debugState
    }

    private fun startForegroundNotification() {
        // Notification channels exist only from API 26, so older versions skip the notification
        // entirely.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        val CHANNEL_ID = "notif_channel_imagery"
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.generating_imagery) + "\u2026",
            NotificationManager.IMPORTANCE_LOW)
        // Private visibility hides the notification's content on a secure lock screen.
        channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .createNotificationChannel(channel)

        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getText(R.string.generating_imagery))
            .setSmallIcon(R.drawable.ic_notif_generic)
            .build()
        // Promotes the service to the foreground before the long blocking work starts.
        startForeground(1002, notification)
    }

    override fun onHandleIntent(intent: Intent?) {
        if (appSettings.enabled) Log.d("widget.ImageryService", "onHandleIntent")
        startForegroundNotification()

        // Blocks this worker thread until the imagery has been generated.
        try {
            // The service stops only after onHandleIntent returns, so blocking here keeps it alive
            // until generation completes.
            runBlocking {
                ImageryGenerator.generateImagery(this@ImageryService, ResizableWidgetProvider::class.java, HashSet())
            }
       } catch (ex: InterruptedException) {
            // Only interruption is caught; other exceptions propagate out of onHandleIntent.
            ex.printStackTrace()
        }
    }
}
