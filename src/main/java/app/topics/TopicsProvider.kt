/*
 * Adapts the coroutine-based TopicsManager for callers that expect a Guava ListenableFuture.
 * create wraps the manager obtained for the context, or returns null when TopicsManager.obtain
 * yields none.
 */
package app.topics

import android.content.Context
import androidx.privacysandbox.ads.adservices.topics.GetTopicsRequest
import androidx.privacysandbox.ads.adservices.topics.GetTopicsResponse
import androidx.privacysandbox.ads.adservices.topics.TopicsManager
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.guava.asListenableFuture

abstract class TopicsProvider {

    abstract fun getTopics(request: GetTopicsRequest): ListenableFuture<GetTopicsResponse>

    private class ManagerTopicsProvider(private val manager: TopicsManager) : TopicsProvider() {
        override fun getTopics(request: GetTopicsRequest): ListenableFuture<GetTopicsResponse> {
            // Each call starts a new scope on Dispatchers.Default, and the suspending call's
            // result or exception completes the returned future.
            return CoroutineScope(Dispatchers.Default).async {
                manager.getTopics(request)
            }.asListenableFuture()
        }
    }

    companion object Factory {

        @JvmStatic
        fun create(context: Context): TopicsProvider? {
            val manager = TopicsManager.obtain(context)
            return manager?.let { ManagerTopicsProvider(it) }
        }
    }
}
