package app.gl

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PointF
import android.graphics.Rect
import android.opengl.GLUtils
import android.util.Log
import app.bitmap.BackgroundExecutor
import app.bitmap.BitmapFileCache
import app.bitmap.MiscUtils
import app.time.LocationMath
import dev.raltelio.BaseApplication
import dev.raltelio.geo.LocationUtils
import globe.graphics.TileGeometry
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import javax.microedition.khronos.opengles.GL10
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sign
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A sphere tessellated on a latitude/longitude grid and split into map tiles,
 * each of which is drawn with its own texture.
 */
open class GridPolyhedron(builder: Builder) : Shape(builder) {
    private val vertices: Array<Array<FloatArray>>
    private val halfSegments: Int
    private val segments: Int

    class Builder(radius: Float, slices: Int) : Shape.ShapeBuilder(radius, slices) {
        var zoom = 0
            private set
        var isFlipped = false
            private set
        var loaderFactory: LoaderFactory? = null
            private set

        override fun build(): Builder {
            return this
        }

        fun setLoaderFactory(factory: LoaderFactory): Builder {
            loaderFactory = factory
            return build()
        }

        fun setFlipped(isFlipped: Boolean): Builder {
            this.isFlipped = isFlipped
            return build()
        }

        fun setZoom(zoom: Int): Builder {
            this.zoom = zoom
            return build()
        }

        fun create(): GridPolyhedron {
            return GridPolyhedron(this)
        }
    }

    private var vertexIndex: Short = 0
    private val tiles = ConcurrentHashMap<String, Tile>()
    private val sign: Int

    private val tileCount: Int
    private val tileSegmentsX: Int
    private val tileSegmentsY: Int
    private val visited: Array<BooleanArray>
    private val loaderFactory: LoaderFactory?
    private var loadJob : Job? = null

    /**
     * View center location calculated from the input view angle. A latitude of 90
     * degrees or more is folded back over the pole, with the longitude turned by 180.
     */
    private val viewCenter = LocationUtils.createLocationNoAltitude(0.0, 0.0, "")
    private var viewHypotenuse = Float.MAX_VALUE

    /**
     * Builds the sphere vertex grid and the per-tile buffers for the builder's zoom level.
     *
     * @param builder Builder object for this polyhedron
     */
    init {
        if (debugConfig.enabled) {
            Log.d(TAG, "Begin GridPoly constructor: zoom = " + builder.zoom + ",  depth = " + builder.slices)
        }
        sign = if (builder.isFlipped) -1 else 1
        // For example, slices 4 gives 16 latitude rows and 32 longitude columns.
        halfSegments = (2.0.pow(builder.slices.toDouble())).toFloat().toInt()
        segments = halfSegments * 2
        vertices = Array(segments + 1) { Array(halfSegments + 1) { FloatArray(3) } }
        // Mirroring x reverses the winding of every triangle, so the front face becomes clockwise.
        frontFace = if (sign < 0) GL10.GL_CW else GL10.GL_CCW
        val deltaLon = 2.0 * Math.PI / segments
        val deltaLat = Math.PI / halfSegments
        for (i in 0..segments) {
            // Longitude starts at -90 degrees and decreases. Column `segments` lands on the same
            // meridian as column 0, so the seam is duplicated and u can reach textureMaxU.
            val lon = -Math.PI / 2 - i * deltaLon
            val sinLon = sin(lon)
            val cosLon = cos(lon)
            for (j in 0..halfSegments) {
                // Measured from the pole: j = 0 gives z = +radius and j = halfSegments gives z =
                // -radius.
                val lat = j * deltaLat
                val sinLat = sin(lat)
                val cosLat = cos(lat)
                vertices[i][j][0] = (builder.radius * sinLat * cosLon).toFloat()
                vertices[i][j][1] = (builder.radius * sinLat * sinLon).toFloat()
                vertices[i][j][2] = (builder.radius * cosLat).toFloat()
            }
        }
        groupId = builder.zoom
        // Capped at 2^(slices-2), so each tile keeps at least 8 columns and 4 rows. For example,
        // slices 4 and zoom 3 give 4 tiles per axis, each 8 by 4.
        tileCount = (2.0.pow(min(slices - 2, groupId).toDouble())).toFloat().toInt()
        tileSegmentsX = segments / tileCount
        tileSegmentsY = halfSegments / tileCount
        val totalFaces = tileCount * tileCount
        // For example, slices 4 and zoom 0 give 32 * 18 / 1 = 576.
        triangleCount = segments * (halfSegments + 2) / totalFaces
        allocateBuffers(totalFaces)
        visited = Array(1 + tileCount) { BooleanArray(1 + tileCount) }
        visited[0][0] = true

        loaderFactory = builder.loaderFactory
        if (debugConfig.enabled) Log.v(TAG, "End GridPoly constructor")
    }

