/*
 * Draws the moon as a textured, lit sphere with fixed-function OpenGL ES 1.x, along with a star
 * background, lunar eclipse shadows, a zoom-0 map overlay with labels, an optional terminator
 * line, and a tiled mesh for deep zoom. The constructor builds the whole-moon meshes.
 * onSurfaceCreated sets global GL state, and onSurfaceChanged reads the texture limit and derives
 * baseMagnitude and zoomLimit from the screen size. onDrawFrame first reloads any textures whose
 * ready flag has been cleared, then sets the camera and calls drawScene, which picks the
 * whole-moon or tiled mesh by comparing scale with zoomLimit. UI-side setters change angles,
 * scale, preferences and astronomical state. A change of zoom tier starts a coroutine that builds
 * a new zoomMesh in the background. Other methods only clear the surfaceReady, eclipseReady and
 * zoomReady flags, and the GL thread does the reloading on a later frame.
 */
package app.dravaza

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.LightingColorFilter
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.location.Location
import android.opengl.GLSurfaceView
import android.opengl.GLU
import android.opengl.GLUtils
import android.util.DisplayMetrics
import android.util.Log
import androidx.annotation.Keep
import app.dravaza.map.Placemark
import app.dravaza.map.StaticDatabase
import app.bitmap.BitmapFileCache
import app.bitmap.MiscUtils
import app.bitmap.PrefsWrapper
import com.alrovik.moon.android.R
import dev.raltelio.BaseApplication
import dev.raltelio.geo.LocationUtils
import app.gl.GridPolyhedron
import app.gl.TextureUtils
import globe.graphics.BitmapUtils
import globe.graphics.TileGeometry
import moon.BuildFlags
import app.moon.MoonGraphics
import app.moonphase.Almanac
import app.moonphase.Eclipse
import app.moonphase.MoonPhase
import app.time.LocationMath.LocationCallback
import app.time.LocationMath.ResultStatus
import java.nio.BufferOverflowException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import javax.microedition.khronos.opengles.GL11
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The listener may be null. When it is set, it receives onResult(null) after every background mesh
 * load and receives the ResultStatus of the imagery fetch started in onResume.
 */
class MoonRenderer(context: Context, private val listener: LocationCallback?) : GLSurfaceView.Renderer {

    /**
     * Members here live in the companion object, so maxTextureSize is shared by every renderer
     * instance and is still readable through resolutionText after a renderer is gone.
     */
    companion object {
        private const val TAG = "MoonRenderer"
        private val debug: BaseApplication.LoggingConfig = HandheldApp.debugLog
        /**
         * This is the first Builder argument for overlayMesh. The surface mesh uses 2f, so the
         * overlay's value is 2f, or 2.01f (0.5% larger) when BuildFlags is enabled.
         */
        private val baseScale = (if (BuildFlags.isEnabled()) 1.005f else 1f) * 2f
        /**
         * Stays 0 until onSurfaceChanged reads GL_MAX_TEXTURE_SIZE, and only positive readings
         * replace it. loadBaseTextures starts its size search from this value, and
         * loadEclipseTextures divides it by the sample size.
         */
        private var maxTextureSize = 0

        /**
         * Reads "N/A" before any surface has reported a limit, and otherwise the limit with a px
         * suffix, such as "4096px".
         */
        val resolutionText: String
            get() = if (maxTextureSize == 0) {
                "N/A"
            } else {
                "" + maxTextureSize + "px"
            }
    }

    /** The scale above which the zoomed tile mesh replaces the whole-moon mesh */
    var zoomLimit: Float = 2f
        private set

    /** Whether to draw the star background */
    private var rotationEnabled: Boolean = true

    private val appContext: Context = context.applicationContext

    /** Distance to the moon, relative to its mean distance */
    private var distance = 1f

    /**
     * Set only by setPosition while showLibration is on. Its x is already multiplied by
     * inversion.x, so viewAngles and the draw rotations use it without flipping it again.
     */
    private var libration: PointF = PointF(0f, 0f)

    private val imageDownloader: BitmapFileCache = BitmapFileCache(context, "http://tiles.example/app_server/")

    /**
     * Its surfaceMode character picks the rendering path. 'm' uses a bump texture with DOT3
     * lighting and extra alpha handling. Any failure on that path sets it to 'h', which uploads a
     * single plain texture.
     */
    private val graphicsField: MoonGraphics = MoonGraphics(context, 0L)

    /**
     * Both positions have w = 1, so they are positional lights. GL transforms each one by the
     * modelview matrix that is current at the glLightfv call, which is why drawScene rotates the
     * matrix before setting LIGHT0.
     */
    private val sunLightPosition = floatArrayOf(0f, 0f, 400f, 1f)
    private val fillLightPosition = floatArrayOf(0f, 0f, 120f, 1f)
    /**
     * Recomputed by updateSunlight. The base value cos·cos + 2 lies in [1, 3] before the TV-mode
     * or 'm' scaling is applied.
     */
    private var sunlight: Float = 1f

    /**
     * x is -1 when horizontal flip is chosen, which init honours only inside an Activity, and it
     * also flips the meshes and angleX. y is -1 for vertical flip, read in onResume, and
     * updateFrustum uses it to negate every frustum bound.
     */
    private val inversion: Point = Point(1, 1)

    /**
     * Comes from the label_density preference divided by 100, so the default of 100 gives 1.0. It
     * is passed to the database when placemarks are picked for the zoom-0 texture.
     */
    private var labelDensity = 1f

    /**
     * A difference between this and currentZoomLabels makes onDrawFrame and drawZoom0Overlay
     * rebuild the zoom-0 texture. applyZoom and setScale write it.
     */
    private var desiredZoomLabels: Boolean = true

    private var maxMagnification: Float = 2000f

    /**
     * Zoom on a log2 scale: zoomScale is 2^(scale-1), so scale 3 means 4× magnification. setScale
     * keeps it at 0.5 or more and at maxScale or less.
     */
    private var scale: Float = 1f

    /** Convenience field storing the user's screen metrics */
    private val displayMetrics: DisplayMetrics

    /** Whether the renderer is instantiated inside an Activity. */
    private var hostedInActivity: Boolean = false

    /**
     * Read from the resources at construction. Tier 1 uses the combined zoom-0 image and a 500
     * magnification cap. Tiers above 1 load the placemark database and draw labels. A negative
     * tier makes setScale ignore every call.
     */
    var deviceTier: Int = 0

    /** The maximum level of detail the phone supports in the polyhedron. */
    private var maxPolyDepth: Int = 0
    /**
     * Starts at 6 and drops to 5 if the first meshes can't be allocated. launchPolyLoad also uses
     * it as the shallowest depth it will try for zoomMesh.
     */
    private var polyDepth: Int = 0

    /**
     * The whole-moon mesh has a radius argument of 2 and is drawn below zoomLimit. It is also
     * reused, with other texture IDs and triangle counts, for the eclipse shadow passes.
     */
    private lateinit var surfaceMesh: GridPolyhedron
    private lateinit var overlayMesh: GridPolyhedron
    private var starMesh: GridPolyhedron? = null
    /**
     * Written from the background coroutine in launchPolyLoad and set to null by setScale. Readers
     * on the GL thread always go through ?. so that a missing mesh is skipped.
     */
    private var zoomMesh: GridPolyhedron? = null

    private var database: StaticDatabase? = null
    private var labelRenderer: app.dravaza.map.MoonTileFactory? = null

    /**
     * A texture name of 0 means nothing has been created yet. The loaders pass the old names to
     * TextureUtils.deleteTextures before they generate new ones.
     */
    private var surfaceTexture: Int = 0
    private var bumpTexture: Int = 0
    private var alphaTexture: Int = 0
    private var starTexture: Int = 0
    private var penumbraTexture = 0
    private var umbraTexture = 0
    private var limbTexture = 0
    private var zoomTexture = 0
    private var terminatorTexture: Int = 0

    /**
     * Any thread may clear these flags. Only GL-thread code sets them back to true after loading,
     * so clearing one is how other methods ask for a reload on the next frame.
     */
    private var surfaceReady: Boolean = false
    private var eclipseReady = false
    private var zoomReady: Boolean = false

    /** The Eclipse data at the current date and time */
    private var eclipseState: Eclipse? = null

    /** The GL context the textures were loaded into, so they can be reused when the surface changes */
    private var glContext: GL10? = null

    /** The width of the viewport */
    private var viewWidth: Int = 0

    /** The height of the viewport */
    private var viewHeight: Int = 0

    /**
     * Consumed at the end of drawScene, after the frame has been drawn, and then cleared, so each
     * request produces one capture.
     */
    private var pendingCapture: BitmapUtils.BitmapCallback? = null

    /** Set when the surface is ready, cleared on pause. */
    var active: Boolean = false
        private set

    /**
     * Copied from eclipseState.progress during lighting setup in drawScene. drawEclipse then reads
     * this copy to choose how the penumbra is placed and whether the limb is drawn.
     */
    private var eclipseProgress: Float = 0f
    /**
     * 0 means none, 1 means line and 2 means shade, parsed in onResume from the map_terminator
     * preference. Shade mode keeps full sunlight while zoomed and caps the fill light at 0.2.
     */
    private var terminatorMode: Int = 0
    /**
     * Set in onSurfaceChanged to 0.3 / min(width, height - 30), so that the frustum half-extent in
     * updateFrustum is proportional to the viewport's pixel size.
     */
    private var frustumScale = 0f

    /** Whether the view tilt is applied in full regardless of zoom. */
    private var tiltZoom: Boolean = false

    /** The alpha value of the 0-zoom-level labels. */
    private var labelAlpha: Int = 0

    /**
     * Set in onResume. The star rotation angle is derived from it, so the sky angle changes only
     * when the view resumes, not from frame to frame.
     */
    private var resumeTime: Long = 0L

    private var currentZoomLabels: Boolean = false

    /**
     * Holds a setMagnification value that arrived before baseMagnitude was known. onSurfaceChanged
     * applies it and resets it to 0, which means nothing is pending.
     */
    private var pendingScale: Float = 0f

    private var showLibration: Boolean = false

    private var angleX = 0f
    private var sideEye = 0f
    private var angleY = 0f
    private var horizon = 0f
    private var offsetX: Float = 0f
    private var offsetY = 0f

    /**
     * Lets onDrawFrame skip the frustum update while the scale is unchanged. launchPolyLoad resets
     * it to 0 so the next frame recomputes the frustum.
     */
    private var lastScale = 0f

    /**
     * The zoom tier whose mesh was last requested. applyZoom starts a load whenever getZoomTier
     * gives a different tier.
     */
    private var appliedZoom: Int = 0

    private var lastInversionY: Int = 0

    /**
     * Only the most recent mesh load matters, so a new load and onPause both cancel the previous
     * job.
     */
    private var loadJob: Job? = null
    private var lightInverted: Boolean = false
    /**
     * Stays null until the first onSurfaceChanged. Until then, magnificationFor, pixelRadius and
     * zoomLevelFor use 10f in its place.
     */
    private var baseMagnitude: Float? = null

    private var redFilter: Boolean = false

