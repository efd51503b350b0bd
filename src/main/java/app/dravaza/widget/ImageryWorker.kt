/*
 * Runs as WorkManager coroutine work that generates imagery for a client class named in its input
 * data, at a set of diameters also taken from that data. createInputData builds the Data that
 * doWork later reads, so the two sides share the private key constants. doWork resolves the class
 * by reflection and hands it with the diameters to ImageryGenerator. The generator's boolean
 * result becomes success or failure. A mutex in the companion object serializes generation across
 * every worker instance in the process. getForegroundInfo supplies a low-importance notification
 * for when the work runs in the foreground, creating its channel first on API 26 and later.
 */
package app.dravaza.widget

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import app.dravaza.PagerBase
import com.alrovik.moon.android.R
import app.dravaza.widget2.ImageryGenerator
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ImageryWorker(private val appContext: Context, workerParams: WorkerParameters) :
    CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        if (debugConfig.enabled) {
            Log.d(LOG_TAG, "doWork")
        }
        // With no class name the work fails at once; a name that cannot be resolved makes
        // Class.forName throw ClassNotFoundException out of doWork.
        val name = inputData.getString(CLIENT_CLASS_NAME) ?: return Result.failure()
        val clientClass = Class.forName(name)
        // Diameters are collected into a set, so duplicates collapse: an input of [64, 128, 64]
        // gives {64, 128}. If the array is absent, an empty set reaches the generator.
        val diameters = HashSet<Int>().apply {
            inputData.getIntArray(DIAMETERS)?.let {
                addAll(it.toTypedArray())
            }
        }
        // Only one imagery generation runs at a time
        return mutex.withLock {
            // The mutex is shared by every instance, so a second worker suspends here until the
            // running generation completes.
            when (ImageryGenerator.generateImagery(appContext, clientClass, diameters)) {
                true -> Result.success()
                else -> Result.failure()
            }
        }
    }

    override suspend fun getForegroundInfo(): ForegroundInfo {
        // Channels exist only from API 26, and NotificationCompat ignores the channel id on older
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "notif_channel_imagery",
                appContext.getString(R.string.generating_imagery) + "…",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            }
            (appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .createNotificationChannel(channel)
        }
        // The channel id must match the one created above.
        val notification = NotificationCompat.Builder(appContext, "notif_channel_imagery")
            .setContentText(appContext.getText(R.string.generating_imagery))
            .setSmallIcon(R.drawable.ic_moon_24)
            .build()
        return ForegroundInfo(1002, notification)
    }

    companion object {
        private const val CLIENT_CLASS_NAME = "imagery_client_class"
        private const val DIAMETERS = "imagery_diameters"
        private val debugConfig = PagerBase.getDebugFlags()
        private val mutex = Mutex()
        private const val LOG_TAG = "widget.ImageryWorker"

        /**
         * Stores the canonical name, which doWork turns back into a class with Class.forName. The
         * vararg arrives as an IntArray, which getIntArray reads back.
         */
        fun createInputData(
            clientClass: Class<*>,
            vararg diameters: Int,
        ): Data {
            return workDataOf(
                CLIENT_CLASS_NAME to clientClass.canonicalName,
                DIAMETERS to diameters
            )
        }
    }
}