    /**
     * Adds one grid vertex (and its texture coordinates and normal, when enabled) to
     * the buffers of the given tile. Only the first tile writes the shared index buffer.
     */
    private fun addVertex(tileX: Int, tileY: Int, lonIndex: Int, latIndex: Int) {
        // Matches Tile.tileIndex and the tileX-outer, tileY-inner order in allocateBuffers, where
        // bufferIndex is incremented once per tile.
        val bufferIndex = tileCount * tileX + tileY
        // Sphere z, the pole axis, becomes GL y, so the poles sit at top and bottom. Only x is
        // mirrored when the shape is flipped.
        vertexBuffers[bufferIndex].put(offsetX + sign * vertices[lonIndex][latIndex][0])
        vertexBuffers[bufferIndex].put(offsetY + vertices[lonIndex][latIndex][2])
        vertexBuffers[bufferIndex].put(offsetZ + vertices[lonIndex][latIndex][1])
        if (textured) {
            // u runs from 0 at the tile's first column to textureMaxU at its last. For example,
            // with 8 columns per tile, lonIndex 11 in tileX 1 gives 3/8 of textureMaxU.
            texCoordBuffers[bufferIndex].put(
                ((outlineScale * (lonIndex - tileX * tileSegmentsX)).toDouble() / tileSegmentsX).toFloat()
            )
            texCoordBuffers[bufferIndex].put(
                ((outlineOffset * (latIndex - tileY * tileSegmentsY)).toDouble() / tileSegmentsY).toFloat()
            )
            if (lit) {
                normalBuffers[bufferIndex].put(vertices[lonIndex][latIndex][0])
                normalBuffers[bufferIndex].put(vertices[lonIndex][latIndex][2])
                normalBuffers[bufferIndex].put(vertices[lonIndex][latIndex][1])
            }
        }
        // Only tile 0 writes indices, and vertexIndex restarts at 0 for every tile. Every tile
        // emits the same number of vertices in the same order, so the single sequence 0..n-1 fits
        // all of them.
        if (bufferIndex == 0) {
            indexBuffer.put(vertexIndex++)
        }
    }

    /**
     * Creates the tiles and fills each tile's buffers with triangle strips over its
     * part of the grid.
     */
    final override fun allocateBuffers(count: Int) {
        super.allocateBuffers(count)
        var bufferIndex = 0
        for (tileX in 0 until tileCount) {
            for (tileY in 0 until tileCount) {
                val tile = Tile(groupId, tileX, tileY)
                tiles[tile.key] = tile
                vertexIndex = 0
                var lonIndex = segments * tileX / tileCount
                do {
                    if (lonIndex >= (tileX + 1) * segments / tileCount) {
                        break
                    }
                    var latIndex = halfSegments * tileY / tileCount
                    // Repeats the column's first vertex, and the call after latIndex-- repeats its last one. The
                    // zero-area triangles this makes join the columns into one strip.
                    addVertex(tileX, tileY, lonIndex, latIndex)
                    while (latIndex <= (tileY + 1) * halfSegments / tileCount) {
                        addVertex(tileX, tileY, lonIndex, latIndex)
                        addVertex(tileX, tileY, lonIndex + 1, latIndex)
                        latIndex++
                    }
                    lonIndex++
                    latIndex--
                    addVertex(tileX, tileY, lonIndex, latIndex)
                } while (!Thread.currentThread().isInterrupted)
                // Rewound so that drawing reads each buffer from its start.
                vertexBuffers[bufferIndex].position(0)
                if (textured) {
                    texCoordBuffers[bufferIndex].position(0)
                    if (lit) {
                        normalBuffers[bufferIndex].position(0)
                    }
                }
                bufferIndex++
            }
        }
        indexBuffer.position(0)
    }

