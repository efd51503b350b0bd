/*
 * Supplies tile loaders for a Moon map and draws feature labels onto the tiles they load. Each
 * TileLoader fetches a base image through BitmapFetcher, or decodes a bundled drawable at zoom 0.
 * When mapSupportLevel is 2 or more, applyBitmap reads placemarks from StaticDatabase and runs
 * drawPlacemarks on an IO coroutine before handing the bitmap to the base class. A fetch that
 * fails and is not cancelled queues its loader on NetworkStateReceiver, which retries the queued
 * loaders after a connectivity broadcast that finds the device online. stop() cancels the shared
 * jobContext, so later fetches and retries return early, and it empties the retry queue.
 */
package app.dravaza.map

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.RectF
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.Log
import app.bitmap.BitmapFetcher
import app.bitmap.BitmapFileCache
import app.bitmap.MiscUtils
import app.bitmap.PrefsWrapper
import app.gl.GridPolyhedron
import app.gl.GridPolyhedron.LoaderFactory
import app.gl.GridPolyhedron.ProgressListener
import app.gl.GridPolyhedron.Tile
import app.dravaza.HandheldApp
import app.moon.MoonGraphics
import app.time.LocationMath.LocationCallback
import com.alrovik.moon.android.R
import dev.raltelio.BaseApplication
import globe.graphics.TileGeometry
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Creates TileLoaders for the Moon map and draws feature labels onto their tiles.
 */