    /**
     * Set in onSurfaceChanged to 0.41 × the shorter side of the surface in pixels. For example, a
     * 1080 × 2340 surface gives 442.8.
     */
    var diameter = 0f
        private set

    /** The angle between the terminator and 0 longitude */
    private var illumAngle: Double = 0.0

    /**
     * 440 / scale when scale is 1 or less, and 440 otherwise. Because zooming past 1 narrows the
     * frustum instead, the camera never moves closer than 440.
     */
    private var viewDistance: Float = 0f

    /** The view tilt plus 90 degrees */
    private var tiltAngle = 0f

    init {
        if (debug.enabled) {
            Log.d(TAG, "MoonRenderer constructor")
        }
        val resources = context.resources
        displayMetrics = resources.displayMetrics
        val prefs = PrefsWrapper(context)
        // The horizontal-flip preference is honoured only inside an Activity. Other hosts always
        // get inversion.x = 1 and unflipped meshes.
        hostedInActivity = context is Activity
        val flipH = hostedInActivity && prefs.getBoolean("view_invert_h", false)
        inversion.x = if (flipH) -1 else 1
        deviceTier = HandheldApp.getMapSupportLevel(resources)
        // The database is only needed for labels, so lower tiers never load it. Once it has
        // loaded, zoomReady is cleared so the next frame redraws the zoom-0 texture with
        // placemarks.
        if (deviceTier > 1) {
            CoroutineScope(Dispatchers.Main).launch {
                database = StaticDatabase.getDatabase(context)
                zoomReady = false
            }
        }
        // Example: on tier 2 with a maxMemory of 134217728 bytes, 134217728 / 1048576 = 128, which
        // is ≤ 128, so the cap is 1000. A larger heap uses the max_magnification resource instead.
        maxMagnification = if (deviceTier == 1) {
            500f
        } else if (Runtime.getRuntime().maxMemory() / 1048576 <= 128L) {
            1000f
        } else {
            resources.getInteger(R.integer.max_magnification).toFloat()
        }
        maxPolyDepth = 9
        polyDepth = 6
        // The first attempt builds the surface mesh at the literal depth 6. On
        // BufferOverflowException or OutOfMemoryError, both meshes are rebuilt once at polyDepth
        // 5. An exception thrown inside a catch block is not caught, so a second failure
        // propagates out of the constructor.
        try {
            surfaceMesh = GridPolyhedron.Builder(2f, 6).setFlipped(flipH).create()
            overlayMesh = GridPolyhedron.Builder(baseScale, polyDepth).setFlipped(flipH).create()
        } catch (e: BufferOverflowException) {
            Log.e(TAG, "Instantiation of polyhedra failed. Falling back to depth " + --polyDepth, e)
            System.gc()
            surfaceMesh = GridPolyhedron.Builder(2f, polyDepth).setFlipped(flipH).create()
            overlayMesh = GridPolyhedron.Builder(baseScale, polyDepth).setFlipped(flipH).create()
        } catch (e: OutOfMemoryError) {
            Log.e(TAG, "Instantiation of polyhedra failed. Falling back to depth " + --polyDepth, e)
            System.gc()
            surfaceMesh = GridPolyhedron.Builder(2f, polyDepth).setFlipped(flipH).create()
            overlayMesh = GridPolyhedron.Builder(baseScale, polyDepth).setFlipped(flipH).create()
        }
        zoomMesh = null
    }

    /**
     * The order matters. setScale clamps the value and may drop a mesh that no longer fits.
     * applyZoom then starts a load if the tier changed. Finally updateZoomMesh recomputes which
     * tiles are visible for whatever mesh exists.
     */
    private fun applyScale(scale: Float) {
        setScale(scale)
        applyZoom()
        updateZoomMesh()
    }

    /** 1 up to scale 1, falling to 0 at the zoom limit and below 0 beyond it */
    private fun zoomFade(): Float {
        // zoomLimit is never below 1.5, so the denominator is at least 0.5. Example with zoomLimit
        // 3: scale 2 gives 0.5, scale 3 gives 0 and scale 4 gives -0.5. Scale 1 gives 1 from both
        // branches.
        return if (scale < 1f) {
            1f
        } else {
            (zoomLimit - scale) / (zoomLimit - 1f)
        }
    }

    /**
     * Used for the star parallax, libration and view angles, which should fade out as zoom nears
     * zoomLimit and stay off beyond it, rather than reverse.
     */
    private fun clampedFade(): Float {
        return max(0f, zoomFade())
    }

    /**
     * Returns the furthest zoom level allowed
     */
    val maxScale: Float
        get() = min(magnificationFor(maxMagnification), maxPolyDepth - 1f)

    /**
     * Inverse of pixelRadius: pixelRadius(magnificationFor(m)) = base × (2m / base) / 2 = m. For
     * maxScale, with base 10 and maxMagnification 2000, this gives log2(400) ≈ 8.64, which min()
     * caps at maxPolyDepth - 1 = 8.
     */
    private fun magnificationFor(mag: Float): Float {
        return log2(2 * mag / (baseMagnitude ?: 10f))
    }

    private fun pixelRadius(mag: Float): Float {
        return (baseMagnitude ?: 10f) * Math.pow(2.0, mag.toDouble()).toFloat() / 2f
    }

    /**
     * With base 10: log2(10) ≈ 3.32, so scale 3 gives 3.32 + 3 - 5.4 ≈ 0.92 and scale 5 gives
     * about 2.92. getZoomTier rounds this value to pick the tile tier.
     */
    private fun zoomLevelFor(scale: Float): Float {
        return log2(baseMagnitude ?: 10f) + scale - 5.4f
    }

    val magnification: Float
        get() = pixelRadius(scale)

    val zoomLevel: Float
        get() = zoomLevelFor(scale)