    /**
     * The Tile data class holds a subset of hard-coded constraints about a specific
     * Slippy tile grid tile, such as the lat-lon space in the shape of the tile. Once
     * initialized via the class constructor, properties that change state, such as
     * visibility, texture id, etc, should be managed via the getters/setters in the
     * class.
     * */
    open inner class Tile(zoom: Int, tileX: Int, tileY: Int) : TileGeometry(zoom, tileX, tileY), Comparable<Tile> {

        /**
         * The OpenGL texture id for this tile, or null while none is allocated.
         */
        var textureId: Int? = null

        var isPlaceholder = false
        var distance = 0f

        var bitmap: Bitmap? = null

        private var loader: TileLoader? = null

        val tileIndex = tileX * tileCount + tileY
        /**
         * This is the polyhedron's slices, not the tile's zoom. The placeholder scale in
         * TileLoader.start depends on it.
         */
        val zoomLevel: Int = this@GridPolyhedron.slices

        var isVisible:Boolean = true

        /**
         * Passes the bitmap to the polyhedron as this tile's texture.
         * @param image the map bitmap
         */
        fun applyBitmap(image: Bitmap) {
            setTileTexture(tileX, tileY, image, isPlaceholder)
        }

        /**
         * The Tile comparison function compares its internal distance member
         * (from the center of the respective tile to the current view center),
         * which must be set (or reset) before any comparison is performed.
         * @param other the other object to compare with this one
         * @return an integer less than, equal to, or greater than zero, depending on
         * which is closer to the current view center.
         */
        open fun compareDistance(other: Tile): Int {
            // Gives -1, 0 or 1. A NaN distance converts to 0, so it compares as equal.
            return (sign(distance - other.distance)).toInt()
        }

        override fun compareTo(other: Tile): Int {
            return compareDistance(other)
        }

        fun releaseTexture(drawable: GL10) {
            textureId?.let {
                if (debugConfig.enabled) {
                    Log.v(TAG, "tile.releaseTexture: $it")
                }
                drawable.glDeleteTextures(1, intArrayOf(it), 0)
            }
            textureId = null
        }

        fun startLoading() {
            // A loader is reused. It restarts only when it has no job or its job was cancelled,
            // and a finished job is set to null so the tile can load again.
            if (loader?.isActive() != true) {
                if (loader == null) {
                    loader = loaderFactory?.createLoader(this)
                }
                loader?.start()
            }
        }

        fun cancelLoading() {
            loader?.stop()
            bitmap = null
        }
        override fun toString(): String {
            return key + String.format(
                Locale.US,
                ", distance = %f (center lat/lon = %1.2f, %1.2f) ",
                distance,
                centerLat,
                centerLon
            )
        }
    }

