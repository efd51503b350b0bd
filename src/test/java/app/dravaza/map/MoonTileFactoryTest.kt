/*
 * Checks that MoonTileFactory paints a placemark label onto a tile only while the craters layer is
 * switched on. The test draws Tycho on a tile it is known to lie in and counts any pixel with
 * colour as a painted label.
 */
package app.dravaza.map

import android.graphics.Bitmap
import globe.graphics.TileGeometry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MoonTileFactoryTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun labelsArePaintedOnTilesOnlyForLayersSwitchedOn() {
        // The database is read off the main thread, as the tile loaders do.
        val tycho = runBlocking(Dispatchers.IO) {
            StaticDatabase.getDatabase(app).placemarkDao.findByName("Tycho")
        }!!
        // Zoom 3, tile x 3 y 5 spans longitudes -45..0 and latitudes -45..-22.5, around Tycho.
        val tile = TileGeometry(3, 3, 5)

        val factory = MoonTileFactory(app, null, 0f)
        assertTrue(painted(factory.drawPlacemarks(null, arrayOf(tycho), tile)))

        // The switch is set on one factory, but the assertion is made on a factory created
        // afterwards, so the test relies on the setting outliving the instance it was set on.
        factory.craters = false
        val later = MoonTileFactory(app, null, 0f)
        assertFalse(painted(later.drawPlacemarks(null, arrayOf(tycho), tile)))
    }

    private fun painted(bitmap: Bitmap): Boolean {
        for (y in 0 until bitmap.height) for (x in 0 until bitmap.width) {
            // The 0xFFFFFF mask drops the alpha byte, so a transparent or pure black pixel counts
            // as unpainted and only coloured pixels count.
            if (bitmap.getPixel(x, y) and 0xFFFFFF != 0) return true
        }
        return false
    }
}
