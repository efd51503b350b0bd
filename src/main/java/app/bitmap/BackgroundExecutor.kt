package app.bitmap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import java.util.concurrent.Executors

/**
 * A singleton class for providing utility Coroutine access to a background executor.
 */
object BackgroundExecutor {
    /**
     * With a single thread, queued work runs one task at a time in submission order. This includes
     * the saves launched by BitmapFetcher.
     */
    @JvmStatic
    val dispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    @JvmStatic
    val scope = CoroutineScope(dispatcher)
    @JvmStatic
    @Suppress("DeferredResultUnused")
    fun runInBackground(someCode: () -> Unit) {
        scope.launch {
            someCode()
        }
    }
}