    fun calcVisible(viewAngle: PointF) {
        if (debugConfig.enabled) {
            Log.v(TAG, "calcVisible() for zoom $groupId called with viewAngle = [$viewAngle]")
        }
        // Zoom 0 has exactly one tile. It always stays visible and gets its texture through
        // setTextureId, not through a loader.
        if (groupId == 0) {
            tiles.values.first().isVisible = true
            return
        }

        // Check if there's already an ongoing loading operation and cancel it
        loadJob?.cancel()

        // Launch a coroutine in the background to perform the loading
        loadJob = CoroutineScope(Dispatchers.Default).launch {
            synchronized(tiles) {
                // If the coroutine is canceled, exit immediately
                if (!isActive) return@launch


                // Otherwise, update the view center location based on the viewAngle
                if (Math.abs(viewAngle.y) < 90f) {
                    viewCenter.latitude = viewAngle.y.toDouble()
                    viewCenter.longitude = viewAngle.x.toDouble()
                } else {
                    viewCenter.latitude = sign(viewAngle.y) * 180.0 - viewAngle.y
                    viewCenter.longitude =
                        MiscUtils.normalizeDegreesSigned(viewAngle.x + 180.0)
                }

                // Calculate the visible tiles and update their texture
                val nearestPoint = LocationUtils.createLocationNoAltitude(0.0, 0.0, "")
                val list: ArrayList<Tile> = ArrayList<Tile>(64)

                for (tile in tiles.values) {

                    // If the coroutine is canceled, exit immediately
                    if (!isActive) return@launch

                    // calculate visibility of this tile
                    if (tile.bottom <= viewCenter.latitude && viewCenter.latitude <= tile.top) {
                        nearestPoint.latitude = viewCenter.latitude
                    } else {
                        // This reduces to the nearer of the tile's bottom and top edges.
                        nearestPoint.latitude =
                            viewCenter.latitude - (viewCenter.latitude - when {
                                (Math.abs(viewCenter.latitude - tile.bottom)
                                        < Math.abs(viewCenter.latitude - tile.top)) -> tile.bottom

                                else -> tile.top
                            })
                    }

                    var lon = viewCenter.longitude
                    // Shifts the view longitude by 360 so it lies within 180 degrees of the tile
                    // center. For example, 170 against a center of -170 becomes -190.
                    if (Math.abs(lon - tile.centerLon) > 180) {
                        lon += when {
                            (lon > 0) -> -360
                            else -> 360
                        }
                    }

                    var boundary: Float
                    when {
                        (tile.left <= lon && lon <= tile.right) -> nearestPoint.longitude = lon
                        else -> {
                            boundary = when {
                                Math.abs(lon - tile.left) < Math.abs(lon - tile.right) -> tile.left
                                else -> tile.right
                            }
                            // This reduces to the nearer of the tile's left and right edges.
                            nearestPoint.longitude = (lon - (lon - boundary))
                        }
                    }
                    // The distance to the tile's nearest point, which is zero when the view center
                    // lies inside the tile.
                    tile.distance = viewCenter.distanceTo(nearestPoint)

                    // Update visibility of tile
                    val visible = tile.distance < viewHypotenuse
                    tile.isVisible = visible
                    if (visible) {
                        list.add(tile)
                    } else {
                        // Stops the loader and drops any pending bitmap. The existing texture is
                        // released later, in uploadTextures.
                        tile.cancelLoading()
                    }
                }

                if (debugConfig.enabled) {
                    Log.d(TAG, "calcVisible found ${list.size} to be visible")
                }

                // Sorted by distance, so the nearest tiles start loading first.
                val sortedList = list.sorted()
                for (tile in sortedList) {
                    if (!isActive) {
                        return@launch
                    }
                    // Tiles with a full texture are skipped. Placeholder tiles load again to fetch
                    // their full image.
                    if (tile.isPlaceholder || tile.textureId == null) {
                        tile.startLoading()
                    }
                }
            }
        }
    }

    /**
     * Must run on the GL thread. Each pending bitmap is uploaded once and then cleared, and
     * textures of hidden tiles are deleted here.
     */
    open fun uploadTextures(drawable: GL10) {
        tiles.values.forEach { tile ->
            if (tile.isVisible) {
                if (tile.bitmap != null) {
                    if (tile.textureId == null) {
                        val textures = IntArray(1)
                        drawable.glGenTextures(1, textures, 0)
                        tile.textureId = textures[0]
                    }
                    drawable.glBindTexture(GL10.GL_TEXTURE_2D, tile.textureId!!)
                    drawable.glTexParameterx(
                        GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
                        GL10.GL_LINEAR
                    )
                    drawable.glTexParameterx(
                        GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
                        GL10.GL_LINEAR
                    )
                    GLUtils.texImage2D(
                        GL10.GL_TEXTURE_2D, 0,
                        if (tile.bitmap?.config == Bitmap.Config.RGB_565) GL10.GL_RGB else GL10.GL_RGBA,
                        tile.bitmap, 0
                    )
                    tile.bitmap = null
                    System.gc()
                }
                tile.textureId?.let { drawFrame(drawable, tile.tileIndex, it) }
            } else {
                // After this, textureId is null, so the tile loads again once it becomes visible.
                if (tile.textureId != null) tile.releaseTexture(drawable)
            }
        }
    }

    fun getTiles(): Collection<Tile> {
        return tiles.values
    }

    open fun setTextureId(textureId: Int) {
        if (groupId == 0) {
            tiles.values.first().textureId = textureId
        } else {
            Log.e(
                TAG,
                "setTextureId called for invalid config: zoom = $groupId"
            )
        }
    }