class MoonTileFactory(
    context: Context,
    private val callback: LocationCallback?,
    private val offset: Float = 0f,
) : LoaderFactory {

    private val appContext = context.applicationContext
    private val fetcher = BitmapFetcher(context, "http://cdn.tiles.example/app_server/")
    /**
     * Below 2, labels are skipped in applyBitmap and drawPlacemarks; exactly 1 selects the older
     * URL layout in tileUrl.
     */
    private val mapSupportLevel = HandheldApp.getMapSupportLevel(context.resources)
    /**
     * Lazy, so the bundled base drawable is only decoded through it when a zoom 0 tile is
     * requested.
     */
    private val graphics by lazy { MoonGraphics(context, 0L) }
    private val typeface by lazy {
        Typeface.createFromAsset(context.assets, "Roboto-Light.ttf")
    }
    /**
     * Shared parent for network fetches and receiver retries. A cancelled Job never becomes active
     * again, so after stop() the factory no longer fetches anything.
     */
    private val jobContext = Job() + Dispatchers.IO
    private val prefs = PrefsWrapper(context)
    /**
     * Read once at construction, like flip below, so a later preference change only takes effect
     * in a new factory.
     */
    private val redFilter = prefs.getBoolean("red_filter", false)
    /**
     * Each component is -1 when that axis is inverted and +1 otherwise, and it is used as a sign
     * multiplier for the label scale, rotation and arc angles.
     */
    private val flip = Point(
        if (prefs.getBoolean("view_invert_h", false)) -1 else +1,
        if (prefs.getBoolean("view_invert_v", false)) -1 else +1
    )
    /**
     * Indexed by tile zoom to set a loader's progress threshold; zooms past the last index fall
     * back to 100 in TileLoader's init.
     */
    private val preferredSquareSizes = intArrayOf(800, 120, 110, 100, 86, 70, 60, 48)

    /**
     * Each toggle below persists its value on set and is read by isCodeEnabled, so it only affects
     * tiles drawn after the change.
     */
    var craters = prefs.getBoolean("map_craters", true)
        set(value) {
            field = value
            prefs.putValue("map_craters", value)
        }
    var seas = prefs.getBoolean("map_seas", true)
        set(value) {
            field = value
            prefs.putValue("map_seas", value)
        }
    var mountains = prefs.getBoolean("map_mountains", true)
        set(value) {
            field = value
            prefs.putValue("map_mountains", value)
        }
    var valleys = prefs.getBoolean("map_valleys", true)
        set(value) {
            field = value
            prefs.putValue("map_valleys", value)
        }
    var landingSites = prefs.getBoolean("map_landing_sites", true)
        set(value) {
            field = value
            prefs.putValue("map_landing_sites", value)
        }
    var otherFeatures = prefs.getBoolean("map_other_features", true)
        set(value) {
            field = value
            prefs.putValue("map_other_features", value)
        }

    private val networkReceiver = NetworkStateReceiver()

    /**
     * Holds loaders whose fetch failed. It is registered for connectivity broadcasts only when an
     * enqueue brings the queue to exactly one entry.
     */
    inner class NetworkStateReceiver : BroadcastReceiver() {
        val queue = ConcurrentLinkedQueue<TileLoader>()

        fun enqueue(loader: TileLoader) {
            queue.add(loader)
            if (queue.size == 1) {
                try {
                    appContext.registerReceiver(this,
                        IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
                } catch (e: NullPointerException) {
                    return
                }
                if (debugLog.enabled) Log.d("MoonTiles.Loader", "networkStateReceiver registered")
            }
        }

        // Android throws IllegalArgumentException for a receiver that is not registered, so
        // swallowing it lets both stop() and the drain in onReceive call this freely.
        fun unregister() {
            try {
                appContext.unregisterReceiver(this)
            } catch (e: IllegalArgumentException) {
            }
        }

        override fun onReceive(context: Context, intent: Intent?) {
            if (debugLog.enabled) Log.d("MoonTiles.Loader",
                "networkStateReceiver.onReceive $intent")
            // Broadcasts that arrive after stop() or while still offline are ignored, and the
            // queued loaders wait for the next broadcast.
            if (!jobContext.isActive || !MiscUtils.isOnline()) return
            CoroutineScope(jobContext).launch {
                // Drains the queue on the shared IO context and unregisters once it is empty. A
                // retry that fails again re-enqueues its loader through loadBitmap.
                while (!queue.isEmpty()) {
                    val loader = queue.poll()
                    loader?.loadTile()
                }
                unregister()
            }
        }
    }

    /**
     * Maps a placemark code to the toggle that controls it; any code not listed follows
     * otherFeatures. For example, "AA" is shown only while craters is true.
     */
    fun isCodeEnabled(code: String) = when (code) {
        "DO", "RU", "MO", "PR" -> mountains

        "VA", "RI" -> valleys

        "CA", "AA", "SF" -> craters

        "SI", "LC", "PA", "OC", "ME" -> seas

        "LF" -> landingSites

        else -> otherFeatures
    }

    override fun createLoader(tile: Tile): TileLoader = TileLoader(tile)

    /**
     * Loads base map tiles and draws feature labels onto them.
     */
    inner class TileLoader(tile: Tile) : GridPolyhedron.TileLoader(tile) {
        // Decodes into mutable RGB_565 bitmaps because drawPlacemarks draws on the decoded bitmap
        // through a Canvas, which needs a mutable bitmap.
        private val options = BitmapFileCache.DecodeOptions().apply {
            inPreferredConfig = Bitmap.Config.RGB_565
            inMutable = true
        }

        init {
            // For example, zoom 2 gives 110, while zoom 9 overruns the array and gives 100.
            setProgressThreshold(try {
                preferredSquareSizes[tile.zoom]
            } catch (e: ArrayIndexOutOfBoundsException) {
                100
            })
        }

        // Non-null only when the constructor callback also implements ProgressListener.
        override val listener: ProgressListener? get() = callback as? ProgressListener

        override fun applyBitmap(reused: Bitmap?, replacePixels: Boolean) {
            Log.d("MoonTiles","Loader: applying $tile")
            // The label pass runs on Dispatchers.IO rather than jobContext, so stop() does not
            // cancel it. A label_density of 150 gives minSize 1.5.
            if (mapSupportLevel < 2) return super.applyBitmap(reused, replacePixels)
            CoroutineScope(Dispatchers.IO).launch {
                val minSize = (prefs.getInt("label_density", 100))/100f
                val placemarks = StaticDatabase.getDatabase(appContext)
                    .getPlacemarks(tile, minSize)
                val bitmap = drawPlacemarks(reused, placemarks, tile)
                super.applyBitmap(bitmap, replacePixels)
            }
        }

        /** Fetches this loader's map tile from the network; on failure, waits for a connectivity change to retry. */
        override suspend fun loadBitmap(): Bitmap? {
            // There are no network tiles above zoom 7, and nothing is fetched after stop().
            if (tile.zoom > 7 || !jobContext.isActive) return null
            val url = tileUrl(tile.zoom, tile.tileX, tile.tileY)
            if (debugLog.enabled) Log.d("MoonTiles", "MoonTileLoader: fetching $url")
            val result = withContext(jobContext) {
                fetcher.fetchBitmap(url, options, this@TileLoader)
            }
            // Success reports loading true. A failure that was not a cancellation queues this
            // loader for a retry on reconnect and reports false.
            if (result != null) {
                listener?.onLoadingChanged(true)
            } else if (!isCancelled()) {
                networkReceiver.enqueue(this@TileLoader)
                listener?.onLoadingChanged(false)
            }
            return result
        }

        override suspend fun loadTileBitmap(zoom: Int, x: Int, y: Int): Bitmap? {
            // Zoom 0 and below come from the bundled drawable. Other zooms are decoded from what
            // fetcher.findByName returns for the tile URL, using the same options.
            if (zoom <= 0) return graphics.decodeRaw(R.drawable.base_0_0_0, options)
            val url = tileUrl(zoom, x, y)
            return fetcher.loadBitmap(fetcher.findByName(url), options)
        }
    }

    /**
     * Draws the labels of [placemarks] lying in [tile] onto [reused], or onto a new bitmap if it is null.
     */
    fun drawPlacemarks(reused: Bitmap?, placemarks: Array<Placemark>, tile: TileGeometry): Bitmap {
        // A fallback bitmap is twice as wide as it is tall: tile.size by tile.halfSize.
        val bitmap = reused ?:
                Bitmap.createBitmap(tile.size, tile.halfSize, Bitmap.Config.RGB_565)
        if (mapSupportLevel < 2) return bitmap

        // Used only to turn a placemark diameter into the radius of arc-shaped text.
        val labelScale = tile.scale * 360f / 10917f
        val canvas = Canvas(bitmap)
        val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG or Paint.LINEAR_TEXT_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
            typeface = this@MoonTileFactory.typeface
            setShadowLayer(1f, 1f, 1f, Color.BLACK)
        }
        val arcPath = Path()
        // label_alpha is a transparency percentage: 0 gives alpha 255, and 40 gives round(60 ×
        // 2.55) = 153.
        val alpha = ((100 - prefs.getInt("label_alpha", 0)) * 2.55f).roundToInt()
        val drawCircles = prefs.getBoolean("map_circles", false)

        for (placemark in placemarks) {
            if (!isCodeEnabled(placemark.code)) continue

            // The layout width is this many multiples of the text size, 0.6 per character. For
            // example, an 8-character name gives 4.8.
            var charRadius = placemark.name.length * 0.6f
            var placemarkName = placemark.name
            when (placemark.code) {
                "LC", "SI" -> {
                    textPaint.color = -8347393
                    textPaint.textAlign = Paint.Align.CENTER
                }

                "PA", "OC", "ME" -> {
                    textPaint.color = -8347393
                    textPaint.textAlign = Paint.Align.CENTER
                }

                "RI", "VA" -> {
                    textPaint.color = -12517568
                    textPaint.textAlign = Paint.Align.CENTER
                }

                "CA" -> {
                    textPaint.color = -64
                    textPaint.textAlign = Paint.Align.CENTER
                }

                "AA" -> {
                    textPaint.color = -192
                    textPaint.textAlign = Paint.Align.CENTER
                    val words = placemarkName.split(' ')
                    // Sizes the layout to the longest word, so names of several words wrap. Words
                    // of 5 and 8 letters give 8 × 0.7 = 5.6.
                    charRadius = words.fold(0f) { maxLen, it -> max(maxLen, it.length.toFloat()) } * 0.7f
                }

                "SF" -> {
                    textPaint.color = -192
                    // Below zoom 6, a name whose part from the first space onward is at most 3
                    // characters is cut to that part and padded with spaces. It is then aligned
                    // left or right depending on whether patronymicLon lies west or east of the
                    // centre.
                    if (tile.zoom >= 6) {
                        textPaint.textAlign = Paint.Align.CENTER
                        charRadius -= 1
                    } else {
                        val space = placemarkName.indexOf(' ')
                        val mono = placemark.patronymicLon
                        if (mono != null && placemarkName.length - space <= 3) { // Small monogram
                            placemarkName = " " + placemarkName.substring(space) + " "
                            textPaint.textAlign = if (mono < placemark.centerLon) {
                                Paint.Align.LEFT
                            } else {
                                Paint.Align.RIGHT
                            }
                        } else {
                            textPaint.textAlign = Paint.Align.CENTER
                        }
                    }
                }

                "MO", "PR", "DO" -> {
                    textPaint.color = Color.WHITE
                    textPaint.textAlign = Paint.Align.CENTER
                }

                "RU" -> {
                    textPaint.color = Color.WHITE
                    textPaint.textAlign = Paint.Align.CENTER
                }

                "LF" -> {
                    if (placemark.origin.contains("Astronaut")) {
                        textPaint.color = -4704200
                    } else {
                            textPaint.color = -57312
                    }
                    textPaint.textAlign = Paint.Align.CENTER
                }

                else -> {
                    textPaint.color = Color.CYAN
                    textPaint.textAlign = Paint.Align.CENTER
                }
            }
            // Clears the low 16 bits (green and blue) and sets the top byte and the high red bit.
            // White 0xFFFFFFFF becomes 0xFFFF0000.
            if (redFilter) textPaint.color = (textPaint.color and 0xFFFF.inv()) or 0xFF800000.toInt()

            // Non-centred labels grow by 16 per zoom step past the placemark's zoom: tile zoom 4
            // and placemark zoom 3 give 32. Centred text scales with the diameter per character:
            // scale 100, diameter 40 and 8 characters give 25.
            if (textPaint.textAlign != Paint.Align.CENTER) {
                textPaint.textSize = 16f * (tile.zoom + 1 - placemark.zoom)
            } else {
                textPaint.textSize = tile.scale * 0.05f * placemark.diameter / placemarkName.length
            }
            // Text is never smaller than 16, and larger text fades. Size 32 gives smallness 0.5
            // and alpha × 0.5^0.8, about alpha × 0.57.
            if (textPaint.textSize <= 16f) {
                textPaint.textSize = 16f
                textPaint.alpha = alpha
            } else {
                val smallness = 16f / textPaint.textSize
                textPaint.alpha = (alpha * smallness.pow(0.8f)).toInt()
            }

            // Unwraps across the ±180 seam. With the tile centred at 170, a placemark at -175
            // differs by 345, so it becomes 185 and lands just east of the tile rather than far
            // west.
            val centerLon = placemark.centerLon.let {
                if (abs(it - tile.centerLon) > 180f) {
                    if (it > 0) (it - 360f) else (it + 360f)
                } else it
            }
            // Pixel offsets from the tile's west and north edges, with y growing southward.
            var x = (centerLon - tile.left) * tile.scale
            var y = (tile.top - placemark.centerLat) * tile.scale
            val text: StaticLayout?
            val offset: Float
            // A textTransform of magnitude above 1 draws the name along an arc, using that value
            // in degrees as both start angle and sweep. The radius is half the scaled diameter
            // minus the text size, and a horizontal flip negates the start angle.
            if (abs(placemark.textTransform) > 1) {
                text = null
                val radius = placemark.diameter * labelScale/2 - textPaint.textSize
                val rect = RectF(-radius, -radius, radius, radius)
                offset = placemark.textTransform.toFloat()
                arcPath.reset()
                if (flip.x < 0) {
                    arcPath.addArc(rect, -offset, offset)
                } else {
                    arcPath.addArc(rect, +offset, offset)
                }
            } else {
                text = StaticLayout(
                    placemarkName,
                    textPaint,
                    (charRadius * textPaint.textSize).toInt(),
                    Layout.Alignment.ALIGN_NORMAL,
                    1f, 1f, true
                )
                // Centres the layout vertically on the placemark; the horizontal shift is
                // charRadius / 2 pixels.
                x -= charRadius / 2
                y -= text.height / 2f
                // With a degenerate lat or lon range the tilt is textTransform × -45°. Otherwise
                // it follows the bounding-box diagonal: equal spans of 1 give atan2 45°, and a
                // textTransform of 1 gives -45°. The constructor offset is then subtracted, and
                // the result is mirrored by flip.x.
                val tilt = if (placemark.minLat == placemark.maxLat || placemark.minLon == placemark.maxLon)
                    placemark.textTransform * -45f
                else -placemark.textTransform.toFloat() *
                        Math.toDegrees(atan2(
                            (placemark.maxLat - placemark.minLat).toDouble(),
                            (placemark.maxLon - placemark.minLon).toDouble()
                        )).toFloat()
                offset = flip.x * tilt - flip.x * this.offset
            }
            val dy = (text?.height ?: 0) / 2f
            canvas.save()
            canvas.translate(x, y)
            // Stretches x by 1/|cos(lat)|, so a label at 60° latitude is twice as wide, and
            // mirrors it when flip.x is -1.
            canvas.scale(
                flip.x * 1f / abs(cos(Math.toRadians(placemark.centerLat.toDouble()))).toFloat(),
                1f
            )
            // A vertical flip turns the label 180° about its vertical middle instead of mirroring
            // it.
            if (flip.y < 0) {
                canvas.rotate(180f, 0f, dy)
            }
            // Outlines only the codes not excluded here whose diameter exceeds 2^(9 − zoom) ×
            // 0.01; at zoom 4 that is 0.32. The stroke uses half alpha, and style and alpha are
            // restored afterwards for the text.
            if (drawCircles && placemark.code !in arrayOf("DO", "PR", "MO", "RU", "VA", "RI", "LF")
                && placemark.diameter > 2f.pow(9 - tile.zoom) * 0.01
            ) {
                val radius = placemark.diameter / 2
                textPaint.alpha /= 2
                textPaint.style = Paint.Style.STROKE
                canvas.drawCircle(
                    0f, dy,
                    radius / 10921f * 360f * tile.scale,
                    textPaint
                )
                textPaint.style = Paint.Style.FILL
                textPaint.alpha *= 2
            }
            // Arc text ignores the tilt; only layout text is rotated by offset.
            if (text == null) {
                canvas.drawTextOnPath(placemarkName, arcPath, 0f, 0f, textPaint)
            } else {
                canvas.rotate(offset, 0f, dy)
                text.draw(canvas)
                // Non-centred labels also get a fully opaque dot at the start of the layout.
                if (textPaint.textAlign != Paint.Align.CENTER) {
                    textPaint.alpha = 255
                    val dotSize = 1.6f
                    canvas.drawCircle(2*dotSize, text.height/2f, dotSize, textPaint)
                }
            }
            canvas.restore()
        }
        // The debug overlay shows the tile key, its south-west coordinates and an outline of the
        // tile bounds.
        if (BaseApplication.loggingEnabled && debugLog.enabled) {
            val tilePaint = TextPaint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG)
            tilePaint.color = Color.MAGENTA
            tilePaint.typeface = Typeface.MONOSPACE
            tilePaint.textSize = 16f
            canvas.drawText(tile.key, 4f, tilePaint.textSize, tilePaint)
            val location = "(${String.format(Locale.US, "%1.2f, %1.2f", tile.bottom, tile.left)})"
            canvas.drawText(location, 4f, tile.halfSize - 6f, tilePaint)
            tilePaint.alpha = 127
            tilePaint.style = Paint.Style.STROKE
            canvas.drawRect(0f, 0f, tile.size.toFloat(), tile.halfSize.toFloat(), tilePaint)
        }
        return bitmap
    }

    /**
     * After this, in-flight and later loadBitmap calls return null and onReceive ignores
     * broadcasts. Label coroutines already started in applyBitmap still finish.
     */
    override fun stop() {
        if (debugLog.enabled) Log.d("MoonTiles", "stop")
        jobContext.cancel()
        networkReceiver.apply {
            unregister()
            queue.clear()
        }
    }

    /**
     * Level 1 puts x before y; other levels use one directory per zoom with y before x. For
     * example, zoom 3, x 5 and y 2 give "tiles_v11/3/base_3_2_5.jpg".
     */
    fun tileUrl(zoom: Int, x: Int, y: Int) =
        if (mapSupportLevel == 1) {
            "tiles/combined_${zoom}_${x}_${y}.jpg"
        } else {
            "tiles_v11/${zoom}/base_${zoom}_${y}_${x}.jpg"
        }

    companion object {
        private val debugLog = HandheldApp.debugLog
    }
}
