/*
 * Checks queries on the bundled placemark database: which labels fall inside a tile, and the order
 * of features found near a tapped point. Every query goes through onIo on the IO dispatcher, with
 * the shared database instance.
 */
package app.dravaza.map

import globe.graphics.TileGeometry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StaticDatabaseTest {
    /** Runs [query] off the main thread, as the app does. */
    private fun <T> onIo(query: StaticDatabase.() -> T): T = runBlocking(Dispatchers.IO) {
        StaticDatabase.getDatabase(RuntimeEnvironment.getApplication()).query()
    }

    @Test
    fun tileLabelsComeFromTheAssetDatabase() {
        // Zoom 3, tile x 3 y 5 spans longitudes -45..0 and latitudes -45..-22.5, around Tycho.
        val names = onIo { getPlacemarks(TileGeometry(3, 3, 5), 1f) }.map { it.name }
        assertTrue(names.toString(), "Tycho" in names)
        // A negative check, so a query that returned every placemark whatever the tile would fail
        // here.
        assertTrue(names.toString(), "Copernicus" !in names)
    }

    @Test
    fun nearestFeatureToATapComesFirst() {
        val found = onIo { placemarkDao.findNearby(-42.0, -10.0, 5f) }
        // first() means the nearest feature has to sort to the front, not merely appear in the
        // result.
        assertEquals("Tycho", found.first().name)
    }
}
