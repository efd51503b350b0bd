/*
 * Draws the Moon as a bitmap: a surface disk (a cached PNG, a bundled or downloaded layer image,
 * or a point-by-point projection of a flat map), darkened by a phase shadow from
 * MoonPhase.renderShaded, optionally covered by eclipse shading, then rotated and scaled into the
 * output. getUnrotatedFace caches both the shadow and the composed face as PNG files named by
 * diameter, surface mode and a quantized time, so calls within one rounding interval reuse them.
 * surfaceMode, set by loadPreferences, chooses which layer images and pixel sizes are used, and
 * can drop from 'm' to 'h' at run time. In 'm' mode the layers must first be downloaded into
 * cacheDir by fetchRealisticImagery, which shows cancellable progress. Out-of-memory failures are
 * handled by retrying with larger sample sizes or lower bit depths.
 */
package app.moon

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.LightingColorFilter
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.location.Location
import android.os.Looper
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.StyleSpan
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import app.bitmap.BitmapFetcher
import app.bitmap.BitmapFileCache
import app.bitmap.MiscUtils
import app.time.LocationMath
import com.alrovik.moon.android.BuildConfig
import com.alrovik.moon.android.R
import app.moonphase.Eclipse
import app.moonphase.MoonPhase
import globe.graphics.ShadowRenderer
import dev.raltelio.BaseApplication
import dev.raltelio.geo.DeviceLocation
import globe.graphics.ShadowRenderer.ShadowSide
import java.io.IOException
import java.text.NumberFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

private const val TAG = "MoonGraphics"

/**
 * Root handed to every BitmapFetcher and BitmapFileCache this file creates; layer file names from
 * specFor are fetched through them.
 */
private const val CDN_ROOT = "https://cdn.imagery.example/app_server/"

/**
 * Renders the Moon's face, its phase shadow and eclipse shading into bitmaps.
 */
class MoonGraphics {

    /**
     * The application context, so this object keeps no reference to a passed-in Activity.
     */
    private val appContext: Context

    /**
     * Null when the constructor gets 0; addShadowOverlay then returns the face unchanged, and
     * getUnrotatedFace logs it and throws in debug builds.
     */
    private val phase: MoonPhase?

    private val location: DeviceLocation

    private val prefs: SharedPreferences

    private val imageCache: BitmapFetcher

    /**
     * Read only by drawMoonWithBackground; set from the "wp_stars" preference or by setWpStars.
     */
    private var wpStars = true /* show stars in background */

    /**
     * Degrees applied about the disk centre in drawTo; starts from the phase's rotation at the
     * device location, or 0 with no phase.
     */
    private var rotation = 0.0f

    /**
     * Passed unchanged to renderShaded; not reassigned in this file.
     */
    private var lightSide = ShadowSide.LIGHT_SIDE

    /** Surface imagery mode: 'c' (cheese), 'm' (multi-resolution) or 'h' (HD). */
    var surfaceMode: Char = ' '

    /**
     * Ends with a slash, so spec names are appended to it directly.
     */
    private val cacheDir : String

    private val displayMetrics: DisplayMetrics

    /**
     * A separate Resources instance built from the app's assets, metrics and configuration; all
     * drawables and raw images here are decoded through it.
     */
    private val resources: Resources

    /**
     * A phase value of 0 means "no phase".
     */
    constructor(context: Context, phase: Long) {
        this.phase = if (phase == 0L) null else MoonPhase(phase)
        this.appContext = context.applicationContext
        prefs = BaseApplication.getPreferences(appContext)
        location = DeviceLocation.getInstance(appContext)
        imageCache = BitmapFetcher(appContext, CDN_ROOT)
        rotation = this.phase?.rotationFor(appContext, location.location) ?: 0f
        // When filesDir is null it falls back to imageCache.cachePath, which is why imageCache is
        // built first.
        cacheDir = "${context.filesDir?.absolutePath ?: imageCache.cachePath}/"
        val appResources = appContext.resources
        displayMetrics = appResources.displayMetrics
        resources = Resources(appResources.assets, displayMetrics, appResources.configuration)
        // Runs last because it reads defaults through resources and prefs, which must already be
        // set.
        loadPreferences()
    }

    fun getLocation(): Location? {
        return location.location
    }

    fun getCacheDirPath() = cacheDir

    fun setWpStars(enable: Boolean) {
        wpStars = enable
    }

    val isSurfaceCached: Boolean
        get() = isCachedFor(surfaceMode)

    /**
     * Only 'm' depends on downloaded files, so every other mode reports true; for 'm' all four
     * layerSpecs must pass isCached.
     */
    fun isCachedFor(mode: Char): Boolean {
        var cached = true
        if (mode == 'm') {
            for (spec in layerSpecs) {
                if (!isCached(spec)) {
                    cached = false
                    break
                }
            }
        }
        return cached
    }

    fun setRotation(r: Float) {
        rotation = r
    }

    /**
     * "cheese" wins over "surface_shadows": cheese on gives 'c', otherwise surface_shadows on
     * gives 'm', and both off gives 'h'. It can be called again to pick up changed preferences.
     */
    fun loadPreferences() {
        surfaceMode = if (isCheeseEnabled(prefs)) {
            'c'
        } else if (prefs.getBoolean(
                    "surface_shadows",
                    resources.getBoolean(R.bool.surface_shadows_default))) {
            'm'
        } else {
            'h'
        }
        wpStars = prefs.getBoolean("wp_stars", resources.getBoolean(R.bool.wp_stars_default))
    }

