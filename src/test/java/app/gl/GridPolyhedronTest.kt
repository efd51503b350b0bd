/*
 * Checks that the tiled sphere mesh textures only the tiles near the view centre and releases them
 * once the view turns away. Tiles load asynchronously through a fake loader, so the helper polls.
 * It culls once, then repeatedly uploads textures and reads the textured tile keys until they
 * match or five seconds pass.
 */
package app.gl

import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.PointF
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLContext
import javax.microedition.khronos.opengles.GL10
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GridPolyhedronTest {
    /**
     * A GL handle from the test runtime's EGL, handed to uploadTextures on each poll.
     */
    private val gl = (EGLContext.getEGL() as EGL10).eglCreateContext(null, null, null, null).gl as GL10

    /** Every tile loads a small bitmap of its own. */
    private val loaders = object : GridPolyhedron.LoaderFactory {
        // Each tile gets a new 16 x 8 bitmap from loadTileBitmap; loadBitmap returns null, and no
        // progress listener is set.
        override fun createLoader(tile: GridPolyhedron.Tile) = object : GridPolyhedron.TileLoader(tile) {
            override val listener: GridPolyhedron.ProgressListener? = null
            override suspend fun loadTileBitmap(zoom: Int, x: Int, y: Int): Bitmap? =
                Bitmap.createBitmap(16, 8, Bitmap.Config.RGB_565)
            override suspend fun loadBitmap(): Bitmap? = null
        }

        override fun stop() {}
    }

    /** Culls for the view centre, then draws frames until the textured tiles are [expected] (or 5 s pass). */
    private fun GridPolyhedron.texturedAt(lat: Float, lon: Float, expected: Set<String>): Set<String> {
        // PointF takes x and then y, so longitude goes first.
        calcVisible(PointF(lon, lat))
        val deadline = System.currentTimeMillis() + 5_000
        var textured: Set<String>
        do {
            Thread.sleep(20)
            uploadTextures(gl)
            textured = getTiles().filter { it.textureId != null }.map { it.key }.toSet()
        } while (textured != expected && System.currentTimeMillis() < deadline)
        return textured
    }

    @Test
    fun texturesOnlyTheTilesAroundTheViewCentreAndReleasesThemWhenTheViewMoves() {
        // Zoom 2: 4 x 4 tiles of 90 x 45 degrees; a 400 px view sees about 25 degrees around its centre.
        val mesh = GridPolyhedron.Builder(2f, 4).setZoom(2).setLoaderFactory(loaders).create()
            .setViewSize(Point(400, 400))

        // Longitude 0 and latitude 0 sit where columns 1 and 2 meet rows 1 and 2 of the 4 x 4
        // grid, so these four tiles surround the centre.
        val centre = setOf("2_1_1", "2_2_1", "2_1_2", "2_2_2")
        assertEquals(centre, mesh.texturedAt(0f, 0f, centre))
        val farSide = setOf("2_0_1", "2_3_1", "2_0_2", "2_3_2")
        // Columns 0 and 3 meet at longitude 180; the set equality also requires the four centre
        // tiles to have lost their textures.
        assertEquals(farSide, mesh.texturedAt(0f, 180f, farSide))
    }
}
