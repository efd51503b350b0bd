/*
 * Answers every start command and every wearable message by pushing one data item at "/mpp/image"
 * through the Wearable data client. The item holds the MoonGraphics surface mode and, in mode 'm',
 * cached decal and shadow layer images as assets. Work runs in a coroutine on
 * BackgroundExecutor.scope; syncJob lets only one sync run at a time and is cancelled in
 * onDestroy.
 */
package app.dravaza

import android.content.Intent
import android.util.Log
import app.bitmap.BackgroundExecutor
import app.bitmap.BitmapFileCache
import app.moon.MoonGraphics
import com.google.android.gms.wearable.Asset
import com.google.android.gms.wearable.Wearable
import com.google.android.gms.wearable.WearableListenerService
import dev.raltelio.BaseApplication
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.PutDataMapRequest
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class HandheldCommService : WearableListenerService() {

    companion object {
        private val debugLog = BaseApplication.debugState
    }

    private var syncJob: Job? = null
    private var phoneListener: BitmapFileCache? = null

    override fun onCreate() {
        super.onCreate()
        phoneListener = BitmapFileCache(this, null)
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        if (debugLog.enabled) Log.d("WearCommService", "onStartCommand")
        startImageSync()
        // The system will not recreate the service after killing it, so a sync lost that way waits
        // for the next request.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        syncJob?.cancel()
        super.onDestroy()
    }

    override fun onMessageReceived(messageEvent: MessageEvent) {
        val path = messageEvent.path
        if (debugLog.enabled) Log.d("WearCommService", "onMessageReceived: $path")
        // The path is only logged; any message triggers the same sync.
        startImageSync()
    }

    private fun startImageSync() {
        // A sync already running makes later requests no-ops rather than queued ones; a null job
        // also passes this check.
        if (syncJob?.isActive != true) {
            syncJob = BackgroundExecutor.scope.launch {
                val mpp = MoonGraphics(this@HandheldCommService, 0)

                val req = PutDataMapRequest.create("/mpp/image")
                req.dataMap.also { data ->
                    data.putString("image_style", "${mpp.surfaceMode}")

                    if (mpp.surfaceMode == 'm') {
                        // attaches a cached layer image, if present, as an asset
                        fun addLayerAsset(layer: MoonGraphics.Layer, name: String) {
                            val path = mpp.getCacheDirPath() +
                                    MoonGraphics.specFor(layer, 's').name
                            val stream = ByteArrayOutputStream()
                            try {
                                BitmapFileCache.copyFileTo(File(path), stream)
                            } catch (e: FileNotFoundException) {
                                return
                            }
                            data.putAsset(name, Asset.createFromBytes(stream.toByteArray()))
                        }
                        addLayerAsset(MoonGraphics.Layer.DECAL, "decal_image")
                        addLayerAsset(MoonGraphics.Layer.SHADOWS, "shadow_image")
                    }
                }
                // The returned task is not awaited, so the job finishes once the request is handed
                // off.
                Wearable.getDataClient(this@HandheldCommService).putDataItem(req.asPutDataRequest())

                // If the coroutine throws before here, the job still becomes inactive, so the
                // check in startImageSync still allows a new sync.
                syncJob = null
            }
        }
    }
}