    fun setTileTexture(
        u: Int,
        v: Int,
        texture: Bitmap,
        placeholder: Boolean
    ) {
        // Looks up the tile by key through a temporary Tile. Unknown u and v are ignored.
        val tile = tiles[Tile(groupId, u, v).key]
        if (tile != null) {
            // While a bitmap is still waiting for upload, only a full image or a wider one
            // replaces it. isPlaceholder is updated either way.
            if (!placeholder || texture.width > (tile.bitmap?.width ?: 0)) {
                tile.bitmap = texture
            }
            tile.isPlaceholder = placeholder
        }
    }

    /**
     * Before this is called, every tile counts as visible.
     */
    fun setViewSize(size: Point): GridPolyhedron {
        // 4.0075017E7 is the equatorial circumference in meters
        viewHypotenuse = (hypot(size.x.toDouble(), size.y.toDouble()) /
                (tiles.values.first().scale * 2.0 * 360.0 / 4.0075017E7)).toFloat()
        if (debugConfig.enabled) {
            Log.d(TAG, "View hypotenuse set to $viewHypotenuse for zoom $groupId")
        }
        return this
    }

    fun stop() {
        loaderFactory?.stop()
        // Cancels loading only. Textures stay allocated, because deleting them needs a GL10.
        loadJob?.cancel()
        for (tile in tiles.values) {
            tile.cancelLoading()
        }
    }

    override fun toString(): String {
        return javaClass.simpleName + " / radius = " + radius + ", zoom = " + groupId
    }

    interface LoaderFactory {
        fun createLoader(tile: Tile): TileLoader
        fun stop()
    }

    interface ProgressListener : LocationMath.LocationCallback {
        fun onProgress(progress: Int, total: Int)
        fun onLoadingChanged(active: Boolean)
    }

    abstract class TileLoader(val tile: Tile): BitmapFileCache.ProgressListener {

        private var job: Job? = null

        override fun onProgress(progress: Float) {
            if (debugConfig.enabled) {
                Log.v(
                    TAG,
                    "setProgress() called for " + tile.tileX + "," + tile.tileY + " with: kbytes = [" + progress + "]"
                )
            }

            // Update this loader's share of the progress under a thread lock;
            // a negative value means that the loader has finished
            val progressData = synchronized(progressMap) {
                val current: Int
                if (progress < 0f) {
                    totalProgress -= progressThreshold
                    progressMap.remove(this@TileLoader)
                    current = 0
                } else {
                    if (!progressMap.containsKey(this@TileLoader)) {
                        totalProgress += progressThreshold
                    }
                    current = progress.toInt()
                    progressMap[this@TileLoader] = current
                }
                Pair(current, progressMap.values.sum())
            }

            // Only report every tenth step
            if (progressData.first % 10 == 0) {
                if (debugConfig.enabled) {
                    Log.v(
                        TAG,
                        "calling updateProgress with " + progressData.first
                            .toString() + " / " + progressData.second.toString() + " of " + totalProgress.toString()
                    )
                }
                listener?.onProgress(progressData.second, totalProgress)
            }
        }

        abstract val listener: ProgressListener?
        protected abstract suspend fun loadTileBitmap(zoom: Int, x: Int, y: Int): Bitmap?
        protected abstract suspend fun loadBitmap(): Bitmap?

        /**
         * Applies a loaded bitmap to the tile and notifies the listener.
         *
         * @param bitmap the map bitmap
         */
        protected open fun applyBitmap(bitmap: Bitmap?, isPlaceholder: Boolean) {
            Log.d(TAG, "TileLoader: applying $tile")
            bitmap?.let {
                // Set before tile.applyBitmap, because Tile.applyBitmap passes tile.isPlaceholder
                // on to setTileTexture, which stores it again.
                tile.isPlaceholder = isPlaceholder
                tile.applyBitmap(it)
                // The listener is told only when a bitmap was actually applied.
                listener?.onResult(null)
            }
        }

