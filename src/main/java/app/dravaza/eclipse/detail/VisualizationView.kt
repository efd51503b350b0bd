/*
 * Draws the moon's track across the sky for one eclipse as a custom FrameLayout: moon bitmaps
 * every 15 minutes, clock labels at each phase boundary and at maximum, duration bands between
 * them, hour ticks, a horizon with ground shading and an optional moonrise or moonset note.
 * setPhase builds all child views, keyed by seconds from the eclipse maximum. applyLocation fills
 * in the label text and starts a background rise/set check. computeBounds turns sky positions into
 * a degree-space box, a pixel scale and a moon bitmap size. onLayout places every child from that
 * shared state, so computeBounds must first run with a real measured size.
 */
package app.dravaza.eclipse.detail

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Point
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.location.Location
import android.text.format.DateFormat
import android.text.format.DateUtils
import android.util.AttributeSet
import android.util.Log
import android.util.SparseArray
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.TextViewCompat

import app.dravaza.HandheldApp
import app.dravaza.settings.LocationSettingsFragment

import com.alrovik.moon.android.R
import com.google.android.material.snackbar.Snackbar

import dev.raltelio.geo.DeviceLocation
import dev.raltelio.geo.LocationUtils

import app.time.TimeFormatter as DurationFormatter

import app.moon.MoonGraphics

import app.moonphase.Almanac
import app.moonphase.AstroEvent
import app.moonphase.Eclipse
import app.moonphase.MoonPhase

import app.ui.TimeFormatter

import app.bitmap.BackgroundExecutor
import app.bitmap.BitmapFileCache
import app.bitmap.MiscUtils
import app.bitmap.MiscUtils.normalizeDegreesSigned
import app.bitmap.MiscUtils.roundToUnit
import app.bitmap.MiscUtils.xor
import app.bitmap.PrefsWrapper

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sign
import kotlin.math.sin
import kotlin.math.tan

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * FrameLayout serves only as the container and measurer here: onLayout never calls super, so each
 * child's place comes from the geometry computed in computeBounds.
 */