   /**
     * Draws the eclipse shading for the current phase over [face].
     *
     * @param face a Bitmap containing the full illuminated disk of the Moon
     * @return a shaded copy of [face], or [face] itself when there is no shadow to draw.
     */
    private fun addShadowOverlay(face: Bitmap): Bitmap {
        // No phase, or no eclipse found for it, returns the face as it is.
        val shadowSide = phase?.let { Eclipse.findEclipse(it, false) } ?: return face
        val cache = BitmapFileCache(appContext, null)
        // All shading is drawn into the bitmap returned here, and that bitmap is what the method
        // returns.
        val layer = cache.makeMutable(face, false)
        val umbraFraction = shadowSide.getUmbraFraction()
        // For deep eclipses (umbra fraction above 0.85) a copy is taken before any shading, so the
        // recolour step near the end can redraw the unshaded face.
        val satSwap = if (umbraFraction > 0.85f) {
            Bitmap.createBitmap(layer!!)
        } else {
            null
        }

        val canvas = Canvas(layer!!)
        val width = canvas.width
        val paint = Paint(Paint.FILTER_BITMAP_FLAG)
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP)
        canvas.save()
        // Rotates the shadow frame 90 degrees about the centre; width is used for both axes, so
        // the face is assumed square.
        canvas.rotate(90f, width.toFloat() / 2, width.toFloat() / 2)
        // Converts shadow units to pixels: the face spans 2 × radius units, so a 512-pixel face
        // with radius 1 gives 256 pixels per unit.
        val pxPerK = width.toFloat() / (2 * shadowSide.radius)
        var bitmap = BitmapFactory.decodeResource(resources, R.drawable.eclipse_penumbra)
        var bw = bitmap.width
        var bh = bitmap.height
        // The penumbra image fills a square of side 2 × penumbraRadius centred at (-x + radius, y
        // + radius) in shadow units, with x negated. Its alpha falls as the umbra grows: an umbra
        // fraction of 0.5 gives alpha 127.
        canvas.drawBitmap(bitmap,
                Rect(0, 0, bw, bh),
                RectF((-shadowSide.coords.x + shadowSide.radius - shadowSide.penumbraRadius) * pxPerK,
                        (shadowSide.coords.y + shadowSide.radius - shadowSide.penumbraRadius) * pxPerK,
                        (-shadowSide.coords.x + shadowSide.radius - shadowSide.penumbraRadius) * pxPerK + shadowSide.penumbraRadius * pxPerK * 2,
                        (shadowSide.coords.y + shadowSide.radius - shadowSide.penumbraRadius) * pxPerK + shadowSide.penumbraRadius * pxPerK * 2),
                paint.apply { alpha = (255 * (1 - umbraFraction)).toInt() })