        suspend fun loadTile() {
            try {
                onProgress(0.0f)
                val startMillis = System.currentTimeMillis()
                val bitmap: Bitmap? = loadBitmap()
                val endMillis = System.currentTimeMillis()
                // loadBitmap runs after any placeholder, and its result is dropped if the job was
                // cancelled meanwhile.
                if (!isCancelled() && null != bitmap) {
                    applyBitmap(bitmap, false)
                }
                // Wait half as long as the load took before reporting completion
                delay((endMillis - startMillis) / 2)
            } finally {
                // Runs even on cancellation or failure, so the loader always leaves the shared
                // progress.
                onProgress(-1f)
            }
        }

        override fun isCancelled(): Boolean = job?.isCancelled == true

        /**
         * Returns true if a job is set and has not been cancelled
         */
        fun isActive(): Boolean {
            return job?.isCancelled == false
        }

        fun start() {
            Log.d(TAG, "TileLoader: start() $tile")
            // Only one job per loader. Starting again cancels the previous job.
            job?.cancel()
            val coroutineScope = CoroutineScope(Dispatchers.IO)
            job = coroutineScope.launch {
                // Try loading the image at the current zoom level for the tile
                var placeholder: Bitmap?
                val bitmap : Bitmap? = withContext(BackgroundExecutor.dispatcher) {
                    loadTileBitmap(tile.zoom, tile.tileX, tile.tileY)
                }
                if (null != bitmap) {
                    applyBitmap(bitmap, false)
                    // Cleared so that isActive() turns false and the tile can be started again.
                    job = null
                    return@launch
                }

                // If that doesn't succeed, generate a placeholder from a map at a lower zoom level,
                // trying each lower level in turn down to zero
                placeholder = null
                // Integer division: the scale is 2 when tile.zoom + 3 - zoomLevel is at most 1,
                // and 1 when it is 2. It doubles for each lower zoom tried.
                var placeholderScale = 2 / max(1, tile.zoom + 3 - tile.zoomLevel)
                for (i in tile.zoom - 1 downTo 0) {
                    val placeholderZoom = i
                    val placeholderXTile = tile.tileX / placeholderScale
                    val placeholderYTile = tile.tileY / placeholderScale
                    placeholder = loadTileBitmap(placeholderZoom, placeholderXTile, placeholderYTile)
                    if (null != placeholder) {
                        break
                    }
                    placeholderScale *= 2
                }
                if (placeholder != null) {
                    // Crops this tile's part of the lower-zoom image. For example, a 256x256 image
                    // with scale 2 and tile 3,2 gives the source rectangle 128,0 to 256,128.
                    val segmentSize = placeholder.width / placeholderScale
                    val squareSize = placeholder.height / placeholderScale
                    val segmentX = tile.tileX % placeholderScale * segmentSize
                    val segmentY = tile.tileY % placeholderScale * squareSize
                    val placeholderSrc = Rect(segmentX, segmentY, segmentSize + segmentX, squareSize + segmentY)
                    val placeholderDest = Rect(0, 0, tile.size, tile.halfSize)
                    var finalBitmap: Bitmap? = null
                    try {
                        // On OOM no placeholder is shown, but the full load below still runs.
                        finalBitmap = Bitmap.createBitmap(tile.size, tile.halfSize, placeholder.config!!)
                    } catch (e: OutOfMemoryError) {
                        Log.w(TAG, "OOM in placeholder generation")
                    }
                    if (null != finalBitmap) {
                        val canvas = Canvas(finalBitmap)
                        canvas.drawBitmap(placeholder, placeholderSrc, placeholderDest, Paint(Paint.FILTER_BITMAP_FLAG))
                        applyBitmap(finalBitmap, true)
                    }
                }
                // After the tile or placeholder step, loadTile still fetches the full bitmap.
                loadTile()
                job = null
            }
        }

        fun stop() {
            if (debugConfig.enabled) {
                Log.d(TAG, "TileLoader: stopping $tile")
            }
            job?.cancel()
        }

        companion object {
            private var progressThreshold = 150
            private var totalProgress = 0

            /**
             * Sets the amount that each running loader adds to the expected progress total.
             * @param newValue
             */
            fun setProgressThreshold(newValue: Int) {
                progressThreshold = newValue
            }

        }
    }

    companion object {
        private const val TAG = "GridPolyhedron"
        private val debugConfig = BaseApplication.debugState

        // Progress of each running TileLoader
        private val progressMap = HashMap<TileLoader, Int>()
    }
}
