/*
 * Checks that the realistic moon imagery is fetched once and is afterwards found in the cache by
 * any MoonGraphics. The fetch runs on the IO dispatcher while the test thread pumps the main
 * looper.
 */
package app.moon

import android.os.Looper
import app.time.LocationMath
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.PlaceholderServer

@RunWith(RobolectricTestRunner::class)
class ImageryFetchTest {
    @Test
    fun realisticImageryIsDownloadedOnceAndThenCached() {
        // Started before any MoonGraphics is made.
        PlaceholderServer.start()
        val app = RuntimeEnvironment.getApplication()
        val graphics = MoonGraphics(app, System.currentTimeMillis())
        assertFalse(graphics.isCachedFor('m'))

        // The fetch finishes on the main thread, which this test drives.
        val fetch = GlobalScope.async(Dispatchers.IO) { graphics.fetchRealisticImagery(app) }
        // getCompleted below throws unless the deferred is done, so the loop keeps pumping the
        // main looper until completion.
        while (!fetch.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertEquals(LocationMath.ResultStatus.SUCCESS, fetch.getCompleted())
        // A fresh instance for time 0 still reports the imagery as cached, so the cache is not
        // tied to the fetching instance or its time.
        assertTrue(MoonGraphics(app, 0L).isCachedFor('m'))
    }
}