class VisualizationView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    companion object {
        /**
         * Shared debug switch; every Log call in this class is guarded by its enabled flag.
         */
        private val debugConfig = HandheldApp.debugLog
    }

    /**
     * Location taken from DeviceLocation in applyLocation; when it is null, getAltAzimuth uses
     * defaultLocation instead.
     */
    private var location: Location? = null
    /**
     * Built from the hemisphere preference in applyLocation and read only by getAltAzimuth while
     * location is null.
     */
    private var defaultLocation: Location? = null
    /**
     * Pixels per degree of the rotated sky box. It is the same on both axes, so angles measured in
     * degree space keep their direction on screen.
     */
    private var scale = 0f
    /**
     * Pixel size of the bitmaps drawn by createMoons; onLayout lays the image views out at two
     * thirds of it.
     */
    private var moonDiameter = 0
    /**
     * +1 when the rotated x grows from the first image to the last, -1 when it shrinks, and 0 only
     * if both ends share an x.
     */
    private var direction = 0
    /**
     * Angle in radians of the chord from the track's left end to its right end, measured left to
     * right whichever way the moon moves.
     */
    private var baseSlope = 0f
    /**
     * Sign of rightSlope minus leftSlope: -1 when the track humps upward in the middle, +1 when it
     * sags.
     */
    private var curvature = 0
    /**
     * Eclipse found by setPhase, or null; while it is null computeBounds does nothing and
     * applyLocation only stores the location.
     */
    private var phase: Eclipse? = null

    /**
     * Epoch millis of the phase passed to setPhase, or 0 when that phase is the eclipse maximum
     * itself. onLayout shows the indicator only when two consecutive moon images bracket this
     * time, so 0 keeps it hidden.
     */
    var observerTime = 0L
        private set
    /**
     * Background rise/set job from applyLocation; it is cancelled before a new one starts and on
     * detach.
     */
    private var locationJob: Job? = null
    private var snackbar: Snackbar? = null
    private var snackbarJob: Job? = null
    /**
     * Sky box in rotated degrees. top holds the largest y and bottom the smallest, so height() is
     * negative, and the code negates it wherever a positive span is needed.
     */
    private var bounds = RectF(0f, 0f, 0f, 0f)
    /**
     * Views in these arrays are keyed by whole seconds from the eclipse maximum (see addLabel), so
     * SparseArray's ascending key order is the track's time order.
     */
    private val timeLabels = SparseArray<TextView>()
    private val durationLabels = SparseArray<TextView>()
    private val hourLabels = SparseArray<TextView>()
    private val moonImages = SparseArray<ImageView>()
    /**
     * Marker rotated to the direction of travel at observerTime; it starts GONE.
     */
    private val indicator: View = View(context)
    private val skyImage: ImageView = ImageView(context)
    private val groundView: View = View(context)
    private val riseSetText: TextView = TextView(context)
    private val maximumText: TextView = TextView(context)
    /**
     * Sky position returned by getAltAzimuth at maximum; rotateToHorizon measures every x relative
     * to its x.
     */
    private var basePoint = PointF(0f, 0f)
    /**
     * View size that computeBounds last used; onGlobalLayout compares it with the current
     * measurement to decide whether to recompute.
     */
    private var size = Point(0, 0)
    private val formatter = TimeFormatter(context)
    /**
     * Pixel row of the horizon below basePoint; a value of 0 or less makes onLayout draw a horizon
     * at a fixed offset instead.
     */
    private var horizonY = 0
    /**
     * Stars with a horizon image layered on top, built once in init and reused whenever a horizon
     * is drawn.
     */
    private val skyDrawable: Drawable
    /**
     * Integer resource used as a text size in sp, for hour ticks and for perpendicular duration
     * bands.
     */
    private val smallTextSize = resources.getInteger(R.integer.visualization_text_small)
    /**
     * Read once at construction; a change to the preference takes effect only in a new view.
     */
    private val redFilter = PrefsWrapper(context).getBoolean("red_filter", false)
    /**
     * The red filter wins over the cheese surface mode; all other cases get white.
     */
    private val textColor = when {
        redFilter -> ResourcesCompat.getColor(resources, R.color.red_full, null)
        MoonGraphics(context, 0L).surfaceMode == 'c' -> ResourcesCompat.getColor(resources, R.color.theme_cheesy, null)
        else -> Color.WHITE
    }
    /**
     * The pattern prints a literal 00 for minutes, so 21:xx becomes 2100; formatHour uses it only
     * in 24-hour mode.
     */
    private val hourFormat = SimpleDateFormat("HH00", Locale.getDefault())

    /**
     * Lazy, so the file cache is created only when a red-filtered bitmap or a cache clear first
     * needs it; fileOps delegates to it.
     */
    private val fileOpsLazy = lazy { BitmapFileCache(context, null) }
    private val fileOps by fileOpsLazy

    /**
     * Every bitmap loaded here goes through applyRedFilter, so sky, horizon and indicator images
     * follow the red-filter setting.
     */
    private fun loadDrawable(resId: Int): Drawable {
        return BitmapDrawable(
            resources,
            applyRedFilter(BitmapFactory.decodeResource(resources, resId))
        )
    }

    /**
     * Rotated sky position at a given time; bounds, layout and labels all work in this frame.
     */
    private fun getMoonPoint(time: Long) = rotateToHorizon(getAltAzimuth(time))
    /**
     * Falls back to defaultLocation when location is null; before applyLocation has run, both may
     * be null.
     */
    private fun getAltAzimuth(time: Long): PointF =
        Almanac.Moon(time, location ?: defaultLocation).getAltitudeAndAzimuth()
    /**
     * Decides which side of the track the time labels go. For example, a track that rises left to
     * right (sign +1) with a hump (curvature -1) counts as reversed.
     */
    private fun isCurveReversed() = sign(baseSlope) != curvature.toFloat()
    /**
     * Offsets are in seconds. For example, key -900 with a maximum at T gives T - 900000, 15
     * minutes earlier; with no phase the result is the bare offset in millis.
     */
    private fun toTimeMillis(offset: Int) = offset * 1000L + (phase?.timeMillis ?: 0L)
    private fun setSkyBackground(drawable: Drawable) {
        skyImage.background = drawable
        skyImage.visibility = VISIBLE
    }

    /**
     * A spherical rotation that recentres the x angle on basePoint.x: x is taken relative to it
     * and folded by normalizeDegreesSigned, then both angles are recomputed. A point sharing
     * basePoint's x gets x 0 and keeps its y. A point at y 0 within 90 degrees of basePoint.x
     * keeps y 0, which is why computeBounds can find the horizon by rotating (basePoint.x, 0).
     */
    private fun rotateToHorizon(pt: PointF): PointF {
        val dx = Math.toRadians(normalizeDegreesSigned((pt.x - basePoint.x).toDouble()))
        val dy = Math.toRadians(pt.y.toDouble())
        return PointF(
            Math.toDegrees(asin(cos(dy) * sin(dx))).toFloat(),
            Math.toDegrees(atan2(tan(dy), cos(dx))).toFloat()
        )
    }

    /**
     * Removes each view from this layout before clearing the map, so rebuilding in setPhase leaves
     * no stale children behind.
     */
    private fun removeLabels(labels: SparseArray<out View>) {
        for (i in 0 until labels.size()) removeView(labels.valueAt(i))
        labels.clear()
    }

    /**
     * Replaces any pending or visible snackbar: the previous job is cancelled and its bar
     * dismissed first. Nothing is shown unless the parent is a CoordinatorLayout. Otherwise the
     * bar appears after 1.5 s with LENGTH_INDEFINITE and stays until replaced, or until
     * applyLocation or onDetachedFromWindow dismisses it.
     */
    internal fun showSnackbar(message: String, @StringRes actionResId: Int = 0, listener: OnClickListener? = null) {
        snackbarJob?.cancel()
        snackbar?.dismiss()
        snackbarJob = CoroutineScope(Dispatchers.Default).launch {
            val parent = parent as? CoordinatorLayout
            if (parent == null) {
                snackbarJob = null
                return@launch
            }
            // Delay the notification so layout has a chance to run
            delay(1500L)
            snackbar = Snackbar.make(parent, message, Snackbar.LENGTH_INDEFINITE)
            if (actionResId != 0) snackbar?.setAction(actionResId, listener)
            if (redFilter) {
                snackbar?.setTextColor(ContextCompat.getColor(context, R.color.red_text_primary))
                snackbar?.setActionTextColor(ContextCompat.getColor(context, R.color.red_theme_primary_dark))
            }
            withContext(Dispatchers.Main) { snackbar?.show() }
            snackbarJob = null
        }
    }

    /**
     * Fits the whole track into the measured view. It finds the box around every moon position,
     * the smallest step between consecutive images, and the track's direction, chord slope and
     * curvature. It then pads the box for labels and derives the scale, moon size and horizon row.
     * It needs the moon images and the key-0 time label, whose text applyLocation sets, and it
     * ends by redrawing the moon bitmaps at the new size.
     */
    private fun computeBounds() {
        phase?.let { eclipse ->
            basePoint = getAltAzimuth(eclipse.timeMillis)
            // Starts inverted (left 360, right 0, top -90, bottom 90) so the first point replaces
            // every edge.
            bounds = RectF(360f, -90f, 0f, 90f)
            // Smallest angular gap between consecutive 15-minute positions; it sets the minimum
            // margin and the moon diameter.
            var minDist = 9999.0
            var last: PointF? = null
            for (i in 0 until moonImages.size()) {
                val pt = getMoonPoint(toTimeMillis(moonImages.keyAt(i)))
                bounds.left = Math.min(bounds.left, pt.x)
                bounds.right = Math.max(bounds.right, pt.x)
                bounds.top = Math.max(bounds.top, pt.y)
                bounds.bottom = Math.min(bounds.bottom, pt.y)
                last?.let {
                    minDist = Math.min(minDist, hypot((pt.x - it.x).toDouble(), (pt.y - it.y).toDouble()))
                    if (debugConfig.enabled) {
                        val date = Date(toTimeMillis(moonImages.keyAt(i)))
                        val distance = hypot((pt.x - it.x).toDouble(), (pt.y - it.y).toDouble())
                        Log.v("VisualizationView", "MoonCoords: $pt at $date. Hypot $distance")
                    }
                }
                last = pt
            }
            // Keys are symmetric around a single key 0, so the middle index is the maximum: with
            // 17 images, index 8 is offset 0.
            val first = getMoonPoint(toTimeMillis(moonImages.keyAt(0)))
            val top = getMoonPoint(toTimeMillis(moonImages.keyAt(moonImages.size() / 2)))
            val end = getMoonPoint(toTimeMillis(moonImages.keyAt(moonImages.size() - 1)))
            direction = sign(end.x - first.x).toInt()
            val leftSlope: Double
            val rightSlope: Double
            // Both branches measure the chord and its halves from the left end to the right, so
            // baseSlope, leftSlope and rightSlope keep one meaning whatever the direction.
            if (direction > 0) {
                baseSlope = atan2((end.y - first.y).toDouble(), (end.x - first.x).toDouble()).toFloat()
                leftSlope = atan2((top.y - first.y).toDouble(), (top.x - first.x).toDouble())
                rightSlope = atan2((end.y - top.y).toDouble(), (end.x - top.x).toDouble())
            } else {
                baseSlope = atan2((first.y - end.y).toDouble(), (first.x - end.x).toDouble()).toFloat()
                rightSlope = atan2((first.y - top.y).toDouble(), (first.x - top.x).toDouble())
                leftSlope = atan2((top.y - end.y).toDouble(), (top.x - end.x).toDouble())
            }
            // For example, a leftSlope of 0.3 rad and a rightSlope of -0.2 rad (a hump) give -1.
            curvature = sign(rightSlope - leftSlope).toInt()
            if (debugConfig.enabled) Log.d(
                "VisualizationView",
                "direction: $direction, curvature: $curvature, baseSlope: " +
                        "${Math.toDegrees(baseSlope.toDouble())}, leftSlope: ${Math.toDegrees(leftSlope)}, " +
                        "rightSlope: ${Math.toDegrees(rightSlope)}"
            )
            // Extra room in degrees for each side; a side grows beyond minDist only when its pad
            // is larger.
            val pad = RectF(0f, 0f, 0f, 0f)
            // Label room as a fraction of the box width. It grows with the maximum label's
            // character count plus the number of duration bands, scaled by a percentage resource.
            val labelWidth =
                (timeLabels[0].text.length + durationLabels.size()) * resources.getInteger(R.integer.visualization_text_margin) / 100f
            // Room for hour ticks grows with how steeply the chord tilts; a level chord (baseSlope
            // 0) gets none beyond minDist.
            val hourPad = abs(sin(baseSlope)) * resources.getInteger(R.integer.visualization_hour_margin) / 100f
            // Time labels sit right of the track when the curve is reversed and left otherwise
            // (see onLayout), so that side gets the label room and the other side the hour room.
            // max(0, ...) drops the label room when the end slope faces away.
            if (isCurveReversed()) {
                pad.right = bounds.width() * labelWidth * max(0f, -curvature * sin(rightSlope).toFloat())
                pad.left = bounds.width() * hourPad
            } else {
                pad.left = bounds.width() * labelWidth * max(0f, curvature * sin(leftSlope).toFloat())
                pad.right = bounds.width() * hourPad
            }
            val timePad = 0.15f * cos(baseSlope)
            // A sagging track (curvature > 0) gets label room above and timePad below, and a
            // humped one the reverse. The cosine of the chosen half-slope shrinks the label room
            // when that half is steep.
            if (curvature > 0) {
                val slope = if (baseSlope > 0) rightSlope else leftSlope
                pad.top = -bounds.height() * labelWidth * cos(slope).toFloat()
                pad.bottom = -bounds.height() * timePad
            } else {
                val slope = if (baseSlope < 0) rightSlope else leftSlope
                pad.bottom = -bounds.height() * labelWidth * cos(slope).toFloat()
                pad.top = -bounds.height() * timePad
            }
            // Without a location, the sky-only view reserves 20% of the height below the track.
            if (location == null) pad.bottom = -bounds.height() * 0.2f
            // Each edge grows by at least minDist, about one image step, so the end moons are not
            // clipped.
            bounds.left -= max(minDist.toFloat(), pad.left)
            bounds.right += max(minDist.toFloat(), pad.right)
            bounds.bottom -= max(minDist.toFloat(), pad.bottom)
            bounds.top += max(minDist.toFloat(), pad.top)
            size = Point(measuredWidth, measuredHeight)
            // The tighter axis wins, so the box fits both ways. For example, a 1080x720 view with
            // a 40 x 15 degree box gives min(27, 48) = 27 px per degree.
            scale = min(size.x / bounds.width(), size.y / -bounds.height())
            // Moons are drawn at 1.5 times the smallest step in pixels. For example, minDist 3.2
            // degrees at 27 px per degree gives floor(129.6) = 129 px.
            setMoonDiameter(floor(minDist * scale * 1.5f).toInt())
            // rotateToHorizon maps (basePoint.x, 0) to (0, 0), so this is the horizon's pixel row
            // at the centre of the frame. Without a location, horizonY keeps its earlier value.
            if (location != null) horizonY = toPixel(rotateToHorizon(PointF(basePoint.x, 0f))).y
            createMoons()
        }
    }

    /**
     * The diameter is captured before switching threads, so the clear targets the size current at
     * call time even though setMoonDiameter assigns the new one right after. Cache entries named
     * for that diameter are cleared on a background thread.
     */
    private fun scheduleMoonFaceRefresh() {
        val diameter = moonDiameter
        BackgroundExecutor.runInBackground {
            fileOps
                .clearNamed("moon_face_$diameter", "")
                .clearNamed("blank_moon_$diameter", "")
        }
    }

    /**
     * Each image gets a fresh bitmap drawn at its own time, so it shows the eclipse state at that
     * moment. Sizes of 0 or 1 px are skipped, which covers a computeBounds run on a tiny view.
     */
    private fun createMoons() {
        if (moonDiameter <= 1) return
        if (debugConfig.enabled) Log.d("VisualizationView", "createMoons: $moonDiameter px")
        for (i in 0 until moonImages.size()) {
            val time = toTimeMillis(moonImages.keyAt(i))
            moonImages.valueAt(i).setImageBitmap(
                applyRedFilter(
                    MoonGraphics(
                        context, time
                    ).drawMoon(moonDiameter)
                )
            )
        }
    }

    /**
     * Formats a time for the clock labels. The zone's short name is added only when no measured
     * location backs the time (none, or the manual provider), and only if that name has four
     * characters or fewer. With hourTick, a single-digit hour such as 9:30 (a colon at index 1)
     * gets two leading spaces.
     */
    private fun buildTimeLabel(time: Long, hourTick: Boolean): CharSequence {
        val sb = StringBuilder(formatter.formatCalendarTime(MiscUtils.calendarOf(roundToUnit(time, 60L)), 2))
        if (location == null || location?.provider == "manual") {
            val tz = TimeZone.getDefault()
            val name = tz.getDisplayName(tz.inDaylightTime(Date(time)), TimeZone.SHORT)
            if (name.length <= 4) sb.append(' ').append(name)
        }
        if (hourTick && sb.toString().indexOf(':') == 1) sb.insert(0, "  ")
        return sb
    }

    /**
     * Two lines: the phase name, then the abbreviated duration. onLayout may later swap the
     * newline for an en space when a packed band is too short for two lines.
     */
    private fun buildEclipseLabel(resId: Int, duration: Long) =
        "${resources.getString(resId)}\n${
            DurationFormatter.formatDuration(duration, resources, DurationFormatter.AbbreviationLevel.ABBREV_ALL, true)
        }"

    /**
     * In 24-hour mode, 21:00 becomes 2100. Otherwise 0 and 12 o'clock use the midnight and noon
     * strings, and other hours use Calendar.HOUR plus an am/pm suffix, so 15:00 becomes 3 with the
     * pm abbreviation.
     */
    private fun formatHour(time: Long): String {
        if (DateFormat.is24HourFormat(context)) return hourFormat.format(time)
        val calendar = MiscUtils.calendarOf(time)
        return when (val hour = calendar[Calendar.HOUR_OF_DAY]) {
            0 -> resources.getString(R.string.midnight)
            12 -> resources.getString(R.string.noon)
            else -> "${calendar[Calendar.HOUR]}${
                if (hour < 12) resources.getString(R.string.am_abbrev)
                else resources.getString(R.string.pm_abbrev)
            }"
        }
    }

    /**
     * Returns the raw data of the resolved attribute with references followed; callers use it as a
     * color, which holds only when the theme attribute holds a color.
     */
    fun resolveThemeColor(id: Int): Int {
        val ta = TypedValue()
        context.theme.resolveAttribute(id, ta, true)
        return ta.data
    }

    fun isIndicatorVisible() = indicator.visibility == VISIBLE
    /**
     * The key is whole seconds from the maximum (time / 1000, truncated toward zero). An equal key
     * replaces the map entry, but the view is still added as a child.
     */
    private fun addMoonImage(time: Long): ImageView {
        return ImageView(context).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            moonImages.put((time / 1000L).toInt(), this)
            addView(this, LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
        }
    }

    /**
     * Uses the same seconds key as addMoonImage; the text may be null and set later, as
     * applyLocation does for time labels.
     */
    private fun addLabel(sparse: SparseArray<TextView>, time: Long, text: CharSequence?): TextView {
        return TextView(context).apply {
            TextViewCompat.setTextAppearance(this, R.style.VisualizationText)
            setText(text)
            sparse.put((time / 1000L).toInt(), this)
            addView(this, LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
        }
    }

    /**
     * Adds the pair of time labels that mark a phase's start and end, symmetric around the
     * maximum; the resId argument is applied as a color value.
     */
    private fun setEclipseTextColors(time: Long, resId: Int) {
        addLabel(timeLabels, -time, null).setTextColor(resId)
        addLabel(timeLabels, time, null).setTextColor(resId)
    }

    /**
     * Skips the cache clear on the first sizing, when no bitmaps of an earlier size exist.
     */
    private fun setMoonDiameter(diameter: Int) {
        if (moonDiameter > 0) scheduleMoonFaceRefresh()
        moonDiameter = diameter
    }

    /**
     * Opens settings only when the view's context is an AppCompatActivity; otherwise the tap does
     * nothing.
     */
    private fun onSettingsClick(view: View) {
        (context as? AppCompatActivity)?.let { activity ->
            LocationSettingsFragment.launch(activity)
        }
    }

    /**
     * Maps the box centre to the view centre, with y flipped because degree y grows upward and
     * pixel y grows downward. For example, a point 2 degrees above the centre at 27 px per degree
     * lands 54 px above size.y / 2.
     */
    private fun toPixel(pt: PointF): Point {
        return Point(
            (size.x / 2 + scale * (pt.x - bounds.centerX())).roundToInt(),
            (size.y / 2 - scale * (pt.y - bounds.centerY())).roundToInt()
        )
    }

    /**
     * Returns the input untouched when the red filter is off. Otherwise it paints red_full over a
     * mutable version with MULTIPLY, scaling each channel by that color's channel.
     */
    private fun applyRedFilter(source: Bitmap): Bitmap {
        var result = source
        if (redFilter) {
            result = fileOps.makeMutable(result, true)
            Canvas(result).drawColor(ResourcesCompat.getColor(resources, R.color.red_full, null), PorterDuff.Mode.MULTIPLY)
        }
        return result
    }

    /**
     * Child order sets the initial drawing order, from the back: sky, rise/set text, maximum
     * label, ground, indicator. setPhase later reorders children with bringToFront.
     */
    init {
        skyDrawable = LayerDrawable(
            arrayOf(
                loadDrawable(R.drawable.stars_1024_1024),
                loadDrawable(R.drawable.visualization_horizon_dv)
            )
        )
        addView(skyImage, LayoutParams(MATCH_PARENT, MATCH_PARENT))
        TextViewCompat.setTextAppearance(riseSetText, R.style.VisualizationText)
        riseSetText.setTextColor(resolveThemeColor(R.attr.eclipseRiseSet))
        addView(riseSetText, LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
        TextViewCompat.setTextAppearance(maximumText, R.style.VisualizationText)
        maximumText.setTextColor(textColor)
        maximumText.setText(R.string.maximum_abbrev)
        addView(maximumText, LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
        // The ground uses a red panel color under the red filter and dark grey otherwise; onLayout
        // sets its alpha.
        groundView.setBackgroundColor(
            if (redFilter) {
                ResourcesCompat.getColor(resources, R.color.red_button_panel_background, null)
            } else {
                Color.DKGRAY
            }
        )
        addView(groundView, LayoutParams(MATCH_PARENT, MATCH_PARENT))
        indicator.background = loadDrawable(R.drawable.visualization_indicator)
        // Hidden until onLayout finds a pair of images around observerTime.
        indicator.visibility = GONE
        addView(indicator, LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
    }

    /**
     * The listener removes itself on the first global layout, so it fires once per attach. It
     * recomputes only when a phase exists and the measured size differs from the one computeBounds
     * last used.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (debugConfig.enabled) Log.d("VisualizationView", "onAttachedToWindow $width x $height")
        viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                viewTreeObserver.removeOnGlobalLayoutListener(this)
                if (debugConfig.enabled) Log.d("VisualizationView", "onGlobalLayout $width x $height")
                if (phase != null && (size.x != measuredWidth || size.y != measuredHeight)) computeBounds()
            }
        })
    }

    /**
     * Stops pending work and clears cached moon faces for the current diameter before the base
     * class detaches.
     */
    override fun onDetachedFromWindow() {
        snackbarJob?.cancel()
        snackbar?.dismiss()
        locationJob?.cancel()
        scheduleMoonFaceRefresh()
        super.onDetachedFromWindow()
    }

    /**
     * Places every child by hand from the state computeBounds left: moon images along the track,
     * the indicator, time labels across the track, duration bands, hour ticks, then sky, ground
     * and rise/set text. Order matters here. Time labels store their outer points in tag before
     * the duration loop reads them, and the moon loop finds the horizon crossing that places the
     * rise/set text.
     */
    @SuppressLint("RtlHardcoded")
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Hidden unless a pair of images brackets observerTime. It is set once, after the images,
        // since hiding and showing it again would request another layout every time.
        var indicatorShown = false
        // The x band around the horizon crossing. With no crossing, min stays at the right edge
        // and max at 0, so the rise/set text goes on the left.
        var minTimeX = size.x
        var maxTimeX = 0
        // The image radius is a third of the bitmap diameter, so each image view is two thirds of
        // the bitmap's size and FIT_CENTER scales the bitmap down. For example, 129 px gives a
        // radius of 43.
        val imageRadius = (moonDiameter / 3f).roundToInt()

        // Draw moonImages
        var last: Point? = null
        for (i in 0 until moonImages.size()) {
            val time = toTimeMillis(moonImages.keyAt(i))
            val pt = toPixel(getMoonPoint(time))
            val image = moonImages.valueAt(i)
            image.layout(
                pt.x - imageRadius, pt.y - imageRadius,
                pt.x + imageRadius, pt.y + imageRadius
            )
            last?.let {
                // A change of sign relative to horizonY means the track crossed the horizon
                // between these two images; the band is centred on their midpoint and is one image
                // wide.
                if (sign((pt.y - horizonY).toFloat()) != sign((it.y - horizonY).toFloat())) {
                    minTimeX = (pt.x + it.x) / 2 - imageRadius
                    maxTimeX = minTimeX + 2 * imageRadius
                }
                // keyAt(i - 1) is safe here because last is set only after the first pass.
                if (toTimeMillis(moonImages.keyAt(i - 1)) <= observerTime && observerTime <= time) {
                    // The fraction of the 15-minute step back from the current image. For example,
                    // an observer 10 minutes before it gives 600000 / 900000 = 0.667, so the
                    // marker sits two thirds of the way toward the previous image.
                    val progress = (time - observerTime) / 900000f
                    val ptX = pt.x - ((pt.x - it.x) * progress).roundToInt()
                    val ptY = pt.y - ((pt.y - it.y) * progress).roundToInt()
                    val indicatorRadius = (1.1 * imageRadius).toInt()
                    // Points the marker along the travel from the previous image to the current
                    // one.
                    indicator.rotation = Math.toDegrees(
                        atan2((pt.y - it.y).toDouble(), (pt.x - it.x).toDouble())
                    ).toFloat()
                    indicator.pivotX = indicatorRadius.toFloat()
                    indicator.pivotY = indicatorRadius.toFloat()
                    indicator.layout(
                        ptX - indicatorRadius, ptY - indicatorRadius,
                        ptX + indicatorRadius, ptY + indicatorRadius
                    )
                    indicatorShown = true
                }
            }
            last = pt
        }
        indicator.visibility = if (indicatorShown) VISIBLE else GONE
        // Gap between a moon's centre and the labels pushed out from it.
        val padding = 1.5f * imageRadius

        // Position time labels
        for (i in 0 until timeLabels.size()) {
            val textView = timeLabels.valueAt(i)
            val offset = timeLabels.keyAt(i)
            val time = toTimeMillis(offset)
            val moonPt = getMoonPoint(time)
            val pt = toPixel(moonPt)
            // Half a 15-minute step toward increasing x gives the local track direction. slope
            // turns it 90 degrees in View rotation degrees (clockwise), so the text runs across
            // the track.
            val imagePt = getMoonPoint(time + direction * 900000L / 2)
            val slope = 90 * sign(baseSlope) - Math.toDegrees(
                atan2(
                    (imagePt.y - moonPt.y).toDouble(),
                    (imagePt.x - moonPt.x).toDouble()
                )
            ).toFloat()
            // The screen direction of the rotated text axis, used to push labels outward along it.
            val cos = cos(Math.toRadians(slope.toDouble())).toFloat()
            val sin = sin(Math.toRadians(slope.toDouble())).toFloat()
            val width = textView.measuredWidth
            val height = textView.measuredHeight
            // Negative keys come first in key order, so last ends as the innermost label before
            // the maximum.
            if (offset < 0) {
                last = pt
            } else if (offset == 0) {
                // When the maximum label is taller than the pixel gap to that innermost label,
                // both neighbours of the maximum are hidden. They sit at i - 1 and i + 1 because
                // the keys are symmetric.
                val skipLabels = height > hypot(
                    (pt.x - last!!.x).toDouble(), (pt.y - last.y).toDouble()
                )
                timeLabels.valueAt(i - 1).visibility = if (skipLabels) GONE else VISIBLE
                timeLabels.valueAt(i + 1).visibility = if (skipLabels) GONE else VISIBLE
            }
            textView.rotation = slope
            textView.pivotY = height / 2f
            // The label is pinned at the moon point by its inner end and pushed out by padding.
            // linePt lies width plus two image radii out along the same axis, just past the text,
            // and is saved in tag for the duration bands.
            val linePt = when {
                isCurveReversed() -> {
                    textView.pivotX = 0f
                    textView.translationX = padding * cos
                    textView.translationY = padding * sin
                    textView.layout(pt.x, pt.y - height / 2, pt.x + width, pt.y + height / 2)
                    Point(
                        (pt.x + (width + imageRadius * 2) * cos).roundToInt(),
                        (pt.y + (width + imageRadius * 2) * sin).roundToInt()
                    )
                }
                else -> {
                    textView.pivotX = width.toFloat()
                    textView.translationX = -padding * cos
                    textView.translationY = -padding * sin
                    textView.layout(pt.x - width, pt.y - height / 2, pt.x, pt.y + height / 2)
                    Point(
                        (pt.x - (width + imageRadius * 2) * cos).roundToInt(),
                        (pt.y - (width + imageRadius * 2) * sin).roundToInt()
                    )
                }
            }
            textView.tag = linePt
            // The maximum label goes on the other side of the moon from its time label, indented
            // past the image.
            if (offset == 0) {
                val textWidth = maximumText.measuredWidth
                val textHeight = maximumText.measuredHeight
                maximumText.rotation = slope
                maximumText.pivotY = textHeight / 2.0f
                val indent = imageRadius * 2f + resources.getDimensionPixelSize(R.dimen.visualization_text_med)
                when {
                    sign(baseSlope) != curvature.toFloat() -> {
                        maximumText.pivotX = textWidth.toFloat()
                        maximumText.translationX = -indent * cos
                        maximumText.translationY = -indent * sin
                        maximumText.layout(
                            pt.x - textWidth, pt.y - textHeight / 2,
                            pt.x, pt.y + textHeight / 2
                        )
                    }
                    else -> {
                        maximumText.pivotX = 0f
                        maximumText.translationX = indent * cos
                        maximumText.translationY = indent * sin
                        maximumText.layout(
                            pt.x, pt.y - textHeight / 2,
                            pt.x + textWidth, pt.y + textHeight / 2
                        )
                    }
                }
            }
        }

        // Position duration labels
        val minLines = ArrayList<Point>(durationLabels.size())
        val maxLines = ArrayList<Point>(durationLabels.size())
        var maxLength = 0
        var perpendicular = false
        var pack = false
        // Pairs each duration band with the outer points of the two time labels around its phase.
        // For example, with five bands and seven time labels, band 2 (key 0, the total band) uses
        // time labels 2 and 4, skipping the maximum. Bands with negative keys use i and i + 1, and
        // bands with positive keys use i + 1 and i + 2.
        for (i in 0 until durationLabels.size()) {
            val key = durationLabels.keyAt(i)
            val first = when (key) {
                in Int.MIN_VALUE..0 -> timeLabels.valueAt(i)
                else -> timeLabels.valueAt(i + 1)
            }.tag as Point
            minLines.add(first)
            val second = when (key) {
                in Int.MIN_VALUE until 0 -> timeLabels.valueAt(i + 1)
                else -> timeLabels.valueAt(i + 2)
            }.tag as Point
            maxLines.add(second)
            maxLength = hypot((second.x - first.x).toDouble(), (second.y - first.y).toDouble()).toInt()
            val view = durationLabels.valueAt(i)
            // The flags are shared across all bands. One band that does not fit along its chord
            // switches every band to packed layout, and one that is also too tall (over 0.9 of the
            // chord) switches all of them to small perpendicular text.
            if (view.measuredWidth > maxLength) {
                if (view.measuredHeight > 0.9f * maxLength) {
                    pack = true
                    perpendicular = true
                } else {
                    pack = true
                }
            }
        }
        for (i in 0 until durationLabels.size()) {
            val view = durationLabels.valueAt(i)
            // minLine is the left end in pixel x: the earlier time when x grows with time, the
            // later time otherwise.
            val minLine = if (direction > 0) minLines[i] else maxLines[i]
            val maxLine = if (direction > 0) maxLines[i] else minLines[i]
            var rotation = Math.toDegrees(
                atan2((maxLine.y - minLine.y).toDouble(), (maxLine.x - minLine.x).toDouble())
            ).toFloat()
            val sign = sign(baseSlope)
            val width: Int
            var height: Int
            // Packed bands are turned a further 90 degrees so the text crosses the track; their
            // width comes from the text and their height from the chord. A chord under 2.5 text
            // sizes becomes at least 1.1 text sizes, and the two lines are joined with an en
            // space.
            if (pack) {
                rotation += 90f * sign
                if (perpendicular) view.textSize = smallTextSize.toFloat()
                width = view.measuredWidth + resources.getDimensionPixelSize(R.dimen.visualization_perpendicular_padding)
                height = hypot((maxLine.x - minLine.x).toDouble(), (maxLine.y - minLine.y).toDouble()).toInt()
                if (height < 2.5 * view.textSize) {
                    height = max(height, (view.textSize * 1.1).toInt())
                    view.text = view.text.toString().replace("\n", "\u2002")
                }
            } else {
                width = hypot((maxLine.x - minLine.x).toDouble(), (maxLine.y - minLine.y).toDouble()).toInt()
                height = view.measuredHeight
            }
            // EXACTLY specs fix each band to these sizes, so the layout calls below use them
            // rather than the earlier measurement.
            view.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
            )
            view.rotation = rotation
            // Each band is laid out with one corner at minLine and its pivot on that corner, so
            // rotation turns it about the track end. The side depends on whether the chord's sign
            // matches curvature, on pack and on the slope's sign. The gravity returned records
            // that choice and picks both the text alignment and the background shape below.
            val gravity = when {
                sign == curvature.toFloat() -> when {
                    pack -> {
                        when {
                            baseSlope < 0 -> {
                                view.layout(minLine.x - width, minLine.y, minLine.x, minLine.y + height)
                                view.pivotX = width.toFloat()
                                view.pivotY = 0f
                            }
                            else -> {
                                view.layout(minLine.x - width, minLine.y - height, minLine.x, minLine.y)
                                view.pivotX = width.toFloat()
                                view.pivotY = height.toFloat()
                            }
                        }
                        Gravity.RIGHT
                    }
                    baseSlope < 0 -> {
                        view.layout(minLine.x, minLine.y, minLine.x + width, minLine.y + height)
                        view.pivotX = 0f
                        view.pivotY = 0f
                        Gravity.TOP
                    }
                    else -> {
                        view.layout(minLine.x, minLine.y - height, minLine.x + width, minLine.y)
                        view.pivotX = 0f
                        view.pivotY = height.toFloat()
                        Gravity.BOTTOM
                    }
                }
                pack -> when {
                    baseSlope < 0 -> {
                        view.layout(minLine.x, minLine.y, minLine.x + width, minLine.y + height)
                        view.pivotX = 0f
                        view.pivotY = 0f
                        Gravity.LEFT
                    }
                    else -> {
                        view.layout(minLine.x, minLine.y - height, minLine.x + width, minLine.y)
                        view.pivotX = 0f
                        view.pivotY = height.toFloat()
                        Gravity.LEFT
                    }
                }
                else -> when {
                    baseSlope < 0 -> {
                        view.layout(minLine.x, minLine.y - height, minLine.x + width, minLine.y)
                        view.pivotX = 0f
                        view.pivotY = height.toFloat()
                        Gravity.BOTTOM
                    }
                    else -> {
                        view.layout(minLine.x, minLine.y, minLine.x + width, minLine.y + height)
                        view.pivotX = 0f
                        view.pivotY = 0f
                        Gravity.TOP
                    }
                }
            }
            // The tag holds the string resource set in setPhase, so the band's phase chooses its
            // theme color.
            when (view.tag) {
                R.string.total -> view.setTextColor(resolveThemeColor(R.attr.eclipseTotal))
                R.string.partial -> view.setTextColor(resolveThemeColor(R.attr.eclipsePartial))
                else -> view.setTextColor(resolveThemeColor(R.attr.eclipsePenumbral))
            }
            if (pack) {
                // Packed text is centred vertically when it has two lines or the joined en-space
                // form, and bottom-aligned otherwise.
                view.gravity = gravity or if (view.text.contains("\n") || view.text.contains("\u2002")) Gravity.CENTER_VERTICAL else Gravity.BOTTOM
                // Backgrounds are skipped under the red filter, leaving only the colored text.
                if (!redFilter) when(gravity) {
                    Gravity.LEFT -> view.setBackgroundResource(
                        when (view.tag) {
                            R.string.total -> R.drawable.duration_total_left
                            R.string.partial -> R.drawable.duration_partial_left
                            else -> R.drawable.duration_penumbral_left
                        }
                    )
                    else -> view.setBackgroundResource(
                        when (view.tag) {
                            R.string.total -> R.drawable.duration_total_right
                            R.string.partial -> R.drawable.duration_partial_right
                            else -> R.drawable.duration_penumbral_right
                        }
                    )
                }
            } else {
                view.gravity = gravity or Gravity.CENTER_HORIZONTAL
                // Only the vertical part of gravity chooses between the top and bottom shapes.
                if (!redFilter) when(gravity and Gravity.VERTICAL_GRAVITY_MASK) {
                    Gravity.TOP -> view.setBackgroundResource(
                        when (view.tag) {
                            R.string.total -> R.drawable.duration_total_top
                            R.string.partial -> R.drawable.duration_partial_top
                            else -> R.drawable.duration_penumbral_top
                        }
                    )
                    else -> view.setBackgroundResource(
                        when (view.tag) {
                            R.string.total -> R.drawable.duration_total_bottom
                            R.string.partial -> R.drawable.duration_partial_bottom
                            else -> R.drawable.duration_penumbral_bottom
                        }
                    )
                }
            }
        }

        // Layout hour labels
        for (i in 0 until hourLabels.size()) {
            // The chord between positions 30 minutes either side of the hour sets the tick's
            // angle; pixel y is subtracted the other way round to give an upward-positive angle.
            val textView = hourLabels.valueAt(i)
            val offset = hourLabels.keyAt(i)
            val time = toTimeMillis(offset)
            val first = toPixel(getMoonPoint(time - direction * 30 * 60000L))
            val second = toPixel(getMoonPoint(time + direction * 30 * 60000L))
            val slope = atan2(
                (first.y - second.y).toDouble(), (second.x - first.x).toDouble()
            )
            val cos = cos(slope).toFloat()
            val sin = sin(slope).toFloat()
            var width = textView.measuredWidth
            val height = textView.measuredHeight
            // When the label is wider than an hour of track, midnight and noon switch to their
            // abbreviations and the view is remeasured; other hour texts keep their width.
            if (width > hypot(
                    (second.x - first.x).toDouble(), (second.y - first.y).toDouble()
                ).absoluteValue
            ) {
                when {
                    textView.text == resources.getString(R.string.midnight) -> textView.setText(R.string.midnight_abbrev);
                    textView.text == resources.getString(R.string.noon) -> textView.setText(R.string.noon_abbrev)
                }
                textView.measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
                )
                width = textView.measuredWidth
            }
            val midPt = toPixel(getMoonPoint(time))
            // Negated because View rotation turns clockwise on screen, while slope is measured
            // counterclockwise.
            textView.rotation = Math.toDegrees(-slope).toFloat()
            textView.pivotX = width / 2f
            // Ticks sit below a sagging track and above a humped one, pushed out by padding along
            // the normal (sin, cos) of the tick direction.
            when {
                curvature > 0 -> {
                    textView.pivotY = 0f
                    textView.translationX = padding * sin
                    textView.translationY = padding * cos
                    textView.layout(midPt.x - width / 2, midPt.y, midPt.x + width / 2, midPt.y + height)
                }
                else -> {
                    textView.pivotY = height.toFloat()
                    textView.translationX = -padding * sin
                    textView.translationY = -padding * cos
                    textView.layout(midPt.x - width / 2, midPt.y - height, midPt.x + width / 2, midPt.y)
                }
            }
        }
        // With no location the whole view is stars and the ground fades out.
        if (location == null) {
            skyImage.layout(left, top, right, bottom)
            setSkyBackground(loadDrawable(R.drawable.stars_1024_1024))
            groundView.alpha = 0f
        } else {
            // With the horizon at or above the top, a fixed row is used instead: the smaller of
            // half the box top's pixel row and a dimension resource, with lighter ground.
            if (horizonY <= 0) {
                horizonY = min(
                    toPixel(PointF(bounds.left, bounds.top)).y / 2,
                    resources.getDimensionPixelOffset(R.dimen.visualization_fake_horizon)
                )
                skyImage.layout(left, top, right, horizonY)
                setSkyBackground(skyDrawable)
                groundView.layout(left, horizonY, right, bottom)
                groundView.alpha = 0.4f
            } else if (horizonY < bottom) {
                // Position on horizon
                skyImage.layout(left, top, right, horizonY)
                setSkyBackground(skyDrawable)
                groundView.layout(left, horizonY, right, bottom)
                groundView.alpha = 0.5f
                // Position rise/set so it doesn't overlap with other views
                if (riseSetText.visibility == VISIBLE) {
                    // The text is placed only if its height below the horizon stays inside the
                    // view. It goes left when the crossing band starts past the text width, right
                    // when the band ends more than two text widths from the edge, and in the
                    // top-left corner otherwise.
                    val bottomY = horizonY + riseSetText.measuredHeight
                    if (bottomY < bottom) {
                        if (minTimeX > riseSetText.measuredWidth) {
                            riseSetText.layout(left, horizonY, left + riseSetText.measuredWidth, bottomY)
                        } else if (maxTimeX < size.x - 2 * riseSetText.measuredWidth) {
                            riseSetText.layout(
                                right - riseSetText.measuredWidth,
                                horizonY,
                                right,
                                bottomY
                            )
                        } else {
                            riseSetText.layout(
                                left,
                                0,
                                left + riseSetText.measuredWidth,
                                riseSetText.measuredHeight
                            )
                        }
                    }
                }
            } else { // horizonY >= bottom
                // No ground view
                skyImage.layout(left, top, right, bottom)
                setSkyBackground(loadDrawable(R.drawable.stars_1024_1024))
                groundView.alpha = 0f
            }
        }
    }

    /**
     * Rebuilds every child view for the eclipse found for phase, then reapplies the device
     * location, which fills in label text and recomputes bounds. If no eclipse is found, the old
     * views stay, phase becomes null, and applyLocation stops after storing the location.
     */
    fun setPhase(phase: MoonPhase) {
        val eclipse = Eclipse.findEclipse(phase, true)
        eclipse?.let {
            observerTime = if (it.timeMillis == phase.timeMillis) 0 else phase.timeMillis
            removeLabels(moonImages)
            var time = 0L
            // For example, a totalHalfWindow of 2 h (7,200,000 ms) stops once time reaches
            // 8,100,000, giving offsets from -2 h to +2 h in 15-minute steps: 17 images. At time
            // 0, both calls share key 0.
            do {
                addMoonImage(-time)
                addMoonImage(time)
                time += 900000L
            } while (time < it.totalHalfWindow + 900000L)
            removeLabels(hourLabels)
            // The first tick is the hour after the umbra start with its minutes zeroed, so it
            // never comes before that start: a start at 20:40 gives 21:40, then the 21 o'clock
            // hour with minute 0. The do-while adds at least one tick, then continues hourly while
            // the tick is before the umbra end.
            val hourCal = MiscUtils.calendarOf(it.getUmbraStart() + DateUtils.HOUR_IN_MILLIS)
            hourCal[Calendar.MINUTE] = 0
            var timestamp = hourCal.timeInMillis
            do {
                addLabel(hourLabels, timestamp - it.timeMillis, formatHour(timestamp)).textSize =
                        smallTextSize.toFloat()
                timestamp += DateUtils.HOUR_IN_MILLIS
            } while (timestamp < it.getUmbraEnd())
            // Brought to the front after the moons and hour ticks, so the ground covers any of
            // them below the horizon, while the labels added next draw over it.
            groundView.bringToFront()
            // Draw time labels
            removeLabels(timeLabels)
            // The maximum label at key 0; applyLocation supplies its text.
            addLabel(timeLabels, 0, null).setTextColor(textColor)
            setEclipseTextColors(it.totalHalfWindow, resolveThemeColor(R.attr.eclipsePenumbral))
            // Boundary labels are added only for phases with a positive half window.
            it.partialHalfWindow.takeIf { length -> length > 0 }?.let { length ->
                setEclipseTextColors(length, resolveThemeColor(R.attr.eclipsePartial))
            }
            it.centralHalfWindow.takeIf { length -> length > 0 }?.let { length ->
                setEclipseTextColors(length, resolveThemeColor(R.attr.eclipseTotal))
            }
            // Display duration labels
            removeLabels(durationLabels)
            // Each band's key is the middle of its phase. For example, with central and partial
            // half windows of 30 and 90 min, partialWindow is 30 min, so the partial bands sit at
            // ±60 min (the middle of 30 to 90) and each shows 60 min, the length of one side.
            if (it.centralHalfWindow > 0) {
                addLabel(
                    durationLabels, 0, buildEclipseLabel(R.string.total, 2 * it.centralHalfWindow)
                ).tag = R.string.total
                val partialWindow = (it.partialHalfWindow - it.centralHalfWindow) / 2
                addLabel(
                    durationLabels, -(it.centralHalfWindow + partialWindow),
                    buildEclipseLabel(R.string.partial, it.partialHalfWindow - it.centralHalfWindow)
                ).tag = R.string.partial
                addLabel(
                    durationLabels, it.centralHalfWindow + partialWindow,
                    buildEclipseLabel(R.string.partial, it.partialHalfWindow - it.centralHalfWindow)
                ).tag = R.string.partial
                val penumbralWindow = (it.totalHalfWindow - it.partialHalfWindow) / 2
                addLabel(
                    durationLabels, -(it.partialHalfWindow + penumbralWindow),
                    buildEclipseLabel(R.string.penumbral, it.totalHalfWindow - it.partialHalfWindow)
                ).tag = R.string.penumbral
                addLabel(
                    durationLabels, it.partialHalfWindow + penumbralWindow,
                    buildEclipseLabel(R.string.penumbral, it.totalHalfWindow - it.partialHalfWindow)
                ).tag = R.string.penumbral
            } else if (it.partialHalfWindow > 0) {
                addLabel(
                    durationLabels, 0, buildEclipseLabel(R.string.partial, 2 * it.partialHalfWindow)
                ).tag = R.string.partial
                val penumbralWindow = (it.totalHalfWindow - it.partialHalfWindow) / 2
                addLabel(
                    durationLabels, -(it.partialHalfWindow + penumbralWindow),
                    buildEclipseLabel(R.string.penumbral, it.totalHalfWindow - it.partialHalfWindow)
                ).tag = R.string.penumbral
                addLabel(
                    durationLabels, it.partialHalfWindow + penumbralWindow,
                    buildEclipseLabel(R.string.penumbral, it.totalHalfWindow - it.partialHalfWindow)
                ).tag = R.string.penumbral
            } else {
                addLabel(
                    durationLabels, 0, buildEclipseLabel(R.string.penumbral, it.totalHalfWindow * 2)
                ).tag = R.string.penumbral
            }
        }
        // Assigned after the views exist, so applyLocation and computeBounds see matching state.
        this.phase = eclipse
        // These three go last in drawing order so they appear over the labels and the ground.
        riseSetText.bringToFront()
        maximumText.bringToFront()
        indicator.bringToFront()
        applyLocation(DeviceLocation.getInstance(context))
    }

    /**
     * Stores the new location and, with a phase present, rewrites every time label. Without a
     * location it sets up the hemisphere-based default and a warning; with one it starts a
     * background check for moonrise or moonset within the shown window. Bounds are recomputed
     * right away, without waiting for that check.
     */
    fun applyLocation(newLocation: DeviceLocation) {
        if (debugConfig.enabled) Log.d("VisualizationView", "applyLocation: ${newLocation.getLocation()}")
        location = newLocation.getLocation()
        if (phase == null) return
        // Rewritten because the zone suffix in buildTimeLabel depends on whether a location
        // exists.
        for (i in 0 until timeLabels.size())
            timeLabels.valueAt(i).text = buildTimeLabel(toTimeMillis(timeLabels.keyAt(i)), true)
        if (location == null) {
            val prefs = PrefsWrapper(context)
            // Warns unless the allow-blank preference, which defaults to a boolean resource, is
            // on.
            if (!prefs.getBoolean(
                    "location_allow_blank",
                    resources.getBoolean(R.bool.pref_location_allow_blank_default)
                )
            ) {
                val message = resources.getString(R.string.eclipse_no_location)
                showSnackbar(message, R.string.set_location) { onSettingsClick(it) }
            }
            val hemisphere = (prefs.getString("hemisphere", null)
                ?: resources.getString(R.string.pref_hemisphere_default)).lowercase(Locale.getDefault())
            // Latitude comes from the hemisphere preference's prefix: north, south, or anything
            // else.
            val lat = when {
                hemisphere.startsWith("north") -> +45.0
                hemisphere.startsWith("south") -> -30.0
                else -> 0.0
            }
            val lon = resources.getInteger(R.integer.default_longitude).toDouble()
            defaultLocation = LocationUtils.createLocationNoAltitude(lat, lon, "denied")
            riseSetText.visibility = GONE
        } else {
            snackbar?.dismiss()
            locationJob?.cancel()
            // Reads phase and location with !!; the job is kept in locationJob, so a later call or
            // a detach cancels it.
            CoroutineScope(Dispatchers.Default).launch {
                val riseEvent = AstroEvent(Almanac.Moon::class.java, -0.0145444099, phase!!.getUmbraStart(), location!!, 2)
                val setEvent = AstroEvent(Almanac.Moon::class.java, -0.0145444099, phase!!.getUmbraEnd(), location!!, 3)
                val firstTimestamp = toTimeMillis(moonImages.keyAt(0))
                val lastTimestamp = toTimeMillis(moonImages.keyAt(moonImages.size() - 1))
                // An event counts only if it falls between the first and last moon image times.
                val canRise = firstTimestamp <= riseEvent.time && riseEvent.time <= lastTimestamp
                val canSet = firstTimestamp <= setEvent.time && setEvent.time <= lastTimestamp
                withContext(Dispatchers.Main) {
                    // The note is shown only when exactly one of rise and set is in range; neither
                    // or both hides it.
                    if (!xor(canRise, canSet)) {
                        riseSetText.visibility = GONE
                    } else {
                        riseSetText.visibility = VISIBLE
                        when {
                            canRise -> {
                                // The event time is rounded before formatting and stays rounded
                                // for the visibility test below.
                                riseEvent.time = roundToUnit(riseEvent.time, 60L)
                                riseSetText.text = resources.getString(R.string.moon_rise_time, buildTimeLabel(riseEvent.time, false))
                            }
                            else -> {
                                setEvent.time = roundToUnit(setEvent.time, 60L)
                                riseSetText.text = resources.getString(R.string.moon_set_time, buildTimeLabel(setEvent.time, false))
                            }
                        }
                    }
                    // Shows a not-visible message when the span from rise to set does not overlap
                    // the span from umbra start to umbra end.
                    if (max(riseEvent.time, phase!!.getUmbraStart()) > min(setEvent.time, phase!!.getUmbraEnd())) {
                        val message = resources.getString(R.string.not_visible_long)
                        showSnackbar(message)
                    }
                }
            }.also { locationJob = it }
        }
        // Skipped before the first measure; onGlobalLayout then recomputes, since the size it last
        // used differs from the measured one.
        if (measuredWidth > 0 && measuredHeight > 0) computeBounds()
        invalidate()
    }

    /**
     * Consumes every touch, so nothing reaches the views behind it; no gestures are handled.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return true
    }
}
