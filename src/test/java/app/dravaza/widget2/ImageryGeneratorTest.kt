/*
 * Checks that generating widget imagery for one diameter draws that picture and sends a redraw
 * only to the widgets of that size. Three widgets are placed, two at 110 dp and one at 200 dp, and
 * the generator is asked for the 110 dp diameter alone.
 */
package app.dravaza.widget2

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import androidx.core.os.bundleOf
import app.bitmap.BitmapFileCache
import app.moon.MoonGraphics
import com.alrovik.moon.pro.android.ResizableWidgetProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ImageryGeneratorTest {
    @Test
    fun rendersTheAskedDiameterAndRedrawsOnlyTheWidgetsOfThatSize() {
        val context = RuntimeEnvironment.getApplication()
        val manager = AppWidgetManager.getInstance(context)
        val info = AppWidgetProviderInfo().apply { provider = ComponentName(context, ResizableWidgetProvider::class.java) }
        // Ids 1 and 3 share 110 dp; id 2, at 200 dp, must be left out of the redraw.
        for ((id, dp) in listOf(1 to 110, 2 to 200, 3 to 110)) {
            shadowOf(manager).addBoundWidget(id, info)
            manager.updateAppWidgetOptions(id, bundleOf(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH to dp,
                AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT to dp))
        }
        // At density 1.0 this is 110 px; the cache file name below is built from the same value.
        val diameter = (110 * context.resources.displayMetrics.density).toInt()

        // runBlocking because generateImagery suspends; the test expects it to report success.
        assertTrue(runBlocking {
            ImageryGenerator.generateImagery(context, ResizableWidgetProvider::class.java, mutableSetOf(diameter))
        })

        // The redraw is picked out by its from_imagery_service extra, and the last such broadcast
        // is taken in case several were sent.
        val redraw = shadowOf(context).broadcastIntents.last { it.getBooleanExtra("from_imagery_service", false) }
        assertArrayEquals(intArrayOf(1, 3), redraw.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS))
        assertNotNull(BitmapFileCache(context, null).findByName(WidgetViews.imageFileName(MoonGraphics(context, 0L), diameter)))
    }
}