        // The fringe, umbra and recolour steps run only when some of the umbra is on the face.
        if (umbraFraction > 0) {
            bitmap = BitmapFactory.decodeResource(resources, R.drawable.eclipse_fringe)
            bw = bitmap.width
            bh = bitmap.height
            // Fringe
            canvas.drawBitmap(bitmap,
                    Rect(0, 0, bw, bh),
                    RectF((-shadowSide.coords.x + shadowSide.radius - shadowSide.umbraRadius) * pxPerK - 20 * width / 256.0f,
                            (shadowSide.coords.y + shadowSide.radius - shadowSide.umbraRadius) * pxPerK - 20 * width / 256.0f,
                            (-shadowSide.coords.x + shadowSide.radius - shadowSide.umbraRadius) * pxPerK + shadowSide.umbraRadius * pxPerK * 2 + 20 * width / 256.0f,
                            (shadowSide.coords.y + shadowSide.radius - shadowSide.umbraRadius) * pxPerK + shadowSide.umbraRadius * pxPerK * 2 + 20 * width / 256.0f),
                    paint.apply { alpha = 208 })
            // TerminatorPath
            val terminatorPath = RectF(
                    (-shadowSide.coords.x + shadowSide.radius - shadowSide.umbraRadius) * pxPerK,
                    (shadowSide.coords.y + shadowSide.radius - shadowSide.umbraRadius) * pxPerK,
                    (-shadowSide.coords.x + shadowSide.radius - shadowSide.umbraRadius) * pxPerK + shadowSide.umbraRadius * pxPerK * 2,
                    (shadowSide.coords.y + shadowSide.radius - shadowSide.umbraRadius) * pxPerK + shadowSide.umbraRadius * pxPerK * 2)

            // The wash fades as more of the face is obscured: an obscured fraction of 0.5 gives
            // alpha 32.
            if (umbraFraction > 0.85f) {
                // Orange wash over the whole face before the umbra is drawn.
                paint.color = 0xFFFF9317.toInt()
                paint.alpha = (64 * (1.0f - shadowSide.getObscuredFraction())).toInt()
                canvas.drawPaint(paint)
            }

            // Umbra
            bitmap = BitmapFactory.decodeResource(resources, R.drawable.eclipse_umbra)
            bw = bitmap.width
            bh = bitmap.height
            // Alpha grows with the square of the umbra fraction: 0.5 gives 63 and 0.9 gives 206.
            paint.alpha = (255f * umbraFraction * umbraFraction).toInt()
            canvas.drawBitmap(bitmap, Rect(0, 0, bw, bh), terminatorPath, paint)

            // Recolor the saved copy of the face, then add the overlay on top.
            if (umbraFraction > 0.85f) {
                // Drops the 90-degree rotation so the saved copy lines up with the face pixel for
                // pixel.
                canvas.restore() // undo shadow rotation
                // An umbra fraction of 0.95 gives a level of 0.05.
                val satLevel = umbraFraction - 0.9f
                // ColorMatrix rows give the output R, G, B and A. Red is kept, green and blue are
                // scaled down, each gains 0.1 × source alpha, and the output alpha is satLevel ×
                // (R + G + B).
                val satColor = ColorMatrix(
                        floatArrayOf(1f, 0f, 0f, .1f, 0f,
                                0f, .432f, 0f, .1f, 0f,
                                0f, 0f, .074f, .1f, 0f,
                                satLevel, satLevel, satLevel, 0f, 0f))
                paint.colorFilter = ColorMatrixColorFilter(satColor)
                // The SRC_ATOP mode set earlier is still on the paint, so the tinted copy only
                // lands where the layer is already opaque. It is drawn with the alpha left by the
                // umbra step.
                canvas.drawBitmap(satSwap!!, 0f, 0f, paint)
                paint.colorFilter = null

                // The overlay goes back into the rotated frame and reuses the umbra rectangle, at
                // half opacity.
                bitmap = BitmapFactory.decodeResource(resources, R.drawable.eclipse_overlay)
                bw = bitmap.width
                bh = bitmap.height
                paint.alpha = 128
                canvas.save()
                canvas.rotate(90f, width.toFloat() / 2, width.toFloat() / 2)
                canvas.drawBitmap(bitmap,
                        Rect(0, 0, bw, bh),
                        terminatorPath,
                        paint)
                canvas.restore()
            }
        }
        return layer
    }

    /**
     * @return Int resource ID for the layer, taking surfaceMode into account.
     */
    private fun getLayerResource(layer: Char): Int {
        // Only 'c' has its own images; every other mode, 'm' included, maps to the 'h' drawables.
        // Cluster 's' selects the small variant.
        return if (surfaceMode == 'c') {
            if (layer == 's') R.drawable.moon_shadow_c_s else R.drawable.moon_shadow_c
        } else {
            if (layer == 's') R.drawable.moon_shadow_h_s else R.drawable.moon_shadow_h
        }
    }

    /**
     * @param diameter maximum size, in pixels, of the Moon to draw
     */
    private fun drawTo(diameter: Int, bmOut: Bitmap, paint: Paint = Paint(Paint.FILTER_BITMAP_FLAG)) {
        // Draws the eclipse-shaded face into bmOut, centred and rotated, whatever size bmOut is.
        if (debug.enabled) {
            Log.d(TAG, "drawTo: diameter = $diameter")
        }

        // The face may not be diameter pixels across, because createBlankMoon works at a rounded
        // size hint; the scale below corrects for that.
        val bmGott = addShadowOverlay(getUnrotatedFace(diameter))

        val canvas = Canvas(bmOut)

        // Centres the disk in a larger output: a 1080×1920 bitmap with diameter 800 is shifted by
        // (140, 560).
        if (bmOut.width != diameter || bmOut.height != diameter) {
            canvas.translate((bmOut.width - diameter) / 2f, (bmOut.height - diameter) / 2f)
        }

        // Rotation is about the disk centre, after the translate, so the disk stays centred.
        canvas.rotate(rotation, diameter / 2.0f, diameter / 2.0f)
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OVER)

        // Uses the face's height for both axes: a 600-pixel face drawn at diameter 800 is scaled
        // by 1.333.
        canvas.scale(diameter.toFloat() / bmGott.height, diameter.toFloat() / bmGott.height)
        canvas.drawBitmap(bmGott, 0f, 0f, paint)

        if (debug.enabled) {
            Log.v(TAG, "drawTo completed")
        }
    }

    /**
     * Creates a blank Moon canvas unless there is already one available on disk.
     * @param diameter Sets the canvas size.
     * @return Blank moon.
     */
    private fun createBlankMoon(diameter: Int): Bitmap {
        // The disk is built at one of three sizes tied to the smaller screen dimension, so nearby
        // diameters share one cached file. With a 1080-pixel screen: diameter 700 gives 810, 300
        // gives 486, and 200 stays 200.
        var blankMoon: Bitmap?
        val screenDim = min(displayMetrics.widthPixels, displayMetrics.heightPixels)
        // Figure out by how much we're going to shrink the bitmap
        val sizeHint = if (diameter > 0.5 * screenDim) {
            (screenDim * 0.75).toInt()
        } else if (diameter > 0.2 * screenDim) {
            (screenDim * 0.45).toInt()
        } else {
            diameter
        }
        // Try to load from cache.
        val lunarFileName = "blank_moon_" + sizeHint + "_" + surfaceMode + ".png"

        // The cached PNG is read only when IS_KITKAT_OR_LATER is set and findByName returned a
        // path; it is decoded mutable so shadows can be drawn onto it.
        val path = imageCache.findByName(lunarFileName)
        blankMoon = if (MiscUtils.IS_KITKAT_OR_LATER && !TextUtils.isEmpty(path)) {
            val options = BitmapFactory.Options()
            options.inPreferredConfig = Bitmap.Config.ARGB_8888
            options.inMutable = true
            imageCache.loadBitmap(path, options)
        } else {
            null
        }
        if (blankMoon == null) {
            // Try loading the small surface image as 'blankMoon'.
            if (sizeHint < sizeFor(Layer.DECAL, 's', surfaceMode) * 1.1) {
                blankMoon = loadLayer(Layer.DECAL, 's', sizeHint)
                if (blankMoon == null && surfaceMode == 'm') {
                    Log.w(TAG, "Couldn't load blank-moon image in MR: falling back to HD.")
                    // This switches surfaceMode for the rest of this object's life, which changes
                    // later file names and layer choices.
                    surfaceMode = 'h'
                    blankMoon = loadLayer(Layer.DECAL, 's', sizeHint)
                }
            }
        }
        // Last resort: project the flat surface map onto a disk.
        if (blankMoon == null) {
            // Project the flat surface map onto a disk, point by point.
            blankMoon = Bitmap.createBitmap(sizeHint, sizeHint, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(blankMoon)
            // The disk is drawn rotated 90 degrees about a point one pixel left of the centre.
            canvas.rotate(90f, sizeHint / 2.0f - 1, sizeHint / 2.0f)
            canvas.scale(1f, 1f)

            val lunarSize = (sizeHint * 1.0f).roundToInt()
            // The map buffer is twice as wide as it is tall, one lunarSize high.
            val bitmap = Bitmap.createBitmap(lunarSize * 2, lunarSize, Bitmap.Config.RGB_565)
            val canvas1 = Canvas(bitmap)

            // Get the low-res moon picture to fill the canvas
            var hintMoon = loadLayer(Layer.DECAL, 'e', sizeHint * 2)

            // Fall back to a plain gray map.
            if (hintMoon == null) {
                // The grey fallback keeps the same 2:1 shape, so the height-based scaling below
                // still fills the buffer.
                hintMoon = Bitmap.createBitmap(128, 64, Bitmap.Config.RGB_565)
                Canvas(hintMoon).drawColor(Color.GRAY)
            }

            // Scales by height only, so the map fills the buffer's height; any extra width is
            // cropped.
            canvas1.scale(bitmap.height.toFloat() / hintMoon.height,
                    bitmap.height.toFloat() / hintMoon.height)
            canvas1.drawBitmap(hintMoon, 0f, 0f, Paint(Paint.FILTER_BITMAP_FLAG))
            // The hint and map buffers are recycled as soon as they are no longer needed, to keep
            // peak memory down while the large disk is being built.
            hintMoon.recycle()
            System.gc()

            // Arrays holding cached precalculated values
            val lunarPixelLookup = IntArray(lunarSize)
            val unitDisk = FloatArray(lunarSize)
            val circleExtent = FloatArray(lunarSize)

            // Two pixels are kept clear of the edge: a size hint of 400 gives a radius of 198.
            val radius = lunarSize / 2.0f - 2 // Radius in lunar coordinates

            // For radius 198 this is 197/198, about 0.995; only points farther out than that get
            // anti-aliasing.
            val solidCenterThreshold = (radius - 1f) / radius // Distance below which the circle is fully-opaque

            val bitmapCenterX = bitmap.width / 2
            val bitmapCenterY = bitmap.height / 2

            // Since the buffer height equals lunarSize, this is radius × 2/π, so asin values of
            // ±π/2 land ±radius rows from the map centre: for radius 198 and size 400, rows 2 to
            // 398.
            val scale = bitmap.height / lunarSize.toFloat() * radius * 0.63661975f // 2 / pi

            val paint = Paint()
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC)

            // Per row: source row in the map and the width of the disk at that row.
            for (lunY in 1 until lunarSize - 1) {
                // unitDisk runs from +1 at the top to −1 at the bottom; asin turns it into an
                // angle, which picks the source row, and its cosine is the disk's half-width at
                // that row.
                unitDisk[lunY] = (radius - lunY) / radius
                val angle = asin(unitDisk[lunY].toDouble()).toFloat()
                lunarPixelLookup[lunY] = floor((bitmapCenterY - scale * angle).toDouble()).toInt()
                circleExtent[lunY] = cos(angle)
            }
            // The first and last rows and columns are skipped, and only points with hypot(x, y) ≤
            // 1 are drawn, so the rest of the square stays transparent.
            for (lunX in 1 until lunarSize - 1) {
                val unitX = ((radius - lunX) / radius).toDouble()
                val scaledX = (scale * asin(unitX)).toInt()
                for (y in 1 until lunarSize - 1) {
                    val distance = Math.hypot(unitX, unitDisk[y].toDouble())
                    if (distance <= 1.0) {
                        // The horizontal map offset is divided by the row's half-width, which
                        // stretches columns near the top and bottom. At the centre column unitX is
                        // 0, so the sample comes from bitmapCenterX.
                        val bitmapX = (bitmapCenterX - scaledX / circleExtent[y]).roundToInt()
                        paint.color = bitmap.getPixel(bitmapX, lunarPixelLookup[y])
                        // anti-alias only the points on the rim
                        paint.isAntiAlias = distance > solidCenterThreshold
                        canvas.drawPoint(lunX.toFloat(), y.toFloat(), paint)
                    }
                }
            }
            bitmap.recycle()
            System.gc()

            // Skipped after loadLayer has run out of memory, which clears USE_IMAGE_CACHE.
            if (USE_IMAGE_CACHE)
                imageCache.saveBitmap(lunarFileName, blankMoon)
        }
        return blankMoon
    }

    /**
     * @param diameter the width and height of the Moon to draw
     */
    fun drawMoon(diameter: Int): Bitmap {
        if (debug.enabled) Log.d(TAG, "draw: diameter = $diameter")
        val bmOut: Bitmap
        // Falls back to ARGB_4444, at half the memory, when the full-depth bitmap cannot be
        // allocated.
        bmOut = try {
            Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888)
        } catch (ouch: OutOfMemoryError) {
            Log.w(TAG, "draw: OutOfMemory for diameter $diameter, dropping back to ARGB_4444")
            @Suppress("DEPRECATION")
            Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_4444)
        }
        drawTo(diameter, bmOut)
        return bmOut
    }

    fun drawMoonWithBackground(diameter: Int, outWidth: Int, outHeight: Int): Bitmap {
        if (debug.enabled) Log.d(TAG, "draw: diameter = $diameter, width = $outWidth")
        // RGB_565 has no alpha; the black fill and stars form an opaque background under the disk.
        val bitmap = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.RGB_565)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.BLACK)
        if (wpStars) {
            val paint = Paint()
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OVER)
            val options = BitmapFileCache.DecodeOptions()
            // A sample size of 2 decodes the star image at half resolution; it is then tiled
            // across the whole bitmap.
            options.inSampleSize = 2
            val stars = decodeRaw(R.drawable.stars, options)
            paint.shader = BitmapShader(stars!!, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
            canvas.drawPaint(paint)
            stars.recycle()
            System.gc()
        }
        drawTo(diameter, bitmap)
        return bitmap
    }

    /**
     * Downloads whichever multi-resolution layers are not cached yet, showing a progress
     * dialog when [ctx] is an Activity.
     */
    suspend fun fetchRealisticImagery(ctx: Context?): LocationMath.ResultStatus {
        if (debug.enabled) Log.d(TAG, "fetchRealisticImagery")
        // Returns at once when every layer already validates, so no dialog is shown.
        if (isCachedFor('m')) return LocationMath.ResultStatus.SUCCESS  // already done!

        var dialog: AlertDialog? = null
        var progress = 0
        var max = 1
        val job = Job()
        val fmt = NumberFormat.getPercentInstance()
        fmt.maximumFractionDigits = 0
        val sizeFormat = "%1d/%2d kB"

        if (debug.enabled) Log.d(TAG, "FetcherTask: inForeground = ${ctx is Activity}")
        if (ctx is Activity) {
            val view = LayoutInflater
                    .from(ctx)
                    .inflate(R.layout.progress_bar, null)
            val body = view.findViewById<TextView>(R.id.progressBody)
            body?.setText(R.string.fetch_moon_images)

            // Progress is counted in the KB sizes of the missing specs, plus 1%: all four non-Arc
            // layers give 2236 × 1.01 → 2258.
            max = 0
            for (spec in layerSpecs) {
                if (!isCached(spec)) {
                    max += spec.size
                }
            }
            max = (max * 1.01f).toInt()

            val progressBar = view.findViewById<View>(R.id.progressBar) as ProgressBar
            progressBar.max = max
            progressBar.progress = progress

            // The dialog is created on the main thread, and its cancel button cancels job. The IO
            // block below also runs under job, and the listener reports job's cancellation to
            // fetchRaw.
            withContext(job + Dispatchers.Main) {
                dialog = AlertDialog.Builder(ctx)
                        .setCancelable(true)
                        .setView(view)
                        .setNegativeButton(R.string.cancel) { di, _ ->
                            if (debug.enabled) Log.d(TAG, "cancel.onClick")
                            job.cancel()
                            di.cancel()
                        }
                        .show()
            }
        } else if (Looper.myLooper() != null) {
            // A toast needs a Looper, so without an Activity one is shown only on a thread that
            // has one.
            BaseApplication.makeToast(ctx, R.string.fetch_moon_images, Toast.LENGTH_LONG).show()
        }

        return withContext(job + Dispatchers.IO) {
            val listener = object : BitmapFileCache.ProgressListener {

                override fun onProgress(value: Float) {
                    // Updates only when the whole part of value is a multiple of 11 (22.4 passes,
                    // 23 does not), which limits how many UI posts are made.
                    if (value.toInt() % 11 == 0) {
                        if (debug.enabled) {
                            val done = progress
                            Log.v(TAG, "fetchShadowImagery.setProgress: $done + $value = ${done + value}")
                        }
                        if (dialog?.isShowing == true) {
                            // Views may only be touched on the main thread, so each update is
                            // posted there.
                            CoroutineScope(Dispatchers.Main).launch {
                                // Adds the listener value to the total size of specs already
                                // finished, treating it in the same units as ImageSpec.size.
                                val current = progress + value.toInt()

                                dialog?.findViewById<ProgressBar>(R.id.progressBar)?.progress = current

                                val boldContent = SpannableString(fmt.format(current.toFloat() / max))
                                boldContent.setSpan(StyleSpan(Typeface.BOLD), 0, boldContent.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                                dialog?.findViewById<TextView>(R.id.progressPercent)?.text = boldContent

                                dialog?.findViewById<TextView>(R.id.progressBarLabel)?.text =
                                        String.format(sizeFormat, current, max)
                            }
                        }
                    }
                }

                override fun isCancelled(): Boolean {
                    return job.isCancelled
                }
            }

            progress = 0
            var complete = true
            for (imgSpec in layerSpecs) {
                // Each spec is checked again; only missing ones are fetched. A failed fetch marks
                // the run incomplete, but the loop still goes on to the remaining specs and
                // advances progress.
                if (imageCache.validateFile(getCacheDirPath() + imgSpec.name, imgSpec.size * 922) == null) {
                    if (imageCache.fetchRaw(imgSpec.name, listener, getCacheDirPath()) == null) {
                        complete = false
                    }
                    progress += imgSpec.size
                }
            }

            // NonCancellable lets the dismissal run even after the cancel button has cancelled
            // job.
            withContext(NonCancellable + Dispatchers.Main) {
                try {
                    if (dialog?.isShowing == true) {
                        dialog?.dismiss()
                    }
                } catch (ignored: Throwable) {
                }
            }

            // Cancellation is checked first, so a run stopped part-way reports CANCELLED rather
            // than FAILURE.
            if (job.isCancelled) {
                LocationMath.ResultStatus.CANCELLED
            } else if (complete) {
                LocationMath.ResultStatus.SUCCESS
            } else {
                LocationMath.ResultStatus.FAILURE
            }
        }
    }

    private fun isCached(spec: ImageSpec): Boolean {
        // Passes the spec's size times 922 to validateFile along with the file's path in cacheDir.
        return imageCache.validateFile(cacheDir + spec.name, spec.size * 922) != null
    }

    /**
     * Returns the lit, unrotated face of the Moon for the current phase,
     * using cached images where available.
     */
    @Synchronized
    fun getUnrotatedFace(diameter: Int): Bitmap {
        // With no phase, release builds continue: the illumination counts as 0, so the "full.png"
        // name is used and no shadow is rendered.
        if (phase == null) {
            Log.wtf(TAG, "getUnrotatedFace called with null phase")
            if (BuildConfig.DEBUG) throw AssertionError("getUnrotatedFace called with null phase")
        }
        Paint(Paint.FILTER_BITMAP_FLAG)

        // With diameter 512 and mode 'h' the name is "moon_face_512_h_" followed by "full.png"
        // when illumination is below 0.03, or by the quantized time and ".png" otherwise. Faces in
        // the same rounding interval therefore share one file.
        val faceFileName = "moon_face_" + diameter + "_" + surfaceMode + "_"
        val fileType =
            if ((phase?.illumination() ?: 0f) < 0.03) { "full.png" }
            else { quantizeTime(phase?.timeMillis ?: 0L).toString() + ".png" }
        val unrotatedFace = faceFileName + fileType
        var faceBitmap: Bitmap?

        val options = BitmapFactory.Options()
        options.inPreferredConfig = Bitmap.Config.ARGB_8888

        val path = imageCache.findByName(unrotatedFace)

        faceBitmap = if (MiscUtils.IS_KITKAT_OR_LATER && !TextUtils.isEmpty(path))
            imageCache.loadBitmap(path, options)
        else
            null

        if (faceBitmap == null) {
            // On a cache miss the face is built from a blank disk with the phase shadow drawn over
            // it.
            faceBitmap = createBlankMoon(diameter)
            val screenDim = min(displayMetrics.widthPixels, displayMetrics.heightPixels)
            // With a 1080-pixel screen, diameters up to 154 use their own size for the shadow;
            // larger ones all share a 540-pixel shadow.
            val shadowDiameter = if (diameter <= screenDim / 7) diameter else screenDim / 2
            if (debug.enabled) Log.d(TAG, "getUnrotatedFace: diameter = $diameter, shadowDiameter = $shadowDiameter")

            // 'c' and 'h' share shadow files; only 'm' has its own, because only 'm' blends in the
            // relief layer.
            val shadowFileName = "shadow_" + shadowDiameter + "_" + (if (surfaceMode == 'm') 'm' else 'h') + "_"
            val shadowFile = shadowFileName + fileType
            val shadowPath = imageCache.findByName(shadowFile)

            var shaded = if (MiscUtils.IS_KITKAT_OR_LATER && !TextUtils.isEmpty(shadowPath))
                imageCache.loadBitmap(shadowPath, options)
            else
                null
            if (shaded == null) {
                // If the full-depth bitmap cannot be allocated, the shadow is rendered again into
                // an ARGB_4444 bitmap.
                try {
                    shaded = phase?.renderShaded(
                        Bitmap.createBitmap(shadowDiameter, shadowDiameter, Bitmap.Config.ARGB_8888),
                        0.0f, 0.0f,
                        lightSide
                    )
                } catch (err: OutOfMemoryError) {
                    shaded = phase?.renderShaded(
                        Bitmap.createBitmap(shadowDiameter, shadowDiameter, Bitmap.Config.ARGB_4444),
                        0.0f, 0.0f,
                        lightSide
                    )
                }
                // Relief is added only in 'm' mode and only when the disk is wider than 40
                // density-independent pixels.
                if (surfaceMode == 'm' && diameter > 40 * displayMetrics.density) {
                    // Blend the shadow relief layer into the shaded disk.
                    val reliefAlpha = sin((phase?.illumination() ?: 0f).toDouble()).toFloat() * 0.4f
                    val tint = ColorMatrixColorFilter(
                            ColorMatrix(
                                    floatArrayOf(0.0f, 0.0f, 0.0f, 0.0f, 0.0f,
                                            0.0f, 0.0f, 0.0f, 0.0f, 0.0f,
                                            0.0f, 0.0f, 0.0f, 0.0f, 0.0f,
                                            reliefAlpha, reliefAlpha, reliefAlpha, 0.0f, 0.0f)))
                    val reliefLayer = loadLayer(Layer.SHADOWS, 's', diameter)
                    if (reliefLayer != null) {
                        val paint = Paint()
                        paint.colorFilter = tint
                        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OVER)
                        val shadedCanvas = Canvas(shaded!!)
                        shadedCanvas.scale(shaded.height.toFloat() / reliefLayer.height, shaded.height.toFloat() / reliefLayer.height)
                        shadedCanvas.drawBitmap(reliefLayer, 0f, 0f, paint)
                        reliefLayer.recycle()
                    }
                }
                val savedShadow = imageCache.saveBitmap(shadowFile, shaded)
                if (!TextUtils.isEmpty(savedShadow)) {
                    // Record the saved file under its name prefix
                    imageCache.clearNamed(shadowFileName, savedShadow.toString())
                }
            }

            val paint = Paint(Paint.FILTER_BITMAP_FLAG)
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP)
            val faceCanvas = Canvas(faceBitmap)
            // The shadow is scaled to the face height plus 3 pixels and shifted by −1, so it
            // overhangs the disk edge: a 400-pixel face and a 540-pixel shadow give a scale of
            // 403/540. SRC_ATOP keeps it inside the opaque disk.
            faceCanvas.scale((faceBitmap.height + 3).toFloat() / shaded!!.height,
                    (faceBitmap.height + 3).toFloat() / shaded.height)
            faceCanvas.drawBitmap(shaded, -1f, -1f, paint)

            val savedFace = imageCache.saveBitmap(unrotatedFace, faceBitmap)
            if (savedFace.length > 0) {
                // Record the saved file under its name prefix
                imageCache.clearNamed(faceFileName, savedFace.toString())
            }
        }

        return faceBitmap
    }

    fun decodeRaw(id: Int, opts: BitmapFactory.Options = BitmapFileCache.DecodeOptions()): Bitmap? {
        // Sample sizes go 1, 2, 4, 8, 16; after out of memory at 16 the method returns null.
        opts.inSampleSize = max(1, opts.inSampleSize)
        var ins = resources.openRawResource(id)
        try {
            while (opts.inSampleSize <= 16) {
                try {
                    System.gc()
                    return BitmapFactory.decodeStream(ins, null, opts)
                } catch (err: OutOfMemoryError) {
                    opts.inSampleSize *= 2
                    try {
                        ins.close()
                    } catch (ex: IOException) {
                        ex.printStackTrace()
                    }
                    // The failed decode has consumed the stream, so it is reopened before the next
                    // try; the finally block closes whichever stream is current.
                    ins = resources.openRawResource(id)
                }
            }
            return null
        } finally {
            try {
                ins.close()
            } catch (ex: IOException) {
                ex.printStackTrace()
            }
        }
    }

    /**
     * DECAL is the surface image; SHADOWS is the relief blended into the shadow in
     * getUnrotatedFace.
     */
    enum class Layer { DECAL, SHADOWS; }

    fun loadLayer(layer: Layer, cluster: Char, diameter: Int): Bitmap? {
        if (debug.enabled) Log.d(TAG, "loadImagery: layer = $layer")
        val options = BitmapFileCache.DecodeOptions()
        // Small ('s') and SHADOWS images decode as RGB_565. Only the large DECAL image is
        // ARGB_8888 and mutable, so it can be drawn on.
        if (cluster == 's') {
            options.inPreferredConfig = Bitmap.Config.RGB_565
        } else if (layer == Layer.SHADOWS) {
            options.inPreferredConfig = Bitmap.Config.RGB_565
        } else {
            options.inPreferredConfig = Bitmap.Config.ARGB_8888
            options.inMutable = true
        }
        // The target size is the diameter, capped at four times the smaller screen side.
        // inSampleSize is the layer's pixel size divided by it, kept within 1..16: a 4096-pixel
        // 'h' image at diameter 800 gives 5.
        val screenSize = min(diameter, min(displayMetrics.heightPixels, displayMetrics.widthPixels) * 4)
        if (screenSize > 0) {
            options.inSampleSize = max(1, min(16, sizeFor(layer, cluster, surfaceMode) / screenSize))
        }
        var bitmap: Bitmap? = null
        val path: String?
        val mRawResId: Int
        // 'm' reads the downloaded file from cacheDir; other modes decode a bundled drawable, and
        // a missing resource id returns null.
        if (surfaceMode == 'm') {
            path = cacheDir + specFor(layer, cluster).name
            mRawResId = 0
        } else {
            mRawResId = getLayerResource(cluster)
            if (mRawResId == 0) {
                return null
            }
            path = null
        }
        // Reset on every load, so only an out-of-memory error in the latest load keeps generated
        // images out of the cache.
        USE_IMAGE_CACHE = true
        while (options.inSampleSize <= 16) {
            try {
                System.gc()
                if (mRawResId != 0) {
                    bitmap = BitmapFactory.decodeResource(resources, mRawResId, options)
                } else if (!TextUtils.isEmpty(path)) {
                    bitmap = imageCache.loadBitmap(path, options)
                    if (bitmap == null) {
                        // A file that will not decode is deleted, so it is no longer found in
                        // cacheDir.
                        BitmapFileCache.deletePath(path!!)
                    }
                } else {
                    bitmap = BitmapFactory.decodeResource(resources, R.drawable.moon_shadow_h, options)
                }
            } catch (err: OutOfMemoryError) {
                Log.w(TAG, "OOM in loadMoonSurface; degrading image to compensate.")
                USE_IMAGE_CACHE = false
                options.inSampleSize *= 2
                continue
            }
            break
        }
        // Small images are masked to a circle of radius width/2.05 (about 214.6 for 440 pixels),
        // centred using width on both axes, so square corners become transparent.
        if (bitmap != null && cluster == 's') {
            val dest = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(dest)
            val width = bitmap.width
            val paint = Paint().apply { color = Color.BLACK; isAntiAlias = true; style = Paint.Style.FILL }
            canvas.drawCircle(width.toFloat() / 2, width.toFloat() / 2, width.toFloat() / 2.05f, paint)
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP)
            canvas.drawBitmap(bitmap, 0f, 0f, paint)
            bitmap = dest
        }
        // On Arc devices mutable bitmaps are redrawn onto themselves with each channel multiplied
        // by 0xE0/0xFF, about 0.88.
        if (BaseApplication.isArcDevice && bitmap != null && bitmap.isMutable) {
            // Dim the surface slightly
            val diffuseLight = 0x00e0e0e0
            val paint = Paint(Paint.FILTER_BITMAP_FLAG)
            paint.colorFilter = LightingColorFilter(diffuseLight, 0)
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC)
            val canvas = Canvas(bitmap)
            canvas.drawBitmap(bitmap, 0f, 0f, paint)
        }
        return bitmap
    }

    companion object {

        private val debug = BaseApplication.debugState

        /**
         * Interval to which face-image timestamps are rounded; shorter when logging is enabled.
         */
        private val COARSE_ROUND = (if (BaseApplication.loggingEnabled) 1 else 3600) * 6L

        /**
         * True if generated images should be written to the cache. Cleared after running out of memory.
         */
        private var USE_IMAGE_CACHE = true

        /**
         * The four downloadable files, in order: large and small surface, then large and small
         * relief. Both the download loop and isCachedFor walk this list.
         */
        val layerSpecs: List<ImageSpec> = listOf(
                specFor(Layer.DECAL, 'e'),
                specFor(Layer.DECAL, 's'),
                specFor(Layer.SHADOWS, 'e'),
                specFor(Layer.SHADOWS, 's')
        )

        /**
         * Size is in KB; it feeds the progress totals and the validateFile bound.
         */
        class ImageSpec(
                val name: CharSequence,
                val size : Int /* file size in KB */)
        {
            override fun toString(): String {
                return name.toString()
            }
        }

        /**
         * [specFor] gives the file name and size of the image for the given layer and cluster.
         */
        fun specFor(layer: Layer, cluster: Char): ImageSpec {
            // On Arc devices the large ('e') images have fixed names and sizes.
            if (BaseApplication.isArcDevice && cluster == 'e') {
                return if (layer == Layer.DECAL) {
                    ImageSpec("moon_surface_2048.jpg", 321)
                } else {
                    ImageSpec("moon_object_normal_2048.jpg", 557)
                }
            }
            // Builds names such as "mr_surface_e_4096.jpg" (1362 KB) or "mr_shadows_s_1000.jpg"
            // (183 KB); the pixel size always comes from 'm' mode.
            var specName = StringBuilder("mr_")
            var specSize = 0
            when (layer) {
                Layer.DECAL -> {
                    specName = specName.append("surface_")
                    when (cluster) {
                        'e' -> specSize = 1362
                        else -> specSize = 134
                    }
                }
                Layer.SHADOWS -> {
                    specName = specName.append("shadows_")
                    when (cluster) {
                        'e' -> specSize = 557
                        else -> specSize = 183
                    }
                }
            }
            specName = specName.append(cluster).append('_').append(sizeFor(layer, cluster, 'm')).append(".jpg")
            return ImageSpec(specName, specSize)
        }

        /**
         * @return pixel size of the layer image for the given cluster and surface mode
         */
        private fun sizeFor(layer: Layer, cluster: Char, mode: Char): Int {
            // Pixel sizes: 'c' is 60 or 1024, 'h' is 440 or 4096. Any other mode is 1000 for 's',
            // 2048 for SHADOWS or on Arc, and 4096 otherwise.
            return if (mode == 'c') {
                if (cluster == 's') {
                    60
                } else {
                    1024
                }
            } else if (mode == 'h') {
                if (cluster == 's') {
                    440
                } else {
                    4096
                }
            } else if (cluster == 's') {
                1000
            } else if (layer != Layer.DECAL || BaseApplication.isArcDevice) {
                2048
            } else {
                4096
            }
        }

        fun createImageCache(context: Context): BitmapFileCache {
            val cache = BitmapFileCache(
                    context, CDN_ROOT)
            // Both file prefixes written by getUnrotatedFace are passed to clearPath with a filter
            // built from the current quantized time.
            val filter = MoonFileFilter(quantizeTime(System.currentTimeMillis()))

            cache
                .clearPath("moon_face_", filter)
                .clearPath("shadow_", filter)
            return cache
        }

        /**
         * Rounds a clock time down to a multiple of [COARSE_ROUND].
         */
        fun quantizeTime(now: Long): Long {
            // With a unit of 21600, a value of 50000 becomes 43200.
            return MiscUtils.floorToUnit(now, COARSE_ROUND)
        }

        fun isCheeseEnabled(prefs: SharedPreferences?): Boolean {
            // A null prefs falls back to the application's preferences; a missing "cheese" key
            // counts as false.
            return (prefs ?: BaseApplication.getPreferences(BaseApplication.instance))
                    .getBoolean("cheese", false)
        }

    }

}