    /**
     * Fills surfaceTexture and, in 'm' mode, bumpTexture and alphaTexture. A GL out-of-memory
     * error after the surface upload halves the texture size and repeats the whole attempt. A null
     * decode returns with surfaceReady still false, so onDrawFrame tries again next frame.
     */
    private fun loadBaseTextures(gl: GL10) {
        if (debug.enabled) {
            Log.d(TAG, "loadBaseTextures, moonGraphics.style = " + graphicsField.surfaceMode)
        }
        TextureUtils.deleteTextures(gl, surfaceTexture, bumpTexture, alphaTexture)
        var textureSize = maxTextureSize
        var success = true
        while (success) {
            // get new texture handles from OpenGL
            val names = IntArray(4)
            // Only three names are requested. The fourth array slot is never written.
            gl.glGenTextures(3, names, 0)
            surfaceTexture = names[0]
            bumpTexture = names[1]
            alphaTexture = names[2]
            // Clears any errors already queued from earlier calls, so that the checks after the
            // uploads report errors from those uploads alone.
            var error = gl.glGetError()
            while (error != GL10.GL_NO_ERROR) {
                Log.w(TAG, "OpenGL error of " + error + " (" + GLU.gluErrorString(error) + ") after creating new textures")
                error = gl.glGetError()
            }
            // The bump map is always requested at maxTextureSize, not at the shrinking
            // textureSize. A failed load or upload switches the mode to 'h', so the rest of this
            // call takes the plain path.
            if (graphicsField.surfaceMode == 'm') {
                val bumpMap = graphicsField.loadLayer(MoonGraphics.Layer.SHADOWS, 'e', maxTextureSize)
                if (bumpMap == null) {
                    Log.w(TAG, "Couldn't load bumpmap: falling back to HD.")
                    graphicsField.surfaceMode = 'h'
                } else {
                    gl.glBindTexture(GL10.GL_TEXTURE_2D, bumpTexture)
                    gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR)
                    gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR)
                    gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE)
                    GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bumpMap, 0)
                    error = gl.glGetError()
                    while (error != GL10.GL_NO_ERROR) {
                        Log.w(TAG, "OpenGL error of " + error + " (" + GLU.gluErrorString(error) + ") after loading bumpmap image: falling back to HD")
                        graphicsField.surfaceMode = 'h'
                        error = gl.glGetError()
                    }
                }
            }
            val surfaceBitmap = graphicsField.loadLayer(MoonGraphics.Layer.DECAL, 'e', textureSize)
            if (surfaceBitmap == null) {
                surfaceReady = false
                return
            }

            // The LightingColorFilter keeps each RGB channel (multiplier 0xffffff) and adds 0x10
            // to it, lifting pure black slightly. Drawing the bitmap onto itself with SRC applies
            // the filter in place.
            if (graphicsField.surfaceMode == 'm') {
                val paint = Paint(Paint.FILTER_BITMAP_FLAG)
                paint.colorFilter = LightingColorFilter(0x00ffffff, 0x00101010)
                paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC)
                Canvas(surfaceBitmap).drawBitmap(surfaceBitmap, 0f, 0f, paint)
            }

            if (debug.enabled) {
                Log.i(TAG, "Moon surface loaded at " + surfaceBitmap.width + " x " + surfaceBitmap.height)
            }

            gl.glBindTexture(GL10.GL_TEXTURE_2D, surfaceTexture)
            gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR)
            gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR)
            gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE)

            error = gl.glGetError()
            while (error != GL10.GL_NO_ERROR) {
                Log.w(TAG, "OpenGL error of " + error + " (" + GLU.gluErrorString(error) + ") before setting moon texture")
                error = gl.glGetError()
            }
            // Three upload paths. Without 'm' the bitmap goes up as decoded. With 'm' and
            // BuildFlags, an opaque copy goes to surfaceTexture and a faded copy to alphaTexture.
            // With 'm' alone, the bitmap's own alpha is reduced before an RGBA upload.
            if (graphicsField.surfaceMode != 'm') {
                GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, surfaceBitmap, 0)
            } else if (BuildFlags.isEnabled()) {
                if (redFilter) {
                    val canvas = Canvas(surfaceBitmap)
                    canvas.drawColor(Color.RED, PorterDuff.Mode.MULTIPLY)
                }
                GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, surfaceBitmap, 0)
                try {
                    val moonTransparent = Bitmap.createBitmap(surfaceBitmap.width, surfaceBitmap.height, Bitmap.Config.ARGB_8888)
                    val paint = Paint()
                    // The copy drawn at alpha 160 becomes the separate alphaTexture. surfaceBitmap itself
                    // stays opaque in surfaceTexture.
                    paint.alpha = 160
                    val transpcanv = Canvas(moonTransparent)
                    transpcanv.drawBitmap(surfaceBitmap, 0f, 0f, paint)

                    gl.glBindTexture(GL10.GL_TEXTURE_2D, alphaTexture)
                    gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR)
                    gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR)
                    gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE)
                    GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, moonTransparent, 0)
                } catch (e: OutOfMemoryError) {
                    Log.w(TAG, "OOM adding transparency: falling back to HD.")
                    graphicsField.surfaceMode = 'h'
                }
            } else {
                val canvas = Canvas(surfaceBitmap)
                val paint = Paint()
                paint.alpha = 144
                paint.style = Paint.Style.FILL
                // DST_IN keeps the destination pixels and multiplies their alpha by the paint's
                // alpha, 144/255 ≈ 0.56, so the whole surface becomes partly transparent before
                // upload.
                paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
                canvas.drawRect(0f, 0f, surfaceBitmap.width.toFloat(), surfaceBitmap.height.toFloat(), paint)
                GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, surfaceBitmap, 0)
            }
            // Only GL_OUT_OF_MEMORY leads to a retry, at half size, for example 4096 → 2048 →
            // 1024. Any other error ends the loop with success = false, and surfaceReady is still
            // set to true below.
            error = gl.glGetError()
            if (error != GL10.GL_NO_ERROR) {
                Log.w(TAG, "OpenGL error of " + error + " (" + GLU.gluErrorString(error) + ") after setting moon texture")
                success = false
                if (error == GL10.GL_OUT_OF_MEMORY) {
                    textureSize /= 2
                    Log.i(TAG, "Downscaling to " + textureSize)
                    success = true
                }
            } else break
        }
        surfaceReady = true
        if (debug.enabled) {
            Log.v(TAG, "loadBaseTextures completed, moonGraphics.style = " + graphicsField.surfaceMode)
        }
    }

    /**
     * Loads the penumbra image, the umbra image and a darkened surface image for the limb. Any
     * OutOfMemoryError, including a GL one rethrown as such, doubles inSampleSize and retries the
     * same index. Past 16 (1, 2, 4, 8, 16, then 32) the method returns with eclipseReady still
     * false, and drawEclipse tries again on its next call.
     */
    @Synchronized
    private fun loadEclipseTextures(gl: GL10) {
        val options = BitmapFileCache.DecodeOptions()
        options.inSampleSize = 1
        TextureUtils.deleteTextures(gl, penumbraTexture, umbraTexture, limbTexture)

        val textureNames = IntArray(3)
        gl.glGenTextures(3, textureNames, 0)
        var i = 0
        while (i <= 2) {
            if (options.inSampleSize > 16) {
                return
            }
            try {
                var npb: Bitmap?
                when (i) {
                    0 -> npb = graphicsField.decodeRaw(R.drawable.eclipse_partial_e_512, options)
                    1 -> npb = graphicsField.decodeRaw(R.drawable.eclipse_total_e_512, options)
                    2 -> {
                        npb = graphicsField.loadLayer(MoonGraphics.Layer.DECAL, 'e', maxTextureSize / options.inSampleSize)
                        if (npb != null) {
                            val paint = Paint(Paint.FILTER_BITMAP_FLAG)
                            // In the standard ColorMatrix row layout, RGB is scaled to a tenth,
                            // and alpha becomes 255 minus a weighted sum of R, G and B. Bright
                            // parts of the surface therefore turn nearly transparent, and dark
                            // parts stay opaque and dark.
                            paint.colorFilter = ColorMatrixColorFilter(ColorMatrix(floatArrayOf(0.1f, 0f, 0f, 0f, 0f, 0f, 0.1f, 0f, 0f, 0f, 0f, 0f, 0.1f, 0f, 0f, -0.213f, -0.715f, -0.072f, 0f, 255f)))
                            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC)
                            Canvas(npb).drawBitmap(npb, 0f, 0f, paint)
                        }
                    }
                    else -> npb = null
                }
                if (npb != null) {
                    gl.glBindTexture(GL10.GL_TEXTURE_2D, textureNames[i])
                    gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR)
                    gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR)
                    gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE)
                    GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, npb, 0)
                }
                if (gl.glGetError() == GL10.GL_OUT_OF_MEMORY) {
                    throw OutOfMemoryError("from OpenGL")
                }
            } catch (e: OutOfMemoryError) {
                options.inSampleSize *= 2
                Log.w(TAG, "OOM in loadEclipseTextures; downscaling to " + options.inSampleSize + ". Error was " + e.message)
                System.gc()
                continue
            }
            i++
        }
        // The fields are assigned only after all three images have loaded. An early return leaves
        // the previous names in the fields.
        penumbraTexture = textureNames[0]
        umbraTexture = textureNames[1]
        limbTexture = textureNames[2]
        eclipseReady = true
    }

    /**
     * Runs on Dispatchers.Default. A nonzero oldZoom clears zoomMesh at once, so the stale tiles
     * stop drawing while the new mesh is built. newZoom 0 (below zoomLimit) builds nothing and
     * only resets lastScale and notifies the listener.
     */
    private fun launchPolyLoad(oldZoom: Int, newZoom: Int) {
        loadJob?.cancel()
        loadJob = CoroutineScope(Dispatchers.Default).launch {
            if (debug.enabled) Log.i(TAG, "loadPolyForZoom: newZoom = [$newZoom], mainMoon " + surfaceMesh.groupId)
            if (oldZoom != 0) {
                zoomMesh = null
            }
            if (newZoom > 0) {
                // try the finest mesh first, falling back to coarser ones when memory runs out
                var newDepth = min(maxPolyDepth, max(polyDepth, newZoom + 2))
                while (newDepth >= polyDepth) {
                    val builder = GridPolyhedron.Builder(2f, newDepth).setZoom(min(newZoom, newDepth - 2)).setFlipped(inversion.x < 0)
                        .setLoaderFactory(app.dravaza.map.MoonTileFactory(appContext, listener, tiltAngle * lightScale))
                    try {
                        zoomMesh = builder.create().setViewSize(Point(displayMetrics.widthPixels, displayMetrics.heightPixels))
                        break
                    } catch (e: BufferOverflowException) {
                        Log.w(TAG, "loadPolyForZoom: BufferOverflowException for newDepth $newDepth")
                    } catch (e: OutOfMemoryError) {
                        Log.w(TAG, "loadPolyForZoom: OutOfMemoryError for newDepth $newDepth")
                    }
                    newDepth--
                }
                updateZoomMesh()
            }
            // Resetting lastScale makes the next onDrawFrame recompute the frustum. The listener
            // gets onResult(null) whether or not a mesh was built.
            lastScale = 0f
            listener?.onResult(null)
        }
    }

    private fun loadSkyTexture(gl: GL10) {
        if (starMesh == null) {
            // The star mesh is built once. Its radius argument is the screen diagonal in inches
            // times 484/30. Example: 1080 × 2340 at 420 dpi gives a diagonal of about 2577 px,
            // which is 6.14 in, times 16.13 ≈ 99. Clockwise front faces let the inside of the
            // sphere face the viewer.
            val builder = GridPolyhedron.Builder(Math.hypot(displayMetrics.widthPixels.toDouble(), displayMetrics.heightPixels.toDouble()).toFloat() / displayMetrics.densityDpi * 484f / 30f, 2)
            starMesh = builder.create()
            starMesh?.frontFace = GL10.GL_CW
        }
        TextureUtils.deleteTextures(gl, starTexture)
        val starNames = IntArray(1)
        gl.glGenTextures(1, starNames, 0)
        starTexture = starNames[0]
        gl.glBindTexture(GL10.GL_TEXTURE_2D, starTexture)
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR)
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR)
        gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE)
        val starBitmap = graphicsField.decodeRaw(R.drawable.stars_1024_1024)
        // REPEAT wrapping is set on the star texture, which is bound at this point, before the
        // image is uploaded.
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT)
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT)
        if (debug.enabled) {
            Log.i(TAG, "sky image loaded at width ${starBitmap?.width}")
        }
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, starBitmap, 0)
        var error = gl.glGetError()
        while (error != GL10.GL_NO_ERROR) {
            Log.w(TAG, "OpenGL error of " + error + " (" + GLU.gluErrorString(error) + ") after loading sky image")
            error = gl.glGetError()
        }
    }

    /**
     * Only line mode (1) needs a texture. It is built once, as a 2048 × 1024 image holding a white
     * row at y = 511 over a black row at y = 512, both at alpha 192. Every other mode deletes it.
     * drawScene calls this on every frame at or above zoomLimit.
     */
    @Synchronized
    private fun loadTerminatorTexture(gl: GL10) {
        if (debug.enabled) Log.d(TAG, "loadTerminatorTexture")
        if (terminatorMode == 1) {
            if (terminatorTexture == 0) {
                // a light line above a dark one, along the equator of the texture
                val npb = Bitmap.createBitmap(2048, 1024, Bitmap.Config.ARGB_8888)
                val canv = Canvas(npb)
                val paint = Paint()
                paint.setColor(Color.WHITE)
                paint.alpha = 192
                canv.drawLine(0f, 511f, 2047f, 511f, paint)
                paint.setColor(Color.BLACK)
                paint.alpha = 192
                canv.drawLine(0f, 512f, 2047f, 512f, paint)

                val textureNames = IntArray(1)
                gl.glGenTextures(1, textureNames, 0)
                terminatorTexture = textureNames[0]
                gl.glBindTexture(GL10.GL_TEXTURE_2D, terminatorTexture)
                gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR)
                gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR)
                gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE)
                GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, npb, 0)
            }
        } else if (terminatorTexture != 0) {
            TextureUtils.deleteTextures(gl, terminatorTexture)
            terminatorTexture = 0
        }
    }

    /**
     * Builds the single top-level tile (0, 0, 0) as an RGB_565 texture. Placemarks are drawn onto
     * it only on tiers above 1, when labels are wanted and tiltZoom is off. The decode is tried at
     * full size and then at half size after an OutOfMemoryError.
     */
    @Synchronized
    private fun loadZoom0Texture(gl: GL10) {
        if (debug.enabled) {
            Log.d(TAG, "loadZoom0Texture: zoom = $zoomLevel")
        }
        TextureUtils.deleteTextures(gl, zoomTexture)
        val names = IntArray(1)
        gl.glGenTextures(1, names, 0)
        val texture = names[0]
        val options = BitmapFileCache.DecodeOptions()
        options.inPreferredConfig = Bitmap.Config.RGB_565
        options.inSampleSize = 1
        val tile = TileGeometry(0, 0, 0)
        if (debug.enabled) {
            Log.v(TAG, "Loading zoom0 texture. currentZoom0Labels = $currentZoomLabels, desiredZoom0Labels = $desiredZoomLabels")
        }
        var placemarks: Array<Placemark>? = null
        if (deviceTier > 1 && desiredZoomLabels && !tiltZoom) {
            placemarks = database?.getPlacemarks(tile, labelDensity)
            // Placemarks are drawn directly onto the decoded bitmap, so a mutable decode is
            // requested only when there is something to draw.
            if (!placemarks.isNullOrEmpty()) {
                // labels are drawn onto the decoded bitmap
                options.inMutable = true
            }
        }
        // Recorded before the load, so the mismatch check in onDrawFrame settles even if this load
        // doesn't succeed.
        currentZoomLabels = desiredZoomLabels
        while (options.inSampleSize <= 2) {
            try {
                val npb: Bitmap
                if (deviceTier == 1) {
                    npb = graphicsField.decodeRaw(R.drawable.combined_0_0_0, options)!!
                } else {
                    npb = graphicsField.decodeRaw(R.drawable.base_0_0_0, options)!!
                    if (!placemarks.isNullOrEmpty()) {
                        labelRenderer?.drawPlacemarks(npb, placemarks, tile)
                    }
                }
                gl.glBindTexture(GL10.GL_TEXTURE_2D, texture)
                gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR)
                gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR)
                gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE)
                GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGB, npb, 0)
                if (gl.glGetError() == GL10.GL_OUT_OF_MEMORY) {
                    throw OutOfMemoryError("from OpenGL")
                }
            } catch (e: OutOfMemoryError) {
                options.inSampleSize *= 2
                Log.w(TAG, "OOM in loadZoom0Texture")
                System.gc()
                continue
            }
            break
        }
        zoomTexture = texture
        zoomReady = true
    }

    /**
     * Returns the magnification factor for the current scale: 1 at scale 1, 2 at scale 2, 4 at scale 3, etc.
     */
    val zoomScale: Float
        get() = Math.pow(2.0, (scale - 1).toDouble()).toFloat()

    /**
     * Returns the tilt of the view, in degrees.
     */
    val axialTilt: Float
        get() = tiltAngle - 90

    /**
     * Multiplies the view-tilt rotation in drawScene and the tilt given to tile loaders. With
     * tiltZoom the tilt stays complete at any zoom. Otherwise it fades to 0 at zoomLimit, for
     * example half the tilt at scale 2 when zoomLimit is 3.
     */
    val lightScale: Float
        get() = if (tiltZoom) 1f else clampedFade()

    /**
     * Example with a 1080 × 2340 view: frustumScale = 0.3/1080. At scale ≤ 1, xScale = 1080 ×
     * 0.3/1080 / 27.5 ≈ 0.0109. At scale 3, viewScale becomes 110, so the frustum is a quarter as
     * wide and the moon appears 4× larger.
     */
    private fun updateFrustum(gl: GL10) {
        val viewScale: Float
        if (scale <= 1f) {
            viewScale = 27.5f
            viewDistance = 440f / scale
        } else {
            viewScale = 27.5f * zoomScale
            viewDistance = 440f
        }

        val xScale = viewWidth * frustumScale / viewScale
        val yScale = viewHeight * frustumScale / viewScale
        gl.glMatrixMode(GL10.GL_PROJECTION)
        gl.glLoadIdentity()
        // A negative inversion.y negates both the horizontal and vertical bounds, which flips the
        // image along both axes.
        val x = inversion.y * xScale
        val y = inversion.y * yScale
        gl.glFrustumf(-x, x, -y, y, 2f, 1452f)
    }

    /**
     * The base value is cos(illumAngle - viewX) × cos(viewY) + 2. With viewAngles (0, 0),
     * illumAngle 0 gives 3 and 180 gives 1. In TV mode, 'm' uses a fixed 0.5 and other modes map
     * [1, 3] to [0.5, 1]. Outside TV mode, 'm' multiplies by 1.5. Only setIllumAngle, setAngleX
     * and setAngleY call this.
     */
    private fun updateSunlight() {
        val angles = viewAngles
        sunlight = (Math.cos(Math.toRadians(illumAngle - angles.x)) * Math.cos(Math.toRadians(angles.y.toDouble()))).toFloat() + 2f
        if (BaseApplication.isTvMode) {
            sunlight = if (graphicsField.surfaceMode == 'm') {
                0.5f
            } else {
                (sunlight + 1f) * 0.25f
            }
        } else if (graphicsField.surfaceMode == 'm') {
            sunlight *= 1.5f
        }
    }

    @Synchronized
    private fun drawScene(gl: GL10) {
        if (debug.enabled) Log.v(TAG, "draw: angleX = $angleX, angleY = $angleY")

        // The pan offset as an angle seen from the camera. For example, offsetX 44 at viewDistance
        // 440 gives atan(0.1) ≈ 5.71°, which is then added to the rotations so panning also turns
        // the view.
        val xShift = Math.toDegrees(Math.atan((offsetX / viewDistance).toDouble())).toFloat()
        val yShift = Math.toDegrees(Math.atan((offsetY / viewDistance).toDouble())).toFloat()

        gl.glMatrixMode(GL10.GL_TEXTURE)
        gl.glLoadIdentity()
        gl.glColor4f(1f, 1f, 1f, 0f)

        gl.glMatrixMode(GL10.GL_MODELVIEW)
        // Stars are skipped at scale 3 and above. Below that, the sky turns at a tenth of the
        // moon's angles times clampedFade, so the parallax fades out as zoom nears zoomLimit.
        if (rotationEnabled && scale < 3f) {
            // the star background moves at a tenth of the moon's rotation
            gl.glRotatef(angleY * 0.1f * clampedFade() + yShift, 1f, 0f, 0f)
            gl.glRotatef(-angleX * 0.1f * clampedFade() - xShift, 0f, 1f, 0f)

            // The rotation angle depends only on resumeTime, so it stays fixed between resumes.
            // The modulo keeps the result below 31557634560 / 8.64e7 ≈ 365.25.
            val time = resumeTime % 31557634560L / 8.64e7f
            gl.glRotatef(time, 0f, 0f, 1f)

            gl.glEnable(GL10.GL_LIGHT1)
            gl.glLightfv(GL10.GL_LIGHT1, GL10.GL_AMBIENT, floatArrayOf(1f, 1f, 1f, 1f), 0)

            if (redFilter) {
                gl.glColor4f(1f, 0f, 0f, 1f)
            }

            gl.glClientActiveTexture(GL10.GL_TEXTURE0)
            gl.glActiveTexture(GL10.GL_TEXTURE0)
            gl.glEnable(GL10.GL_TEXTURE_2D)
            gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE)
            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY)
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY)

            starMesh?.setTextureId(starTexture)
            starMesh?.uploadTextures(gl)

            gl.glDisable(GL10.GL_LIGHT1)
            gl.glDisable(GL10.GL_TEXTURE_2D)
            gl.glDisableClientState(GL10.GL_VERTEX_ARRAY)
            gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY)

            gl.glRotatef(-time, 0f, 0f, 1f)

            gl.glRotatef(angleY * -0.1f * clampedFade() + yShift, 1f, 0f, 0f)
            gl.glRotatef(-angleX * -0.1f * clampedFade() - xShift, 0f, 1f, 0f)
        }

        // In an Activity the tilt rotation comes before the view rotations, so it turns about the
        // viewing axis. Otherwise it comes after them, about the model's z axis. Either way it is
        // scaled by lightScale.
        gl.glColor4f(0.2f, 0.2f, 0.2f, 1f)
        if (hostedInActivity) {
            gl.glRotatef(-inversion.x * (getTilt() + 90f) * lightScale, 0f, 0f, 1f)
        }

        gl.glRotatef(angleY + yShift, 1f, 0f, 0f)
        gl.glRotatef(-angleX - xShift, 0f, 1f, 0f)
        if (!hostedInActivity) {
            gl.glRotatef(-inversion.x * (getTilt() + 90f) * lightScale, 0f, 0f, 1f)
        }
        // The distance shift goes into the projection matrix, not the modelview. For example,
        // distance 1.1 at viewDistance 440 translates by -44. The opposite translation at the end
        // of drawScene removes it before the next frame.
        gl.glMatrixMode(GL10.GL_PROJECTION)

        // move the camera according to the moon's current distance
        gl.glTranslatef(0f, 0f, (1f - distance) * viewDistance)

        gl.glMatrixMode(GL10.GL_MODELVIEW)

        // At and above zoomLimit the whole-moon passes are skipped, and the tiled zoomMesh drawn
        // later takes their place.
        if (scale < zoomLimit) {
            surfaceMesh.setTextureId(surfaceTexture)

            if (graphicsField.surfaceMode == 'm') {
                // apply libration
                gl.glRotatef(libration.y * clampedFade() + yShift, 1f, 0f, 0f)
                gl.glRotatef(-libration.x * clampedFade() - xShift, 0f, 1f, 0f)
                // Texture unit 0 combines the bump map with the primary colour using DOT3. Unit 1
                // modulates that result by the surface texture, so the shading follows the light
                // direction given in glColor4f below.
                if (BuildFlags.isEnabled()) {
                    // unit 0: bump map dotted with the primary color; unit 1: modulated by the surface
                    gl.glClientActiveTexture(GL10.GL_TEXTURE0)
                    gl.glActiveTexture(GL10.GL_TEXTURE0)
                    gl.glEnable(GL10.GL_TEXTURE_2D)
                    gl.glBindTexture(GL10.GL_TEXTURE_2D, bumpTexture)
                    gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL11.GL_COMBINE)
                    gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_COMBINE_RGB, GL11.GL_DOT3_RGB)
                    gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_SRC0_RGB, GL10.GL_TEXTURE)
                    gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_OPERAND0_RGB, GL10.GL_SRC_COLOR)
                    gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_SRC1_RGB, GL11.GL_PRIMARY_COLOR)
                    gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_OPERAND1_RGB, GL10.GL_SRC_COLOR)
                    gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY)

                    gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, surfaceMesh.texCoordBuffers[0])
                    gl.glClientActiveTexture(GL10.GL_TEXTURE1)
                    gl.glActiveTexture(GL10.GL_TEXTURE1)
                    gl.glEnable(GL10.GL_TEXTURE_2D)
                    gl.glBindTexture(GL10.GL_TEXTURE_2D, surfaceTexture)
                    gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL11.GL_COMBINE)
                    gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_COMBINE_RGB, GL10.GL_MODULATE)
                    gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_SRC0_RGB, GL11.GL_PREVIOUS)
                    gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_OPERAND0_RGB, GL10.GL_SRC_COLOR)
                    gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_SRC1_RGB, GL10.GL_TEXTURE)
                    gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_OPERAND1_RGB, GL10.GL_SRC_COLOR)
                    gl.glEnableClientState(GL10.GL_VERTEX_ARRAY)
                    gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY)
                    gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, surfaceMesh.texCoordBuffers[0])

                    // the primary color encodes the light direction for the DOT3 bump mapping
                    val radians = Math.toRadians(illumAngle)
                    // DOT3 maps each channel from [0, 1] to [-1, 1]. illumAngle 90 gives the
                    // colour (1, 0.5, 0.5), a light vector along +x. illumAngle 0 gives (0.5, 0.5,
                    // 0), a light vector along -z.
                    gl.glColor4f(Math.sin(radians).toFloat() / 2f + 0.5f, 0.5f, 0.5f - Math.cos(radians).toFloat() / 2f, 1f)
                    surfaceMesh.uploadTextures(gl)
                    // Blending is left on with SRC_ALPHA, ONE_MINUS_SRC_ALPHA for the alphaTexture
                    // pass drawn through overlayMesh further down.
                    gl.glEnable(GL10.GL_BLEND)
                    gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA)
                } else if (System.currentTimeMillis() - resumeTime > 0L) {
                    gl.glBindTexture(GL10.GL_TEXTURE_2D, bumpTexture)

                    gl.glEnable(GL10.GL_TEXTURE_2D)

                    gl.glClientActiveTexture(GL10.GL_TEXTURE0)
                    gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL11.GL_COMBINE)
                    gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_SRC0_RGB, GL10.GL_TEXTURE)
                    gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_COMBINE_RGB, GL10.GL_REPLACE)
                    gl.glClientActiveTexture(GL10.GL_TEXTURE1)
                    gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL11.GL_COMBINE)
                    gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_SRC0_RGB, GL10.GL_TEXTURE)
                    gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_COMBINE_RGB, GL11.GL_DOT3_RGB)
                    gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_SRC1_RGB, GL11.GL_PREVIOUS)

                    // the primary color encodes the light direction for the DOT3 bump mapping
                    val radians = Math.toRadians(illumAngle)
                    gl.glColor4f(Math.sin(radians).toFloat() / 2f + 0.5f, 0.5f, 0.5f - Math.cos(radians).toFloat() / 2f, 1f)

                    gl.glFrontFace(overlayMesh.frontFace)

                    // This path draws overlayMesh itself with glDrawElements. Its vertex positions
                    // double as three-component texture coordinates on unit 1, alongside the bump
                    // coordinates on unit 0.
                    gl.glVertexPointer(3, GL10.GL_FLOAT, 0, overlayMesh.vertexBuffers[0])
                    gl.glEnableClientState(GL10.GL_VERTEX_ARRAY)

                    gl.glClientActiveTexture(GL10.GL_TEXTURE0)
                    gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, overlayMesh.texCoordBuffers[0])
                    gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY)
                    gl.glClientActiveTexture(GL10.GL_TEXTURE1)
                    gl.glTexCoordPointer(3, GL10.GL_FLOAT, 0, overlayMesh.vertexBuffers[0])
                    gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY)
                    gl.glClientActiveTexture(GL10.GL_TEXTURE0)
                    gl.glDrawElements(GL10.GL_TRIANGLE_STRIP, overlayMesh.triangleCount * 3, GL10.GL_UNSIGNED_SHORT, overlayMesh.indexBuffer)
                    gl.glBlendFunc(GL10.GL_DST_ALPHA, GL10.GL_SRC_COLOR)
                    gl.glEnable(GL10.GL_BLEND)
                }

                // undo the libration
                gl.glRotatef(-libration.y * clampedFade() + yShift, 1f, 0f, 0f)
                gl.glRotatef(libration.x * clampedFade() - xShift, 0f, 1f, 0f)
            }
        }

        gl.glEnable(GL10.GL_LIGHTING)

        // zoomed deep into the moon: ambient light only
        if (scale > zoomLimit && terminatorMode < 2) {
            // scale > zoomLimit makes zoomFade negative, so 1 - zoomFade is above 1 and opac is
            // always 1 here. The red filter still drops the green and blue ambient.
            val opac = min(1f, 1f - zoomFade())
            if (redFilter) {
                gl.glLightfv(GL10.GL_LIGHT1, GL10.GL_AMBIENT, floatArrayOf(opac, 0f, 0f, 1f), 0)
            } else {
                gl.glLightfv(GL10.GL_LIGHT1, GL10.GL_AMBIENT, floatArrayOf(opac, opac, opac, 1f), 0)
            }

            gl.glDisable(GL10.GL_LIGHT0)
            gl.glEnable(GL10.GL_LIGHT1)
            gl.glDisable(GL10.GL_LIGHT2)
            gl.glDisable(GL10.GL_LIGHT3)
        } else {
            gl.glEnable(GL10.GL_LIGHT0)

            // The roll and yaw rotations aim LIGHT0 by illumAngle when its position is set. The
            // push/pop pair keeps them from affecting the geometry that follows.
            gl.glPushMatrix()
            val roll = -90f
            gl.glRotatef(roll, 0f, 0f, 1f)
            val yaw = 180f + illumAngle.toFloat()
            gl.glRotatef(yaw, 1f, 0f, 0f)
            gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_POSITION, sunLightPosition, 0)

            if (lightInverted) {
                gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_DIFFUSE, floatArrayOf(1f, 0.2f, 0.1f, 1f), 0)
            } else {
                var brightness: Float
                // Without an eclipse, the light dims with zoom unless shade mode is on. For
                // example, sunlight 3 at scale 2 with zoomLimit 3 gives 1.5. Past zoomLimit this
                // branch is reached only in shade mode.
                if (eclipseState == null) {
                    brightness = sunlight
                    if (terminatorMode < 2) {
                        brightness *= zoomFade()
                    }
                    gl.glDisable(GL10.GL_LIGHT3)
                } else {
                    eclipseProgress = eclipseState!!.progress
                    if (eclipseProgress >= 1f) {
                        // reddish light on the totally eclipsed moon
                        val umbraRadius = eclipseState!!.umbraRadius
                        // Example: umbraRadius 0.7, coords.radius 0.35 and zoomFade 1 give (0.7 -
                        // 0.35) / 0.7 = 0.5, so LIGHT3's diffuse colour is (0.5, 0.1, 0.037).
                        val eclipseBrightness = (umbraRadius - eclipseState!!.coords.radius) / eclipseState!!.umbraRadius * zoomFade()
                        if (debug.enabled) {
                            Log.v(TAG, "Eclipse light (2): $eclipseBrightness")
                        }
                        gl.glEnable(GL10.GL_LIGHT3)
                        gl.glLightfv(GL10.GL_LIGHT3, GL10.GL_POSITION, sunLightPosition, 0)
                        gl.glLightfv(GL10.GL_LIGHT3, GL10.GL_DIFFUSE, floatArrayOf(eclipseBrightness, eclipseBrightness * 0.2f, 0.074f * eclipseBrightness, eclipseBrightness), 0)
                    } else {
                        gl.glDisable(GL10.GL_LIGHT3)
                    }

                    if (eclipseState!!.coords.radius > eclipseState!!.penumbraRadius) {
                        // Rises linearly from 0.5 at the penumbra edge to 1.0 at penumbraLimit.
                        brightness = (eclipseState!!.coords.radius - eclipseState!!.penumbraRadius) * 0.5f / (eclipseState!!.penumbraLimit - eclipseState!!.penumbraRadius) + 0.5f
                        if (BaseApplication.isTvMode) {
                            brightness *= 0.5f
                        }
                    } else if (eclipseState!!.coords.radius > eclipseState!!.umbraRadius) {
                        // Between the umbra and penumbra edges: with penumbraRadius 1.2,
                        // umbraRadius 0.7 and radius 0.95, the value is (0.25 / 0.5)² × 0.5 + 0.5
                        // = 0.625. It runs from 0.5 at the penumbra edge to 1.0 at the umbra edge.
                        brightness = Math.pow(((eclipseState!!.penumbraRadius - eclipseState!!.coords.radius) / (eclipseState!!.penumbraRadius - eclipseState!!.umbraRadius)).toDouble(), 2.0).toFloat() * 0.5f + 0.5f
                    } else if (BuildFlags.isEnabled() || graphicsField.surfaceMode != 'm') {
                        // Inside the umbra the value is (radius / umbraRadius)⁴, so a ratio of 0.5
                        // gives 0.0625. On the 'm' path without BuildFlags it becomes 0.0625 × 0.7
                        // + 0.3 = 0.34375, which never drops below 0.3.
                        brightness = Math.pow((eclipseState!!.coords.radius / eclipseState!!.umbraRadius).toDouble(), 4.0).toFloat()
                    } else {
                        brightness = Math.pow((eclipseState!!.coords.radius / eclipseState!!.umbraRadius).toDouble(), 4.0).toFloat() * 0.7f + 0.3f
                    }
                    if (debug.enabled) {
                        Log.v(TAG, "Eclipse light (3): $brightness")
                    }
                }
                if (debug.enabled) {
                    Log.v(TAG, "sunlight = " + brightness)
                }
                if (redFilter) {
                    gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_DIFFUSE, floatArrayOf(brightness, 0f, 0f, brightness), 0)
                } else {
                    gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_DIFFUSE, floatArrayOf(brightness, brightness, brightness, brightness), 0)
                }
            }
            gl.glPopMatrix()

            // zoomFade never exceeds 1, so fill is 0 at scale ≤ 1 and rises to 0.3 at zoomLimit.
            // With zoomLimit 3, scale 2 gives 0.15. Shade mode caps it at 0.2.
            var fill = max(0f, (1f - zoomFade()) * 0.3f)
            if (terminatorMode == 2) {
                fill = min(0.2f, fill)
            }

            if (debug.enabled) {
                Log.v(TAG, "after lighting setup. ambient = $fill")
            }
            if (fill > 0f) {
                gl.glEnable(GL10.GL_LIGHT1)
                if (redFilter) {
                    gl.glLightfv(GL10.GL_LIGHT1, GL10.GL_AMBIENT, floatArrayOf(fill, 0f, 0f, 1f), 0)
                } else {
                    gl.glLightfv(GL10.GL_LIGHT1, GL10.GL_AMBIENT, floatArrayOf(fill, fill, fill, 1f), 0)
                }
            } else {
                gl.glDisable(GL10.GL_LIGHT1)
            }

            if (!redFilter) {
                // LIGHT2 is on only when the light is inverted or this value is above 0.01. Its
                // diffuse colour has less red than green and blue, and 'm' mode doubles it.
                var earthBrightness = MoonPhase.pulse(illumAngle / 360.0) * 0.08f
                if (!lightInverted && !(earthBrightness > 0.01)) {
                    gl.glDisable(GL10.GL_LIGHT2)
                } else {
                    gl.glEnable(GL10.GL_LIGHT2)
                    gl.glLightfv(GL10.GL_LIGHT2, GL10.GL_POSITION, fillLightPosition, 0)
                    val diffuse: FloatArray
                    if (lightInverted) {
                        diffuse = floatArrayOf(earthBrightness, earthBrightness * 0.1f, 0f, 1f)
                    } else {
                        if (graphicsField.surfaceMode == 'm') {
                            earthBrightness *= 2f
                        }
                        diffuse = floatArrayOf(0.7f * earthBrightness, earthBrightness, earthBrightness, 1f)
                    }
                    gl.glLightfv(GL10.GL_LIGHT2, GL10.GL_DIFFUSE, diffuse, 0)
                }
            }
        }
        if (debug.enabled) {
            Log.v(TAG, "after lighting")
        }

        // This libration rotation is not undone in drawScene. The following passes (overlay,
        // zoomMesh, terminator, eclipse) are drawn with it, and onDrawFrame's glLoadIdentity
        // clears it before the next frame.
        gl.glRotatef(libration.y * clampedFade() + yShift, 1f, 0f, 0f)
        gl.glRotatef(-libration.x * clampedFade() - xShift, 0f, 1f, 0f)
        gl.glActiveTexture(GL10.GL_TEXTURE0)
        gl.glClientActiveTexture(GL10.GL_TEXTURE0)

        gl.glEnable(GL10.GL_TEXTURE_2D)
        gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE)
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY)
        gl.glEnableClientState(GL10.GL_NORMAL_ARRAY)
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY)

        // In 'm' mode with BuildFlags, the faded alphaTexture is laid over the bump-lit pass
        // through overlayMesh. Otherwise surfaceMesh is drawn with the surfaceTexture ID set
        // above.
        if (scale < zoomLimit) {
            if (BuildFlags.isEnabled() && graphicsField.surfaceMode == 'm') {
                overlayMesh.setTextureId(alphaTexture)
                overlayMesh.uploadTextures(gl)
            } else {
                surfaceMesh.uploadTextures(gl)
            }
        }

        // when zoomed in, fade in the zoom-0 image over the moon
        if (scale > 1f) {
            // Outside shade mode this is min(1, 1 - zoomFade()): with zoomLimit 3, scale 2 gives
            // 0.5 and the overlay is fully opaque from the limit on. Shade mode shows nothing
            // below zoomLimit and the full overlay at or above it.
            val zoomFade = if (terminatorMode < 2) min(1f, 1f - zoomFade()) else if (scale >= zoomLimit) 1f else 0f
            if (zoomFade > 0f) {
                drawZoom0Overlay(gl, zoomFade)
            }
        }

        if (scale >= zoomLimit) {
            zoomMesh?.uploadTextures(gl)
            // Called on every frame at or above zoomLimit, so a change of terminatorMode in
            // onResume creates or deletes the line texture here without any other trigger.
            loadTerminatorTexture(gl)
            if (terminatorMode == 1) {
                gl.glActiveTexture(GL10.GL_TEXTURE0)
                gl.glEnable(GL10.GL_TEXTURE_2D)

                gl.glEnable(GL10.GL_BLEND)
                gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA)

                gl.glEnableClientState(GL10.GL_VERTEX_ARRAY)
                gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY)

                gl.glPushMatrix()
                // The same roll and illumAngle-based rotation used for LIGHT0 places the line
                // texture's equator along the terminator.
                gl.glRotatef(-90f, 0f, 0f, 1f)
                gl.glRotatef(-90f + illumAngle.toFloat(), 1f, 0f, 0f)

                overlayMesh.setTextureId(terminatorTexture)
                overlayMesh.uploadTextures(gl)
                gl.glPopMatrix()
            }
        }

        // Both units are reset, because the bump paths leave unit 1 enabled. This way the eclipse
        // pass and the next frame start from unit 0 alone.
        gl.glActiveTexture(GL10.GL_TEXTURE1)
        gl.glDisable(GL10.GL_TEXTURE_2D)
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY)
        gl.glDisableClientState(GL10.GL_NORMAL_ARRAY)
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY)

        gl.glActiveTexture(GL10.GL_TEXTURE0)
        gl.glDisable(GL10.GL_TEXTURE_2D)
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY)
        gl.glDisableClientState(GL10.GL_NORMAL_ARRAY)
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY)
        // Eclipse shadows are drawn only over the whole-moon mesh and are skipped at and above
        // zoomLimit.
        if (scale < zoomLimit) {
            eclipseState?.let { drawEclipse(gl, it) }
        }

        gl.glDisable(GL10.GL_BLEND)
        gl.glDisable(GL10.GL_LIGHTING)

        gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE)

        // reset distance for next frame
        gl.glMatrixMode(GL10.GL_PROJECTION)
        gl.glTranslatef(0f, 0f, (distance - 1f) * viewDistance)

        // if a bitmap capture is requested, do it inside the OpenGL thread
        pendingCapture?.let {
            // The capture comes after all drawing, so it holds the complete frame.
            BitmapUtils.INSTANCE.readPixels(gl, viewWidth, viewHeight, it)
            pendingCapture = null
        }
    }

    /**
     * Loads eclipse textures on first use. The second check is needed because loadEclipseTextures
     * can give up and leave eclipseReady false. The roll of -magnitude plus the angle of -coords
     * turns the shadow toward the shadow centre. For example, coords (1, 0) gives a yaw of ±180°.
     */
    private fun drawEclipse(gl: GL10, d: Eclipse) {
        if (!eclipseReady) loadEclipseTextures(gl)
        if (!eclipseReady) return

        gl.glActiveTexture(GL10.GL_TEXTURE0)
        gl.glClientActiveTexture(GL10.GL_TEXTURE0)
        gl.glEnable(GL10.GL_TEXTURE_2D)
        gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE)

        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY)
        gl.glEnableClientState(GL10.GL_NORMAL_ARRAY)
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY)

        gl.glPushMatrix()
        val roll = -d.magnitude
        val rawOff = d.coords
        val yaw = Math.toDegrees(Math.atan2((-rawOff.y).toDouble(), (-rawOff.x).toDouble())).toFloat()
        gl.glRotatef(roll + yaw, 0f, 0f, 1f)
        var s: Float
        val c: Double

        gl.glEnable(GL10.GL_BLEND)
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA)

        gl.glActiveTexture(GL10.GL_TEXTURE0)
        gl.glEnable(GL10.GL_TEXTURE_2D)
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, surfaceMesh.texCoordBuffers[0])

        gl.glBindTexture(GL10.GL_TEXTURE_2D, penumbraTexture)
        // Example with umbraRadius 0.7 and zoomFade 1: coords.radius 0.75 gives 0.7 + 0.4 = 1.1,
        // which switches to REPLACE. Radius 0.7 gives 0.7, which is blended through the constant
        // colour.
        s = (0.7f - 8 * (d.umbraRadius - d.coords.radius)) * zoomFade()
        if (s >= 1f) {
            gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE)
        } else {
            gl.glTexEnvfv(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_COLOR, floatArrayOf(1f, 1f, 1f, s), 0)

            // color and alpha = constant env color * texture
            gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL11.GL_COMBINE)
            gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_COMBINE_RGB, GL10.GL_MODULATE)
            gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_SRC0_RGB, GL11.GL_CONSTANT)
            gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_SRC1_RGB, GL10.GL_TEXTURE)
            gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_OPERAND0_RGB, GL10.GL_SRC_COLOR)
            gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_OPERAND1_RGB, GL10.GL_SRC_COLOR)
            gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_COMBINE_ALPHA, GL10.GL_MODULATE)
            gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_SRC0_ALPHA, GL11.GL_CONSTANT)
            gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_SRC1_ALPHA, GL10.GL_TEXTURE)
            gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_OPERAND0_ALPHA, GL10.GL_SRC_ALPHA)
            gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_OPERAND1_ALPHA, GL10.GL_SRC_ALPHA)
        }

        val tri = surfaceMesh.triangleCount
        // Before the shadow contact (progress 0), only the first third of the triangles is drawn,
        // and the penumbra is turned by c. Edge = radius gives 180° and edge 0 gives 90°. If edge
        // exceeds 2 × radius, the asin argument passes 1, Math.asin returns NaN, and that value
        // goes straight to glRotatef.
        if (eclipseProgress == 0f) {
            // draw only part of the mesh
            surfaceMesh.triangleCount = tri / 3
            val edge = d.coords.radius - d.umbraRadius
            val radius = d.radius
            c = 180 + Math.toDegrees(Math.asin(((edge - radius) / radius).toDouble()))
        } else if (eclipseProgress < 1f) {
            // Partial phase: coords.radius - umbraRadius = 0 gives 90°, = radius gives 180°, and =
            // -radius gives 0°.
            c = Math.toDegrees(Math.asin(((d.coords.radius - d.umbraRadius) / d.radius).toDouble())) + 90
        } else {
            c = 0.0
        }
        if (debug.enabled) Log.v(TAG, "Translating gray pen/umbra: c = " + c + ", s = " + s)
        gl.glPushMatrix()
        gl.glRotatef(c.toFloat(), 0f, 1f, 0f)
        surfaceMesh.setTextureId(penumbraTexture)
        surfaceMesh.uploadTextures(gl)
        // The full triangle count is restored right after the penumbra draw, so the later umbra
        // and limb passes and the next frame use the whole mesh.
        surfaceMesh.triangleCount = tri
        gl.glPopMatrix()

        gl.glBindTexture(GL10.GL_TEXTURE_2D, umbraTexture)
        // The umbra strength rises steeply with progress: 0.5 gives 0.0625 and 0.9 about 0.66,
        // times zoomFade. The environment colour is set before the mode, so it already applies
        // when COMBINE is chosen.
        s = Math.pow(d.progress.toDouble(), 4.0).toFloat() * zoomFade()
        gl.glTexEnvfv(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_COLOR, floatArrayOf(1f, 1f, 1f, s), 0)
        if (debug.enabled) Log.v(TAG, "Blending orange umbra: $s")
        if (s >= 1f) {
            gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE)
        } else {
            // color and alpha = constant env color * texture
            gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL11.GL_COMBINE)
            gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_COMBINE_RGB, GL10.GL_MODULATE)
            gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_SRC0_RGB, GL11.GL_CONSTANT)
            gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_SRC1_RGB, GL10.GL_TEXTURE)
            gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_OPERAND0_RGB, GL10.GL_SRC_COLOR)
            gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_OPERAND1_RGB, GL10.GL_SRC_COLOR)
            gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_COMBINE_ALPHA, GL10.GL_MODULATE)
            gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_SRC0_ALPHA, GL11.GL_CONSTANT)
            gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_SRC1_ALPHA, GL10.GL_TEXTURE)
            gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_OPERAND0_ALPHA, GL10.GL_SRC_ALPHA)
            gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_OPERAND1_ALPHA, GL10.GL_SRC_ALPHA)
        }

        gl.glPushMatrix()
        // The umbra texture is turned by the amount the shadow centre lies inside the umbra
        // radius, in degrees, and not at all when it lies outside.
        val rotAngle = max(0f, d.umbraRadius - d.coords.radius)
        gl.glRotatef(rotAngle, 0f, 1f, 0f)
        surfaceMesh.setTextureId(umbraTexture)
        surfaceMesh.uploadTextures(gl)
        gl.glPopMatrix()

        // overlay a faint limb image once the eclipse is far enough along
        if (eclipseProgress >= 0.5f) {
            gl.glBindTexture(GL10.GL_TEXTURE_2D, limbTexture)
            // The limb is drawn after the roll/yaw matrix is popped, so it keeps the moon's
            // orientation. Example: progress 0.75 gives opacity 0.225 without 'm', 0.6 with 'm'
            // and BuildFlags, and 0.45 with 'm' alone.
            val opacity: Float = if (graphicsField.surfaceMode != 'm') {
                eclipseProgress * 0.3f
            } else if (BuildFlags.isEnabled()) {
                eclipseProgress * 0.8f
            } else {
                eclipseProgress * 0.6f
            }

            gl.glTexEnvfv(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_COLOR, floatArrayOf(opacity, opacity, opacity, opacity), 0)

            // color and alpha = constant env color * texture
            gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL11.GL_COMBINE)
            gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_COMBINE_RGB, GL10.GL_MODULATE)
            gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_SRC0_RGB, GL11.GL_CONSTANT)
            gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_SRC1_RGB, GL10.GL_TEXTURE)
            gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_OPERAND0_RGB, GL10.GL_SRC_COLOR)
            gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_OPERAND1_RGB, GL10.GL_SRC_COLOR)
            gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_COMBINE_ALPHA, GL10.GL_MODULATE)
            gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_SRC0_ALPHA, GL11.GL_CONSTANT)
            gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_SRC1_ALPHA, GL10.GL_TEXTURE)
            gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_OPERAND0_ALPHA, GL10.GL_SRC_ALPHA)
            gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_OPERAND1_ALPHA, GL10.GL_SRC_ALPHA)

            gl.glPopMatrix()
            surfaceMesh.setTextureId(limbTexture)
            surfaceMesh.uploadTextures(gl)
        } else gl.glPopMatrix()
        // The constant colour is set back to white so that later COMBINE passes are not tinted by
        // the eclipse opacity.
        val fullWhite = floatArrayOf(1f, 1f, 1f, 1f)
        gl.glTexEnvfv(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_COLOR, fullWhite, 0)
        gl.glActiveTexture(GL10.GL_TEXTURE0)
        gl.glDisable(GL10.GL_TEXTURE_2D)
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY)
        gl.glDisableClientState(GL10.GL_NORMAL_ARRAY)
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY)
    }

    /**
     * Reloads the zoom-0 texture if it is stale, then draws it over overlayMesh. Opacity is
     * squared into alpha, so 0.5 becomes 0.25. At opacity 1 the caller's MODULATE mode stays in
     * place, so the overlay is lit like the surface. The blending enabled here stays on until
     * drawScene disables it.
     */
    private fun drawZoom0Overlay(gl: GL10, opacity: Float) {
        if (!zoomReady || currentZoomLabels != desiredZoomLabels) {
            loadZoom0Texture(gl)
        }
        if (zoomTexture != 0 && overlayMesh.texCoordBuffers != null) {
            if (debug.enabled) {
                Log.v(TAG, "drawZoom0: opacity = $opacity")
            }
            gl.glActiveTexture(GL10.GL_TEXTURE0)
            gl.glClientActiveTexture(GL10.GL_TEXTURE0)

            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, overlayMesh.texCoordBuffers[0])
            gl.glBindTexture(GL10.GL_TEXTURE_2D, zoomTexture)

            if (opacity < 1f) {
                if (redFilter) {
                    gl.glTexEnvfv(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_COLOR, floatArrayOf(1f, 0f, 0f, opacity * opacity), 0)
                } else {
                    gl.glTexEnvfv(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_COLOR, floatArrayOf(1f, 1f, 1f, opacity * opacity), 0)
                }

                gl.glEnable(GL10.GL_BLEND)
                gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA)

                // color and alpha = constant env color * texture
                gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL11.GL_COMBINE)
                gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_COMBINE_RGB, GL10.GL_MODULATE)
                gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_SRC0_RGB, GL11.GL_CONSTANT)
                gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_SRC1_RGB, GL10.GL_TEXTURE)
                gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_OPERAND0_RGB, GL10.GL_SRC_COLOR)
                gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_OPERAND1_RGB, GL10.GL_SRC_COLOR)
                gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_COMBINE_ALPHA, GL10.GL_MODULATE)
                gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_SRC0_ALPHA, GL11.GL_CONSTANT)
                gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_SRC1_ALPHA, GL10.GL_TEXTURE)
                gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_OPERAND0_ALPHA, GL10.GL_SRC_ALPHA)
                gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_OPERAND1_ALPHA, GL10.GL_SRC_ALPHA)
            }
            overlayMesh.setTextureId(zoomTexture)
            overlayMesh.uploadTextures(gl)
            gl.glTexEnvfv(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_COLOR, floatArrayOf(1f, 1f, 1f, 1f), 0)
        }
    }

    /**
     * Get the position of the moon's visual center. Note that this corrects for horizontal flipping.
     */
    val viewAngles: PointF
        get() = PointF(inversion.x * angleX - libration.x * clampedFade(), angleY + libration.y * clampedFade())

    /**
     * Below zoomLimit the tier is always 0. Example with base 10: scale 5 gives 2.92, which rounds
     * to 3. roundToInt throws IllegalArgumentException on NaN, and the catch keeps tier 0 in that
     * case.
     */
    fun getZoomTier(scale: Float): Int {
        var tier = 0
        if (!(scale < zoomLimit)) {
            try {
                tier = max(0f, zoomLevelFor(min(maxScale, scale))).roundToInt()
            } catch (e: IllegalArgumentException) {
                // NaN can't be rounded; stay at tier 0
            }
        }
        return tier
    }

    /**
     * Passes viewAngles.y and then viewAngles.x. viewAngles applies inversion.x to angleX only.
     * Libration, already sign-adjusted in setPosition, is scaled by clampedFade, so at zoomLimit
     * and beyond the location is the plain view angle.
     */
    fun getLocation(): Location {
        val angles = viewAngles
        return LocationUtils.createLocationNoAltitude(angles.y.toDouble(), angles.x.toDouble(), "screen")
    }

    /**
     * Adjusts the angle by at most one turn toward the window (tiltAngle - 270, tiltAngle + 90].
     * With tiltAngle 90, 200 becomes -160. An input more than a turn outside the window stays
     * outside it.
     */
    fun wrapAngle(angle: Float): Float {
        return if (angle > 90 + tiltAngle) {
            angle - 360f
        } else if (angle < tiltAngle - 270) {
            angle + 360f
        } else {
            angle
        }
    }

    fun onPause() {
        if (debug.enabled) {
            Log.d(TAG, "onPause")
        }
        // Clearing active and stopping the tile loaders first means no tile work continues while
        // paused. onResume does not set active again, since only onSurfaceChanged does.
        active = false
        zoomMesh?.stop()
        labelRenderer?.stop()
        loadJob?.cancel()
        System.gc()
    }

    fun onResume(context: Context) {
        if (debug.enabled) {
            Log.d(TAG, "onResume")
        }
        val originalMapStyle = graphicsField.surfaceMode
        graphicsField.loadPreferences()
        // A style change sets glContext to null, so the next onSurfaceChanged treats the context
        // as new and reloads every texture.
        if (originalMapStyle != graphicsField.surfaceMode) {
            glContext = null
        }
        // While 'm' imagery is not cached, 'h' is shown. A successful fetch switches back to 'm'
        // and clears surfaceReady, so the next frame loads the new textures. The result is always
        // passed to the listener.
        if (graphicsField.surfaceMode == 'm' && !graphicsField.isCachedFor('m')) {
            // show HD until the map imagery is available
            graphicsField.surfaceMode = 'h'
            CoroutineScope(Dispatchers.Main).launch {
                val result = graphicsField.fetchRealisticImagery(context)
                if (debug.enabled) Log.d(TAG, "MR onImageryLoaded, result = $result")
                if (result == ResultStatus.SUCCESS) {
                    graphicsField.surfaceMode = 'm'
                    surfaceReady = false
                } else {
                    graphicsField.surfaceMode = 'h'
                }
                listener?.onResult(result)
            }
        }

        val prefs = PrefsWrapper(context)
        showLibration = prefs.getBooleanOrResource("show_libration", R.bool.pref_show_libration_default)

        if (hostedInActivity) {
            redFilter = prefs.getBoolean("red_filter", false)

            val vInvert = prefs.getBoolean("view_invert_v", false)
            inversion.y = if (vInvert) -1 else 1
            // The comparison is with the value the frame last used. A vertical flip change marks
            // the zoom-0 texture for rebuilding.
            if (inversion.y != lastInversionY) {
                zoomReady = false
            }

            val terminatorModeString = prefs.getString("map_terminator", "none")
            terminatorMode = if (terminatorModeString == "line") {
                1
            } else if (terminatorModeString == "shade") {
                2
            } else {
                0
            }

            // Each preference that changes how the zoom-0 texture's labels are drawn clears
            // zoomReady when it differs from the stored value, so the texture is rebuilt on the
            // next frame.
            val tiltZoom2 = prefs.getBoolean("tilt_zoom", tiltZoom)
            if (tiltZoom2 != tiltZoom) {
                zoomReady = false
                tiltZoom = tiltZoom2
            }
            val labelAlpha2 = prefs.getInt("label_alpha", labelAlpha)
            if (labelAlpha2 != labelAlpha) {
                zoomReady = false
                labelAlpha = labelAlpha2
            }
            val labelDensity2 = prefs.getInt("label_density", 100) / 100f
            if (labelDensity2 != labelDensity) {
                zoomReady = false
                labelDensity = labelDensity2
            }
        }
        labelRenderer = app.dravaza.map.MoonTileFactory(context, listener)
        // A mesh at the current tier is rebuilt after resume. Since oldZoom is nonzero here, any
        // old zoomMesh is cleared first.
        if (scale > zoomLimit) {
            val zoomTier = getZoomTier(scale)
            launchPolyLoad(zoomTier, zoomTier)
        }

        resumeTime = System.currentTimeMillis()
    }

    /**
     * Below zoomLimit, clearing the flags reloads the base and eclipse textures. Above it, the
     * cached files for visible tiles are deleted from the internal cache, and also the external
     * one when it is in use, and then the same tier is rebuilt.
     */
    fun refreshLabels() {
        if (scale < zoomLimit) {
            surfaceReady = false
            eclipseReady = false
        } else {
            zoomMesh?.let { mesh ->
                // drop the cached tiles that are currently visible so they get reloaded
                for (tile in mesh.getTiles()) {
                    if (tile.isVisible) {
                        val mapLabel = labelRenderer?.tileUrl(tile.zoom, tile.tileX, tile.tileY)
                        BitmapFileCache.deletePath(imageDownloader.joinPath(imageDownloader.cachePath, mapLabel))
                        if (imageDownloader.useExternal) {
                            BitmapFileCache.deletePath(imageDownloader.joinPath(imageDownloader.externalPath, mapLabel))
                        }
                    }
                }
                val zoom = mesh.groupId
                launchPolyLoad(zoom, zoom)
            }
        }
    }

    /**
     * A new tile factory is built from the given context. Both the zoom-0 texture and any existing
     * zoom mesh are then reloaded so they use it.
     */
    fun reinitWithContext(context: Context) {
        labelRenderer = app.dravaza.map.MoonTileFactory(context, listener)
        zoomReady = false
        zoomMesh?.let { mesh ->
            val zoom = mesh.groupId
            launchPolyLoad(zoom, zoom)
        }
    }

    /**
     * Multiplies the current scale and never goes below 1. For example, scale 2 scaled by 1.5
     * becomes 3, and factor 0.1 from scale 2 gives 1, not 0.2.
     */
    fun scaleBy(scale: Float) {
        applyScale(max(1f, this.scale * scale))
        if (debug.enabled) {
            Log.d(TAG, "scaleBy " + scale + " -> " + this.scale)
        }
    }

    fun setCaptureRequest(npbp: BitmapUtils.BitmapCallback?) {
        pendingCapture = npbp
    }

    fun getEclipse(): Eclipse? {
        return eclipseState
    }

    fun getIllumAngle(wrapped: Boolean): Double {
        return if (wrapped) MiscUtils.normalizeDegrees(illumAngle) else illumAngle
    }

    /**
     * Sets the magnification; deferred until the surface size is known. A value of 0 means the base magnification.
     */
    fun setMagnification(value: Float) {
        // Until baseMagnitude is known, the request is stored for onSurfaceChanged. Value 0 means
        // the base magnification, which gives scale log2(2) = 1. Example: base 10 and value 80
        // give log2(16) = 4.
        val base = baseMagnitude
        if (base == null) {
            pendingScale = value
        } else {
            applyScale(magnificationFor(if (value == 0f) base else value))
        }
    }

    /**
     * Lighting depends on illumAngle through sunlight, so it is recomputed at once. The next drawn
     * frame uses the new value.
     */
    fun setIllumAngle(illumAngle: Double) {
        if (debug.enabled) {
            Log.v(TAG, "setIllumAngle: $illumAngle")
        }
        this.illumAngle = illumAngle
        updateSunlight()
    }

    fun setLightInverted(lightInverted: Boolean) {
        this.lightInverted = lightInverted
    }

    /**
     * Set whether to draw the star background
     */
    fun setRotationEnabled(rotationEnabled: Boolean) {
        this.rotationEnabled = rotationEnabled
    }

    /**
     * Order per frame: reload stale base textures, update the frustum if scale or vertical flip
     * changed, reload a stale zoom-0 texture, clear the buffers, place the camera, then draw.
     */
    override fun onDrawFrame(gl: GL10) {
        if (debug.enabled) {
            Log.v(TAG, "onDrawFrame, inversion = $inversion")
        }

        if (!surfaceReady) {
            val originalMapStyle = graphicsField.surfaceMode
            loadBaseTextures(gl)
            if (originalMapStyle == 'h' && graphicsField.surfaceMode == 'm') {
                Log.w(TAG, "Attempted to load textures before style has been set, aborting")
            }
        }
        if (scale != lastScale || inversion.y != lastInversionY) {
            updateFrustum(gl)
            lastScale = scale
            lastInversionY = inversion.y
        }

        if (!zoomReady || currentZoomLabels != desiredZoomLabels) {
            loadZoom0Texture(gl)
        }
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT or GL10.GL_DEPTH_BUFFER_BIT)
        gl.glDisable(GL10.GL_LIGHTING)

        gl.glViewport(0, 0, viewWidth, viewHeight)
        gl.glMatrixMode(GL10.GL_MODELVIEW)
        gl.glLoadIdentity()

        // The pan moves the eye opposite to the offset, scaled down as zoom grows. For example,
        // scale 2 gives size 1.1, so offsetX 11 puts the eye at x = -10. The up vector is
        // (horizon, 1 - horizon, 0), so horizon 0 means y is up and 1 means x is up.
        val size = scale * 1.1f / 2f
        val deltaX = -offsetX / size
        val deltaY = -offsetY / size

        val eyeZ = viewDistance
        GLU.gluLookAt(gl, deltaX, deltaY, eyeZ, deltaX + sideEye, deltaY, 0f, horizon, 1f - horizon, 0f)
        drawScene(gl)
    }

    override fun onSurfaceChanged(gl: GL10, width: Int, height: Int) {
        if (debug.enabled) {
            Log.d(TAG, "onSurfaceChanged")
        }
        if (gl == glContext) {
            if (debug.enabled) {
                Log.d(TAG, "reusing surface textures")
            }
        } else {
            if (debug.enabled) {
                Log.d(TAG, "need to create new surface textures")
            }
            // glGetIntegerv needs a direct buffer in native byte order to write into. A
            // non-positive reading leaves the earlier limit in place.
            val maxTexSize = ByteBuffer.allocateDirect(4)
            maxTexSize.order(ByteOrder.nativeOrder())
            val args = maxTexSize.asIntBuffer()
            gl.glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE, args)
            if (args.get(0) > 0) {
                maxTextureSize = args.get(0)
            }
            if (debug.enabled) {
                Log.i(TAG, "Max texture size = $maxTextureSize")
            }
            surfaceReady = false
            eclipseReady = false
            zoomReady = false
            glContext = gl
        }
        // The sky texture is regenerated on every size change, even when the other textures are
        // reused.
        loadSkyTexture(gl)
        viewWidth = width
        viewHeight = height
        diameter = min(width, height) * 0.41f
        val moonSize = diameter * 5.08f / displayMetrics.densityDpi
        // Example: a 1080-wide view gives diameter 442.8. At 420 dpi, moonSize is 442.8 × 5.08 /
        // 420 ≈ 5.36, atan(5.36 / 32.2) ≈ 9.44°, and dividing by 0.51666665 gives baseMag ≈ 18.3.
        // A zero size uses 5 instead.
        val baseMag = Math.toDegrees(Math.atan(((if (moonSize == 0f) 5f else moonSize) / 32.2f).toDouble())).toFloat() / 0.51666665f
        baseMagnitude = baseMag
        // Continuing the example, 6 - log2(18.3) ≈ 1.81. Larger moons on screen lower the limit,
        // but never below 1.5.
        zoomLimit = max(1.5, 6 - MiscUtils.log2(baseMag.toDouble())).toFloat()

        // Deferred magnification is applied only now, because it needs baseMagnitude.
        if (pendingScale != 0f) {
            setMagnification(pendingScale)
            pendingScale = 0f
        }
        frustumScale = 0.3f / min(width, height - 30)
        updateFrustum(gl)
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY)
        gl.glEnableClientState(GL10.GL_NORMAL_ARRAY)
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY)
        var error = gl.glGetError()
        while (error != GL10.GL_NO_ERROR) {
            Log.w(TAG, "OpenGL error of " + error + " (" + GLU.gluErrorString(error) + ") at end of onSurfaceChanged")
            error = gl.glGetError()
        }
        active = true
    }

    /**
     * Prepare some global settings for the OpenGL surface when it's created. Changes that depend on the surface
     * size are handled in [onSurfaceChanged].
     */
    override fun onSurfaceCreated(gl: GL10, config: EGLConfig) {
        if (debug.enabled) {
            Log.d(TAG, "onSurfaceCreated")
        }

        // Zero global ambient means ambient light comes only from LIGHT1. White ambient and
        // diffuse material let each light's colour pass through unchanged.
        gl.glClearColor(0f, 0f, 0f, 0f)
        gl.glShadeModel(GL10.GL_SMOOTH)

        gl.glLightModelfv(GL10.GL_LIGHT_MODEL_AMBIENT, floatArrayOf(0f, 0f, 0f, 1f), 0)

        gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT, floatArrayOf(1f, 1f, 1f, 1f), 0)
        gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_DIFFUSE, floatArrayOf(1f, 1f, 1f, 1f), 0)

        gl.glEnable(GL10.GL_TEXTURE_2D)

        gl.glDisable(GL10.GL_DITHER)
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST)
        gl.glHint(GL10.GL_LINE_SMOOTH_HINT, GL10.GL_FASTEST)

        gl.glEnable(GL10.GL_CULL_FACE)
        gl.glEnable(GL10.GL_DEPTH_TEST)

        var error = gl.glGetError()
        while (error != GL10.GL_NO_ERROR) {
            Log.w(TAG, "OpenGL error of " + error + " (" + GLU.gluErrorString(error) + ") after deleting old textures")
            error = gl.glGetError()
        }
    }

    /**
     * After the scale has changed, checks whether the zoom tier is the one loaded, and if not, reloads it.
     */
    fun applyZoom() {
        // Labels are wanted only on tiers 0 and 1. The old tier is passed to launchPolyLoad so
        // that a nonzero one clears the current mesh.
        val newZoom = getZoomTier(scale)
        if (newZoom != appliedZoom) {
            val labels = newZoom <= 1
            desiredZoomLabels = labels
            if (debug.enabled) {
                Log.v(TAG, "applyZoom, setting desiredZoom0Labels to $labels")
            }
            launchPolyLoad(appliedZoom, newZoom)
            appliedZoom = newZoom
        }
    }

    fun updateZoomMesh() {
        // Does nothing when no zoom mesh exists. Otherwise it recomputes tile visibility from
        // viewAngles.
        zoomMesh?.calcVisible(viewAngles)
    }

    @Keep
    @Synchronized
    fun getAngleX(): Float {
        return angleX
    }

    @Keep
    fun getAngleY(): Float {
        return angleY
    }

    @Keep
    fun getHorizon(): Float {
        return horizon
    }

    @Keep
    fun getOffsetX(): Float {
        return offsetX
    }

    @Keep
    fun getOffsetY(): Float {
        return offsetY
    }

    @Keep
    fun getScale(): Float {
        return scale
    }

    @Keep
    fun getSideEye(): Float {
        return sideEye
    }

    /**
     * Get the current tilt of the view, in degrees
     */
    @Keep
    fun getTilt(): Float {
        return if (deviceTier < 0) axialTilt else axialTilt
    }

    @Keep
    @Synchronized
    fun setAngleX(value: Float) {
        // Normalised as signed degrees before it affects lighting and viewAngles.
        angleX = MiscUtils.normalizeDegreesSigned(value.toDouble()).toFloat()
        updateSunlight()
    }

    @Keep
    @Synchronized
    fun setAngleY(value: Float) {
        angleY = value
        updateSunlight()
    }

    @Keep
    fun setHorizon(horizon: Float) {
        this.horizon = horizon
    }

    @Keep
    fun setOffsetX(offsetX: Float) {
        this.offsetX = offsetX
    }

    @Keep
    fun setOffsetY(offsetY: Float) {
        this.offsetY = offsetY
    }

    @Keep
    @Synchronized
    fun setScale(value: Float) {
        if (debug.enabled) {
            Log.d(TAG, "setScale() called with: value = $value, baseMag = $baseMagnitude, appliedZoom = $appliedZoom")
        }
        if (deviceTier < 0) {
            return
        }
        // Example: with appliedZoom 2, a zoomLevel of 3.5 is more than 1 above, and 0.5 is more
        // than 2 below. Either case drops zoomMesh so that stale tiles stop drawing. Zooming in
        // also decides whether labels are wanted, from zoomLevel ≤ 1.5.
        val zoomingIn = value > scale
        scale = max(0.5f, value)
        if (scale > maxScale) {
            scale = maxScale
        }
        if (zoomLevel - appliedZoom > 1f || appliedZoom - zoomLevel > 2f) {
            if (zoomingIn) {
                desiredZoomLabels = zoomLevel <= 1.5f
            }
            zoomMesh = null
        }
    }

    @Keep
    fun setSideEye(sideEye: Float) {
        this.sideEye = sideEye
    }

    @Keep
    fun setTilt(value: Float) {
        if (debug.enabled) {
            Log.v(TAG, "setTilt: $value")
        }
        // The tilt is stored as tilt + 90 and wrapped against the previous tiltAngle. For example,
        // from tiltAngle 90, a value of 150 gives 240, which wraps to -120.
        tiltAngle = wrapAngle(value + 90)
    }

    fun setEclipse(d: Eclipse?) {
        // Null means no eclipse, and drawScene then uses the plain sunlight path.
        eclipseState = d
    }

    fun setPosition(position: Almanac.Moon) {
        // Distance feeds the projection translation in drawScene. Libration is replaced only while
        // showLibration is on. Its x is flipped in place on the PointF now held in libration.
        distance = position.distance.toFloat()
        if (showLibration) {
            val newLibration = position.libration
            libration = newLibration
            newLibration.x *= inversion.x.toFloat()
        }
    }
}
