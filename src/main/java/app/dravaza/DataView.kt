/*
 * Shows moon and sun data for one moment and place inside a RelativeLayout: an eclipse or phase
 * summary, orbital figures, local altitude and azimuth, and sorted lists of rise, set, zenith,
 * nadir, dawn and dusk times. The displayed moment lives in a Calendar whose value 0 means "follow
 * the clock". updateTimeAndPosition, shiftDay, time-tick broadcasts, place updates and onStart all
 * go through requestUpdate, which cancels the running job and starts a Main-thread coroutine that
 * waits, runs doUpdate, and repeats every ten seconds while the clock is followed. doUpdate does
 * its computing on Dispatchers.Default and hands each finished block to its TextView on Main.
 * onStart has to run before any update that has a location, because it sets the lateinit time
 * format that formatTime reads; onStop unregisters the receiver and cancels the job.
 */
package app.dravaza

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.format.DateFormat
import android.text.format.DateUtils
import android.text.style.BulletSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.TabStopSpan
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.PointerIcon
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import app.dravaza.settings.LocationSettingsFragment
import app.moonphase.AstroEvent
import app.moonphase.Eclipse
import app.moonphase.Almanac
import app.moonphase.MoonPhase
import app.moonphase.MoonPhase2
import com.alrovik.moon.android.R
import com.alrovik.moon.pro.android.MoonActivity
import dev.raltelio.PermissionRequestor
import dev.raltelio.geo.DeviceLocation
import dev.raltelio.geo.NamedPlace
import dev.raltelio.geo.LocationUtils
import app.moon.MoonText
import app.time.TimeFormatter as DurationFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.TreeMap
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.bitmap.MiscUtils
import app.bitmap.PrefsWrapper

/**
 * Listens for resolved place names and place changes. Inflates one of two layouts, chosen by a
 * styleable boolean, into itself.
 */
class DataView(context: Context, attrs: AttributeSet?) : RelativeLayout(
    context,
    attrs
), LocationUtils.OnNameResolvedListener, LocationUtils.OnPlaceListener {

    /**
     * Shared counter. updateTimeAndPosition increments it for causes below 1000, and the update
     * job decrements it. Each decrement is skipped while it reports idle, so it cannot be driven
     * past that state from here.
     */
    private val refresher = MoonActivity.getUpdateCounter()
    /**
     * Title and timestamp callbacks go nowhere when the context does not implement ActivityHost.
     */
    private var host: HandheldApp.ActivityHost? =
        if (context is HandheldApp.ActivityHost) context else null
    /**
     * Computed once from resources at construction. A later change to width or orientation takes
     * effect only when the view is created again.
     */
    private val dateFormatFlags: Int = titleDateFlags(resources)
    private var redFilter = false
    /**
     * Set from DeviceLocation in onStart and by onPlaceUpdated. Its location decides whether the
     * local, moon-activity and sun sections are built or hidden.
     */
    private var place: NamedPlace? = null
    /**
     * Set only by updateTimeAndPosition, apart from place. doUpdate rounds latitude to choose
     * between a coordinates line and the visible/phase lines.
     */
    private var latitude = 0f
    private var longitude = 0f
    private var nightMode = false
    /**
     * Set in onStart from the 12- or 24-hour resource. formatTime reads it, so a located update
     * before onStart throws UninitializedPropertyAccessException.
     */
    private lateinit var timeFormat: String
    /**
     * Replaced in onStart by 6.37814e9 divided by the unit's resource integer. doUpdate multiplies
     * moon.distance by it to get the printed whole number.
     */
    private var distanceCoefficient = 1e6f
    private var distanceUnit = "km"
    private val activity: FragmentActivity? = if (context is FragmentActivity) context else null
    /**
     * Displayed moment. 0 millis means "use the current clock", both here and in the time getter.
     * openDateTimeDialog passes the raw value, 0 included.
     */
    private val calendar: Calendar = Calendar.getInstance()
    private val prefs: PrefsWrapper = PrefsWrapper(context)
    private val bulletPadding: Int = resources.getDimensionPixelOffset(R.dimen.data_bullet_padding)
    /**
     * The preference is a degree value stored as a string and converted to radians. A non-numeric
     * value throws NumberFormatException while the view is being constructed.
     */
    private val dawnDuskAltitude: Double = Math.toRadians(
        prefs.getStringOrResource(
            "dawn_dusk_alt",
            R.string.pref_dawn_dusk_alt_default
        ).toDouble()
    )
    /**
     * Colour for the link range in the no-location message built in doUpdate.
     */
    private val basicColor: Int = resources.getColor(R.color.clickable_text, context.theme)
    private var updateJob: Job? = null
    /**
     * True while an increment of refresher still waits for its matching decrement. requestUpdate
     * uses it to balance the counter when it cancels a job that had not yet finished its doUpdate.
     */
    private var countPending = false

    /**
     * Registered in onStart for ACTION_TIME_TICK only and unregistered in onStop. Every intent is
     * forwarded to onTimeReceived.
     */
    private val timeTickReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (DEBUG) Log.d("DataView", "timeTickReceiver received intent $intent")
            onTimeReceived(intent)
        }
    }

    init {
        // Index 0 of the DataView styleable selects the embedded layout. The attribute array is
        // recycled in finally even if reading it throws.
        val a = context.theme.obtainStyledAttributes(attrs, R.styleable.DataView, 0, 0)
        val layoutId: Int
        try {
            layoutId = if (a.getBoolean(0, false))
                R.layout.data_view_embedded
            else
                R.layout.data_view_standalone
        } finally {
            a.recycle()
        }
        // Attaches the inflated layout to this view, so the findViewById calls below and in
        // doUpdate search inside it.
        LayoutInflater.from(context).inflate(layoutId, this, true)
        (findViewById<View>(R.id.content_area) as ScrollView).descendantFocusability =
            ViewGroup.FOCUS_BLOCK_DESCENDANTS
    }

    /**
     * Hides the content area whenever this view stops being visible; doUpdate makes it visible
     * again at its start. The nullable lookup tolerates a call before the layout has been
     * inflated.
     */
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (visibility != View.VISIBLE) {
            findViewById<View?>(R.id.content_area)?.visibility = View.INVISIBLE
        }
    }

    private val isTimeUnset: Boolean
        get() = calendar.timeInMillis == 0L

    /**
     * cause is the delay in milliseconds before the first doUpdate. Example: shiftDay passes 500.
     * A second shiftDay inside that half second cancels the first job, and the countPending branch
     * decrements for the increment the cancelled job never balanced. Afterwards, each pass of the
     * loop decrements the counter once. The loop ends after one update when a fixed time is shown,
     * or repeats doUpdate every 10 s while the clock is followed. Every path returns true.
     */
    private fun requestUpdate(cause: Int): Boolean {
        if (DEBUG) Log.d("DataView", "requestUpdate: $cause")
        updateJob?.cancel()
        if (countPending) {
            countPending = false
            if (!refresher.isIdle()) refresher.decrement()
        }
        // The job runs on Main in a fresh scope that is not tied to the view's lifecycle. Only the
        // cancel calls here and in onStop stop it.
        updateJob = CoroutineScope(Dispatchers.Main).launch {
            delay(cause.toLong())
            if (!isActive) {
                updateJob = null
                return@launch
            }
            doUpdate()
            // doUpdate has completed, so the pending increment is about to be balanced by the
            // decrement in the loop rather than by a later requestUpdate.
            countPending = false
            while (true) {
                if (!refresher.isIdle()) refresher.decrement()
                if (!isTimeUnset) {
                    updateJob = null
                    return@launch
                }
                // keep refreshing while the current time is shown
                delay(10000L)
                if (!isActive) {
                    updateJob = null
                    return@launch
                }
                doUpdate()
            }
        }
        return true
    }

    /**
     * Keeps the current latitude and longitude and changes only the time.
     */
    private fun updateWithTime(
        timestamp: Long,
        cause: Int
    ) {
        updateTimeAndPosition(timestamp, latitude, longitude, cause)
    }

    /**
     * Formats the effective time (the clock when unset) with the size-dependent flags and passes
     * it through MiscUtils.capitalize. When there is no host, nothing is shown.
     */
    private fun updateTitle() {
        val title =
            MiscUtils.capitalize(DateUtils.formatDateTime(context, time, dateFormatFlags))
        if (DEBUG) Log.d(
            "DataView",
            "setTitle: $title"
        )
        host?.setTitle(title)
    }

    /**
     * The bullet span covers only the text appended by this call, starting at the builder's old
     * length.
     */
    private fun appendBullet(
        out: SpannableStringBuilder,
        text: CharSequence
    ) {
        val start = out.length
        out.append(text)
        out.setSpan(BulletSpan(bulletPadding), start, out.length, 0)
    }

    /**
     * typedValue.data is used directly as an ARGB colour, so the theme attribute must resolve to a
     * colour value. The colour span covers the whole text.
     */
    private fun createColoredText(
        ctx: Context,
        attr: Int,
        text: CharSequence
    ): SpannableString {
        val typedValue = TypedValue()
        val theme = ctx.theme
        theme.resolveAttribute(attr, typedValue, true)
        val value = SpannableString(text)
        value.setSpan(ForegroundColorSpan(typedValue.data), 0, text.length, 0)
        return value
    }

    /**
     * Applies to both ends the same roundToUnit(…, 60L) rounding that doUpdate applies to its
     * minute value, so listed ranges agree with the computed durations.
     */
    private fun formatRoundedRange(context: Context, start: Long, stop: Long, flags: Int): String {
        return DateUtils.formatDateRange(
            context,
            MiscUtils.roundToUnit(start, 60L),
            MiscUtils.roundToUnit(stop, 60L),
            flags
        )
    }

    /**
     * Runs on Main, called from the update job. It builds four blocks one after another in one
     * reusable builder: basic summary, orbitals, local data, then moon activity. The sun block
     * goes into basicDataLabel. Each block is assigned to its TextView inside withContext(Main)
     * before the builder is cleared for the next.
     */
    private suspend fun doUpdate() {
        findViewById<View>(R.id.content_area)!!.visibility = View.VISIBLE

        // Snapshot of the effective time, so every figure in one update refers to the same instant
        // even while the clock advances.
        val time = this.time

        // Local calendar shadowing the field. It holds the resolved instant instead of the 0
        // marker, which matters for timeOfApsis and for the daylight check in the footer.
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = time
        // Rounded reference instant; every "ago"/"in" duration below is measured from it.
        val minute = MiscUtils.roundToUnit(time, 60L)

        if (DEBUG) Log.d("DataView", "doUpdate: $calendar")

        val context = getContext()
        // Null when there is no place. That skips the local sections, and libration moves into the
        // orbitals block.
        val location = place?.location

        // Despite its name, this builder carries the moon text of every block. basicDataLabel
        // receives only the sun block.
        val sunContent = SpannableStringBuilder()
        val basicDataLabel = SpannableStringBuilder()
        var spanStart = 0
        var spanEnd = 0

        withContext(Dispatchers.Default) {
            // Chooses fully abbreviated or unabbreviated wording for the apsis durations and the
            // distance percentage line.
            val compact = if (resources.getBoolean(R.bool.abbreviate_data_fields))
                DurationFormat.AbbreviationLevel.ABBREV_ALL
            else
                DurationFormat.AbbreviationLevel.ABBREV_NONE
            // Reused twice: first as the basic-data title, then as the local-section header.
            var basicTitle: String
            val moon = Almanac.Moon(time, location)

            val phase = MoonPhase(time)
            val lunarEclipse = Eclipse.findEclipse(phase, false)
            if (lunarEclipse != null) {
                basicTitle = resources.getString(
                    if (lunarEclipse.isTotal)
                        R.string.total_lunar_eclipse
                    else if (lunarEclipse.isPartial)
                        R.string.partial_lunar_eclipse
                    else
                        R.string.penumbral_eclipse
                )
                // While an eclipse is found, tapping the basic data opens MoonActivity at the
                // eclipse's time2.
                findViewById<View>(R.id.basic_data)!!.setOnClickListener { v: View ->
                    openMoonActivity(
                        lunarEclipse,
                        context,
                        v
                    )
                }
                // A status prefix appears only when the current stage differs from the eclipse's
                // overall type. Example: during the partial stage of a total eclipse it reads
                // "currently partial". A partial eclipse in its partial stage gets no prefix, and
                // an annular one gets no penumbral prefix.
                val currentlyStatus: Int? = if (lunarEclipse.isPartialAt(time) && !lunarEclipse.isPartial)
                    R.string.partial
                else
                    (if (lunarEclipse.isPenumbralAt(time) && !lunarEclipse.isAnnular)
                        R.string.penumbral
                    else
                        null)
                if (null != currentlyStatus) {
                    val status = resources.getString(currentlyStatus)
                        .lowercase(Locale.getDefault())
                    sunContent.append(resources.getString(R.string.currently, status))
                }
                // The partial-stage percentage is capped at 99. Example: an obscured fraction of
                // 0.996 rounds to 100 and is shown as 99. The penumbral figure, from the umbra
                // fraction, is capped at 100.
                if (lunarEclipse.isPartialAt(time)) {
                    sunContent.append(' ')
                        .append(
                            resources.getString(
                                R.string.partial_percent,
                                min(99, (lunarEclipse.getObscuredFraction() * 100).roundToInt())
                            )
                        )
                        .append('\n')
                } else if (lunarEclipse.isPenumbralAt(time)) {
                    sunContent.append(' ')
                        .append(
                            resources.getString(
                                R.string.penumbral_percent,
                                min(100, (lunarEclipse.getUmbraFraction() * 100).roundToInt())
                            )
                        )
                        .append('\n')
                }
                // An annular eclipse gets a single bullet covering the whole window, middle ±
                // totalHalfWindow, with no stage label.
                if (lunarEclipse.isAnnular) {
                    val middle = lunarEclipse.timeMillis
                    val halfWindow = lunarEclipse.totalHalfWindow
                    val penumbralRange = formatRoundedRange(context, middle - halfWindow, middle + halfWindow, DateUtils.FORMAT_SHOW_TIME)
                    appendBullet(
                        sunContent, createColoredText(
                            context,
                            R.attr.eclipsePenumbral, penumbralRange
                        )
                    )
                } else {
                    // Ranges are laid out symmetrically about the maximum, from middle -
                    // totalHalfWindow to middle + totalHalfWindow. Each stop equals the next start,
                    // so the bullets tile the eclipse in order.
                    val middle = lunarEclipse.timeMillis
                    var start = middle - lunarEclipse.totalHalfWindow
                    var stop = middle - lunarEclipse.partialHalfWindow
                    var label = resources.getString(R.string.penumbral)
                    appendBullet(
                        sunContent, createColoredText(
                            context,
                            R.attr.eclipsePenumbral,
                            label + " " + formatRoundedRange(context, start, stop, DateUtils.FORMAT_SHOW_TIME) + "\n"
                        )
                    )

                    // Example with middle 12:00, total 3 h, partial 2 h, central 30 min half
                    // windows: penumbral 09:00–10:00, partial 10:00–11:30, total 11:30–12:30,
                    // partial 12:30–14:00, penumbral 14:00–15:00. When neither isPartial nor
                    // isTotal is set, only the two penumbral bullets are written, and the span
                    // middle ± partialHalfWindow is not listed.
                    if (lunarEclipse.isPartial) {
                        start = middle - lunarEclipse.partialHalfWindow
                        stop = middle + lunarEclipse.partialHalfWindow
                        label = resources.getString(R.string.partial)
                        appendBullet(
                            sunContent, createColoredText(
                                context,
                                R.attr.eclipsePartial,
                                label + " " + formatRoundedRange(context, start, stop, DateUtils.FORMAT_SHOW_TIME) + "\n"
                            )
                        )
                    } else if (lunarEclipse.isTotal) {
                        start = middle - lunarEclipse.partialHalfWindow
                        stop = middle - lunarEclipse.centralHalfWindow
                        label = resources.getString(R.string.partial)
                        appendBullet(
                            sunContent, createColoredText(
                                context,
                                R.attr.eclipsePartial,
                                label + " " + formatRoundedRange(context, start, stop, DateUtils.FORMAT_SHOW_TIME) + "\n"
                            )
                        )

                        start = middle - lunarEclipse.centralHalfWindow
                        stop = middle + lunarEclipse.centralHalfWindow
                        label = resources.getString(R.string.total)
                        appendBullet(
                            sunContent, createColoredText(
                                context,
                                R.attr.eclipseTotal,
                                label + " " + formatRoundedRange(context, start, stop, DateUtils.FORMAT_SHOW_TIME) + "\n"
                            )
                        )

                        start = middle + lunarEclipse.centralHalfWindow
                        stop = middle + lunarEclipse.partialHalfWindow
                        label = resources.getString(R.string.partial)
                        appendBullet(
                            sunContent, createColoredText(
                                context,
                                R.attr.eclipsePartial,
                                label + " " + formatRoundedRange(context, start, stop, DateUtils.FORMAT_SHOW_TIME) + "\n"
                            )
                        )
                    }

                    start = middle + lunarEclipse.partialHalfWindow
                    stop = middle + lunarEclipse.totalHalfWindow
                    label = resources.getString(R.string.penumbral)
                    // The last bullet has no trailing newline, so the block ends without an empty
                    // line.
                    appendBullet(
                        sunContent, createColoredText(
                            context,
                            R.attr.eclipsePenumbral,
                            label + " " + formatRoundedRange(context, start, stop, DateUtils.FORMAT_SHOW_TIME)
                        )
                    )
                }
            } else {
                basicTitle = resources.getString(R.string.basics_title)
                // Removes any eclipse listener left from an earlier update, so the plain phase
                // summary is not clickable.
                findViewById<View>(R.id.basic_data)!!.setOnClickListener(null)

                val phases = phase.listEvents(context, 0)

                // Each event name becomes a bold line. The eclipse check reads phaseType from the
                // whole list rather than from the loop element. When it applies, the same range
                // line follows every event name.
                for (type in phases) {
                    spanStart = sunContent.length
                    sunContent.append(MoonText.specialName(context, type))
                    spanEnd = sunContent.length
                    sunContent.setSpan(StyleSpan(Typeface.BOLD), spanStart, spanEnd, 0)
                    sunContent.append('\n')
                    val eclipse = phases.phaseType
                    if (eclipse != null && eclipse.isPenumbralAt(eclipse.time2)) {
                        val middle = eclipse.timeMillis
                        val halfWindow = eclipse.totalHalfWindow
                        sunContent.append(' ')
                            .append(formatRoundedRange(context, middle - halfWindow, halfWindow + middle, DateUtils.FORMAT_SHOW_TIME))
                            .append('\n')
                    }
                }

                // Rounded to four decimals, so a latitude closer to zero than 0.00005 counts as
                // zero. Latitude is also 0 before the first updateTimeAndPosition. In that case
                // the visible percentage and phase name are shown instead of coordinates.
                val lat = MiscUtils.roundDecimals(latitude.toDouble(), 4).toFloat()
                // current brightness
                val visibleFraction = (1 + cos(phase.positionAngle)) / 2.0
                if (lat != 0f) {
                    sunContent.append(
                        HandheldApp.formatCoordinates(
                            resources,
                            lat.toDouble(),
                            longitude.toDouble(),
                            1.0f
                        )
                            .toString().replace('\n', ' ')
                    )
                        .append('\n')
                } else {
                    sunContent.append(resources.getString(R.string.visible_label))
                        .append(' ')
                        .append(phase.describe(context, MoonPhase.DisplayMode.PRECISE_PERCENTAGE))
                        .append('\n')
                    sunContent.append(resources.getString(R.string.phase_label))
                        .append(' ')
                        .append(phase.describe(context, MoonPhase.DisplayMode.TEXT_ONLY))
                        .append('\n')
                }

                val lastPhase = MoonPhase2(context, phase, -1)
                // The previous phase event is used when its phaseValue is zero: before mid-cycle,
                // and at the full-moon minute, which MoonPhase2 does not count as previous.
                // Otherwise, before mid-cycle, the phase's own newMoonTime is used; past mid-cycle,
                // the search restarts a week before the previous event and takes the event
                // preceding that.
                val previousNew = if (phase.phase < 0.5 || lastPhase.phase == 0f)
                    (if (lastPhase.phase == 0f)
                        lastPhase.timeMillis
                    else
                        MoonPhase.timeOfPhase(0f, phase.timeMillis))
                else
                    MoonPhase2(
                        context,
                        MoonPhase(lastPhase.timeMillis - DateUtils.WEEK_IN_MILLIS),
                        -1
                    ).timeMillis

                sunContent.append(resources.getString(R.string.moon_age_label)).append(' ')
                // Age since the previous new moon, formatted without abbreviation. Example: a new
                // moon 3 days 4 hours before the rounded minute gives 273,600,000 ms.
                val elapsedAge = minute - previousNew
                sunContent.append(
                    DurationFormat.formatDuration(
                        elapsedAge,
                        resources,
                        DurationFormat.AbbreviationLevel.ABBREV_NONE,
                        true
                    )
                )
                    .append('\n')

                // spanEnd starts equal to spanStart, so when the "ago" line is skipped the
                // following bullet begins here and covers only the "in" line.
                spanStart = sunContent.length
                spanEnd = spanStart
                // The previous-phase line is left out when visibility rounds to 100%. Example:
                // 0.996 gives 99.6, which rounds to 100.
                if ((visibleFraction * 100).roundToInt() < 100) {
                    // lastPhase.timeMillis - minute is negative for the past event. Extra events
                    // on that phase's date that the list above does not already show follow after
                    // commas.
                    sunContent.append(
                        resources.getString(
                            R.string.ago,
                            resources.getString(lastPhase.getPhaseLabelRes()),
                            DurationFormat.formatDuration(
                                lastPhase.timeMillis - minute,
                                resources,
                                DurationFormat.AbbreviationLevel.ABBREV_MINUTES,
                                false
                            )
                        )
                    )
                        .append(formatEvents(context, lastPhase, phases))
                        .append('\n')

                    spanEnd = sunContent.length
                    sunContent.setSpan(
                        BulletSpan(bulletPadding),
                        spanStart, spanEnd, 0
                    )
                }

                val nextPhase = MoonPhase2(context, phase, 1)

                sunContent.append(
                    resources.getString(
                        R.string.`in`,
                        resources.getString(nextPhase.getPhaseLabelRes()),
                        DurationFormat.formatDuration(
                            nextPhase.timeMillis - minute,
                            resources,
                            DurationFormat.AbbreviationLevel.ABBREV_MINUTES,
                            false
                        )
                    )
                )
                    .append(formatEvents(context, nextPhase, phases))

                // Starts where the previous bullet ended, or at the position saved before the
                // skipped "ago" line, so the two bullets never overlap.
                spanStart = spanEnd
                spanEnd = sunContent.length
                sunContent.setSpan(
                    BulletSpan(bulletPadding),
                    spanStart, spanEnd, 0
                )
            }

            withContext(Dispatchers.Main) {
                (findViewById<View>(R.id.basic_title) as TextView).text = basicTitle
                (findViewById<View>(R.id.basic_data) as TextView).text = sunContent
            }

            // Clearing text and spans resets the builder after the Main block above has assigned
            // it, so the orbitals block starts empty.
            sunContent.clear()
            sunContent.clearSpans()
            val rightAscension = Math.toDegrees(moon.rightAscension)
            sunContent.append(resources.getString(R.string.right_ascension_label))
            if (prefs.getStringOrResource(
                    "right_asc_unit",
                    R.string.pref_right_asc_unit_default
                ) == "degrees"
            ) {
                // "degrees" prints the value with the degree sign; any other preference value
                // takes the hours-and-minutes branch.
                sunContent.append(String.format(LocationUtils.PLAIN_FORMAT, rightAscension, '\u00b0'))
            } else {
                // right ascension as hours and minutes
                val totalMinutes = (rightAscension * 1440.0 / 360.0).roundToInt()
                val hours = totalMinutes / 60
                val minutes = totalMinutes - hours * 60
                sunContent.append(' ')
                    .append(resources.getQuantityString(R.plurals.hour, hours, hours))
                    .append(' ')
                    .append(resources.getQuantityString(R.plurals.minute, minutes, minutes))
            }
            sunContent.append('\n')
                .append(resources.getString(R.string.declination_label))
                .append(
                    String.format(
                        LocationUtils.PLAIN_FORMAT,
                        Math.toDegrees(moon.declination),
                        '\u00b0'
                    )
                )
            // Float product rounded to a whole number. "%,d" inserts the default locale's grouping
            // separators. Example: with coefficient 1000.0, a distance of 2.0 prints as 2,000 in
            // an English locale.
            val distance = (moon.distance.toFloat() * distanceCoefficient).roundToInt()
            sunContent.append('\n')
                .append(resources.getString(R.string.distance_label))
                .append(String.format(" %,d ", distance))
                .append(distanceUnit)
                .append('\n')
            val distancePercent = 100 * moon.distanceRatio
            // Bullet bounds for this and the next two lines chain: each spanStart is the previous
            // spanEnd, so every bullet covers exactly one line.
            spanStart = sunContent.length
            if (compact == DurationFormat.AbbreviationLevel.ABBREV_ALL) {
                sunContent.append(resources.getString(R.string.distance_short, distancePercent))
            } else {
                sunContent.append(resources.getString(R.string.distance_long, distancePercent))
            }
            sunContent.append('\n')
            spanEnd = sunContent.length
            sunContent.setSpan(BulletSpan(bulletPadding), spanStart, spanEnd, 0)

            // Wide screens add an abbreviated weekday to the apsis dates.
            val apsisFlags = if (resources.getBoolean(R.bool.is_wide))
                DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_SHOW_WEEKDAY or DateUtils.FORMAT_SHOW_DATE or
                    DateUtils.FORMAT_ABBREV_WEEKDAY or DateUtils.FORMAT_ABBREV_MONTH
            else DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_ABBREV_MONTH

            // Uses the local calendar set to the resolved instant, not the field that may hold the
            // 0 marker. The result is rounded the same way as minute, so equal times compare
            // exactly.
            val apogee = MiscUtils.roundToUnit(
                MoonPhase.timeOfApsis(MoonPhase.Apsis.APOGEE, calendar),
                60L
            )
            // An apogee exactly at the current minute is described with "in" and a zero duration.
            sunContent.append(
                resources.getString(
                    if (apogee < minute) R.string.ago else R.string.`in`,
                    resources.getString(R.string.apogee),
                    DurationFormat.formatDuration(apogee - minute, resources, compact, false)
                )
            )
                .append(" (")
                .append(DateUtils.formatDateTime(context, apogee, apsisFlags))
                .append(")\n")
            spanStart = spanEnd
            spanEnd = sunContent.length
            sunContent.setSpan(BulletSpan(bulletPadding), spanStart, spanEnd, 0)

            val perigee = MiscUtils.roundToUnit(
                MoonPhase.timeOfApsis(MoonPhase.Apsis.PERIGEE, calendar),
                60L
            )
            sunContent.append(
                resources.getString(
                    if (perigee < minute) R.string.ago else R.string.`in`,
                    resources.getString(R.string.perigee),
                    DurationFormat.formatDuration(perigee - minute, resources, compact, false)
                )
            )
                .append(" (")
                .append(DateUtils.formatDateTime(context, perigee, apsisFlags))
                .append(")")
            spanStart = spanEnd
            spanEnd = sunContent.length
            sunContent.setSpan(BulletSpan(bulletPadding), spanStart, spanEnd, 0)

            // Without a location, libration is shown here. With one, the local block shows it
            // instead, so it appears only once either way.
            if (location == null) {
                val libration = moon.libration
                sunContent.append('\n')
                    .append(
                        resources.getString(
                            R.string.colon,
                            resources.getString(R.string.libration),
                            LocationUtils.formatCoordinates(resources, libration.y.toDouble(), libration.x.toDouble(), 2)
                        )
                    )
            }

            withContext(Dispatchers.Main) {
                (findViewById<View>(R.id.orbitals) as TextView).text = sunContent
            }

            sunContent.clear()
            sunContent.clearSpans()
            if (location == null) {
                basicTitle = resources.getString(R.string.local_title)
                sunContent.append(resources.getString(R.string.no_location_1))
                // The coloured link range comes from resource integers per translation. If it does
                // not fit the message, setSpan throws IndexOutOfBoundsException and the text stays
                // uncoloured.
                spanStart = resources.getInteger(R.integer.location_link_start)
                spanEnd = resources.getInteger(R.integer.location_link_end)
                try {
                    sunContent.setSpan(ForegroundColorSpan(basicColor), spanStart, spanEnd, 0)
                } catch (e: IndexOutOfBoundsException) {
                    // the link range doesn't fit this translation
                }
                val localData = findViewById<View>(R.id.local_data) as TextView
                // View properties and the click listener are changed on Main. The hand pointer is
                // set only on API 24 and above, where PointerIcon exists.
                withContext(Dispatchers.Main) {
                    localData.setTextIsSelectable(false)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        localData.pointerIcon = PointerIcon.getSystemIcon(
                            this@DataView.context, PointerIcon.TYPE_HAND
                        )
                    }
                    // Tapping the message opens the location flow: a permission request or
                    // location settings.
                    localData.setOnClickListener { v: View ->
                        openLocation(context, this@DataView, v)
                    }
                }
            } else {
                val localData = findViewById<View>(R.id.local_data) as TextView
                withContext(Dispatchers.Main) {
                    // Once a location exists, the link behaviour set in the no-location branch is
                    // removed again.
                    localData.setOnClickListener(null)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        localData.pointerIcon = null
                    }
                }
                val currentPlace = place
                // Uses the place name in the header only when the place reports one; otherwise the
                // generic local title.
                basicTitle = if (currentPlace != null && currentPlace.hasName()) {
                    resources.getString(R.string.data_title, place?.name)
                } else {
                    resources.getString(R.string.local_title)
                }
                sunContent.append(resources.getString(R.string.moon_altitude_label))
                    .append(
                        String.format(
                            LocationUtils.SIGNED_DEGREE_FORMAT,
                            Math.toDegrees(moon.altitude),
                            '\u00b0'
                        )
                    )
                sunContent.append('\n')
                    .append(resources.getString(R.string.moon_azimuth_label))
                    .append(LocationUtils.getCompassDirection(context, moon.azimuth))
                val libration = moon.libration
                sunContent.append('\n')
                    .append(
                        resources.getString(
                            R.string.colon,
                            resources.getString(R.string.libration),
                            LocationUtils.formatCoordinates(resources, libration.y.toDouble(), libration.x.toDouble(), 2)
                        )
                    )
            }

            withContext(Dispatchers.Main) {
                (findViewById<View>(R.id.local_header) as TextView).text = basicTitle
                (findViewById<View>(R.id.local_data) as TextView).text = sunContent
            }

            // Emptied before leaving Default so the same builder can collect the moon-activity
            // lines. With no location it stays empty and is assigned to hidden views at the end.
            sunContent.clear()
            sunContent.clearSpans()
        }

        // Runs on Main again, since withContext returns to the coroutine's own dispatcher.
        if (location == null) {
            findViewById<View>(R.id.activity_area)!!.visibility = View.GONE
            findViewById<View>(R.id.sun_area)!!.visibility = View.GONE
        } else {
            findViewById<View>(R.id.activity_area)!!.visibility = View.VISIBLE
            findViewById<View>(R.id.sun_area)!!.visibility = View.VISIBLE
            withContext(Dispatchers.Default) {
                // Keyed by event time, so lines come out in time order and two events at the same
                // millisecond keep only the first.
                val lines = TreeMap<Long, String>()
                var labelRes = 0
                var which = 0
                // Searches from yesterday, today and tomorrow relative to the displayed time, so
                // events on both sides of it are found. Per day there are zenith (π/2), nadir
                // (−π/2), and a rise and set pair that share one altitude and differ only in the
                // last argument, 2 or 3.
                for (i in -1..1) {
                    val day = i * DateUtils.DAY_IN_MILLIS + time
                    val moonEvents = arrayOf(
                        AstroEvent(Almanac.Moon::class.java, Math.PI / 2, day, location, 2),
                        AstroEvent(Almanac.Moon::class.java, -Math.PI / 2, day, location, 2),
                        AstroEvent(Almanac.Moon::class.java, -0.0145444099, day, location, 2),
                        AstroEvent(Almanac.Moon::class.java, -0.0145444099, day, location, 3)
                    )
                    // which picks formatTime's suffix: 1 adds the event altitude for zenith and
                    // nadir, and 0 adds the compass azimuth for rise and set.
                    moonEvents.forEachIndexed { index, event ->
                        when (index) {
                            0 -> {
                                which = 1
                                labelRes = R.string.zenith_label
                            }
                            1 -> {
                                which = 1
                                labelRes = R.string.nadir_label
                            }
                            else -> {
                                which = 0
                                labelRes = if (index == 2) R.string.moon_rise_label else R.string.moon_set_label
                            }
                        }
                        val eventTime = event.time
                        // only events within a day of the displayed time, without duplicates
                        if (abs(time - eventTime) < DateUtils.DAY_IN_MILLIS && !lines.containsKey(eventTime)) {
                            lines[eventTime] = resources.getString(labelRes) + "\t" +
                                formatTime(context, event, true, which)
                        }
                    }
                }
                sunContent.append(MiscUtils.joinIterable(lines.values, "\n"))
                val footer: String
                // For a manually set location, a footer naming the default zone's short name, with
                // daylight saving taken into account at the displayed instant, goes under both the
                // moon and sun lists.
                if (location.provider == "manual") {
                    val timeZone = calendar.timeZone
                    footer = resources.getString(
                        R.string.transitions_footer,
                        timeZone.getDisplayName(timeZone.inDaylightTime(calendar.time), TimeZone.SHORT)
                    )
                    sunContent.append('\n').append(footer)
                } else {
                    footer = ""
                }

                // Sun coordinates are always printed in degrees; the right-ascension unit
                // preference applies only to the moon.
                val sun: Almanac.Body = Almanac.Sun(time, location)
                basicDataLabel.append(resources.getString(R.string.right_ascension_label))
                    .append(
                        String.format(
                            LocationUtils.PLAIN_FORMAT,
                            Math.toDegrees(sun.rightAscension),
                            '\u00b0'
                        )
                    )
                basicDataLabel.append('\n')
                    .append(resources.getString(R.string.declination_label))
                    .append(
                        String.format(
                            LocationUtils.PLAIN_FORMAT,
                            Math.toDegrees(sun.declination),
                            '\u00b0'
                        )
                    )
                basicDataLabel.append('\n')
                    .append(resources.getString(R.string.sun_altitude_label))
                    .append(
                        String.format(
                            LocationUtils.SIGNED_DEGREE_FORMAT,
                            Math.toDegrees(sun.altitude),
                            '\u00b0'
                        )
                    )
                    .append('\n')
                    .append(resources.getString(R.string.sun_azimuth_label))
                    .append(LocationUtils.getCompassDirection(context, sun.azimuth))

                // Each sun event is searched once from the displayed time, with no ±1-day scan and
                // no within-a-day filter. Dawn and dusk use the preference altitude.
                val sunEvents = arrayOf(
                    AstroEvent(Almanac.Sun::class.java, Math.PI / 2, time, location, 2),
                    AstroEvent(Almanac.Sun::class.java, -Math.PI / 2, time, location, 2),
                    AstroEvent(Almanac.Sun::class.java, dawnDuskAltitude, time, location, 2),
                    AstroEvent(Almanac.Sun::class.java, dawnDuskAltitude, time, location, 3),
                    AstroEvent(Almanac.Sun::class.java, -0.0145444099, time, location, 2),
                    AstroEvent(Almanac.Sun::class.java, -0.0145444099, time, location, 3)
                )
                // Reuses the moon map. Here a plain assignment replaces an entry with the same
                // time, so a later index wins, unlike the containsKey check above.
                lines.clear()
                sunEvents.forEachIndexed { index, event ->
                    when (index) {
                        0 -> {
                            which = 1
                            labelRes = R.string.zenith_label
                        }
                        1 -> {
                            which = 1
                            labelRes = R.string.nadir_label
                        }
                        2, 3 -> {
                            which = 2
                            labelRes = if (index == 2) R.string.dawn else R.string.dusk
                        }
                        else -> {
                            which = 0
                            labelRes = if (index == 4) R.string.sun_rise_label else R.string.sun_set_label
                        }
                    }
                    lines[event.time] = resources.getString(labelRes) + "\t" +
                        formatTime(context, event, true, which)
                }
                basicDataLabel.append('\n').append(MiscUtils.joinIterable(lines.toSortedMap().values, "\n"))
                if (location.provider == "manual") {
                    basicDataLabel.append('\n').append(footer)
                }

                // Tab stops line up the time column after each label's tab. Example: a text size
                // of 42 px and a tab integer of 5 give a stop at 210 px.
                val textSize = resources.getDimension(R.dimen.data_text_font_size)
                val moonTab = TabStopSpan.Standard(
                    ceil((resources.getInteger(R.integer.data_moon_tab) * textSize).toDouble()).toInt()
                )
                sunContent.setSpan(moonTab, 0, sunContent.length, 0)
                val sunTab = TabStopSpan.Standard(
                    ceil((textSize * resources.getInteger(R.integer.data_sun_tab)).toDouble()).toInt()
                )
                basicDataLabel.setSpan(sunTab, 0, basicDataLabel.length, 0)
            }
        }

        (findViewById<View>(R.id.moon_activity) as TextView).text = sunContent
        (findViewById<View>(R.id.sun_content) as TextView).text = basicDataLabel
    }

    /**
     * Every caller shown passes includeTime as true, so a day word or date is always added. which
     * = 2 (dawn, dusk) adds no suffix.
     */
    private fun formatTime(
        context: Context,
        event: AstroEvent,
        includeTime: Boolean,
        which: Int
    ): String {
        val result = StringBuilder()

        val time = event.time
        // The same timestamp is passed three times so the resource format can refer to it in up to
        // three conversions.
        result.append(String.format(timeFormat, time, time, time))

        if (includeTime || !DateUtils.isToday(time)) {
            result.append(' ')

            // Day words are used only when the displayed time is today. Otherwise events are
            // always labelled with a date, even events on the displayed day.
            val sameDay = DateUtils.isToday(this.time)
            if (sameDay && DateUtils.isToday(time)) {
                result.append(resources.getString(R.string.today))
            } else if (time < System.currentTimeMillis()) { // In the past
                // Event one day before today gives "yesterday". The tomorrow branch below applies
                // the same test one day forward.
                if (sameDay && DateUtils.isToday(time + DateUtils.DAY_IN_MILLIS)) {
                    result.append(resources.getString(R.string.yesterday))
                } else {
                    result.append(DateUtils.formatDateTime(context, time,
                        DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_NO_YEAR or DateUtils.FORMAT_ABBREV_MONTH))
                }
            } else if (sameDay && DateUtils.isToday(time - DateUtils.DAY_IN_MILLIS)) {
                result.append(resources.getString(R.string.tomorrow))
            } else {
                result.append(DateUtils.formatDateTime(context, time,
                        DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_NO_YEAR or DateUtils.FORMAT_ABBREV_MONTH))
            }
        }

        // 0 appends the compass direction of the event position's azimuth. 1 appends
        // event.phaseAngle in signed degrees, followed by the altitude word.
        if (which == 0) {
            result.append(' ')
            result.append(resources.getString(R.string.at))
            result.append(LocationUtils.getCompassDirection(context, event.position.azimuth))
        } else if (which == 1) {
            result.append(' ')
            result.append(resources.getString(R.string.at))
            result.append(
                String.format(LocationUtils.SIGNED_DEGREE_FORMAT, Math.toDegrees(event.phaseAngle), '\u00b0')
            )
            result.append(' ')
            result.append(resources.getString(R.string.altitude))
        }
        return result.toString()
    }

    private fun formatEvents(
        context: Context,
        currentPhase: MoonPhase2,
        shownEvents: MoonPhase.PhaseList?
    ): CharSequence {
        // Lists events on the given phase's date that are not already shown for the current phase,
        // each after a comma. Returns an empty string when none remain.
        val events = MoonPhase(currentPhase.timeMillis).listEvents(context, 2)
        // Removes every event already listed for the current phase, so a special name is not
        // repeated in the ago/in lines. Example: events [A, B] with [A] already shown give ", B".
        if (shownEvents != null) events.removeAll(shownEvents)
        if (events.isEmpty()) return ""
        val sb = SpannableStringBuilder()
        for (e in events) sb.append(", ").append(MoonText.specialName(context, e))
        return sb
    }

    /**
     * A null or empty name leaves the title alone; otherwise the title is rebuilt from the current
     * time.
     */
    override fun onNameResolved(name: String?) {
        if (!TextUtils.isEmpty(name)) updateTitle()
    }

    /**
     * Order matters. The receiver, the time format and the distance settings must be ready before
     * the requestUpdate(0) at the end. That call has zero delay and does not touch the refresher
     * counter.
     */
    fun onStart() {
        if (DEBUG) Log.d("DataView", "onStart")
        val context = getContext()
        context.registerReceiver(timeTickReceiver, IntentFilter(Intent.ACTION_TIME_TICK))
        timeFormat =
            resources.getString(if (DateFormat.is24HourFormat(context)) R.string.time_format_24_hour else R.string.time_format_12_hour)
        val unit = prefs.getStringOrResource(
            "distance_unit",
            R.string.pref_distance_unit_default
        )
        // "km" and "miles" pick their own label and integer; any other stored value uses the auto
        // resources.
        if ("km" == unit) {
            distanceUnit = resources.getString(R.string.distance_unit_km)
            distanceCoefficient = resources.getInteger(R.integer.distance_coefficient_km)
                .toFloat()
        } else if ("miles" == unit) {
            distanceUnit = resources.getString(R.string.distance_unit_miles)
            distanceCoefficient = resources.getInteger(R.integer.distance_coefficient_miles)
                .toFloat()
        } else {
            distanceUnit = resources.getString(R.string.distance_unit_auto)
            distanceCoefficient = resources.getInteger(R.integer.distance_coefficient_auto)
                .toFloat()
        }
        // Example: a resource integer of 1,000,000 gives a coefficient of 6378.14.
        distanceCoefficient = 6.37814e9f / distanceCoefficient
        place = DeviceLocation.getInstance(context)

        updateTitle()
        val activity = host
        // The app bar is searched for through the host as an Activity. Tapping it opens the date
        // and time dialog for the current calendar value.
        if (activity is Activity) {
            val appBar = activity.findViewById<View?>(R.id.app_bar)
            if (null != appBar) appBar.setOnClickListener { v: View ->
                openDateTimeDialog(
                    activity,
                    this,
                    v
                )
            }
        }
        // Both flags read the same "red_filter" preference.
        nightMode = prefs.getBoolean("red_filter", false)
        redFilter = prefs.getBoolean("red_filter", false)
        requestUpdate(0)
    }

    /**
     * Place changes redraw at once and do not touch the refresher counter.
     */
    override fun onPlaceUpdated(newLocation: NamedPlace) {
        place = newLocation
        requestUpdate(0)
    }

    fun onStop() {
        if (DEBUG) Log.d("DataView", "onStop")
        val ctx = context
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException, for
            // example onStop without a previous onStart; that case is ignored.
            ctx.unregisterReceiver(timeTickReceiver)
        } catch (e: IllegalArgumentException) {
            // It's okay
        }
        if (null != activity) {
            val appBar = activity.findViewById<View?>(R.id.app_bar)
            if (null != appBar) appBar.setOnClickListener(null)
        }
        // Stops a pending or repeating update. The countPending flag and the counter are left as
        // they are.
        updateJob?.cancel()
    }

    fun onTimeReceived(intent: Intent) {
        if (DEBUG) Log.d(
            "DataView",
            "onReceive, intent = $intent"
        )
        val action = intent.action
        // Acts only while the clock is followed. updateWithTime(0, 0) keeps it that way: 0 is far
        // more than five minutes from now, so the calendar is set to 0. Cause 0 also increments
        // the counter.
        if ((Intent.ACTION_TIME_TICK == action || Intent.ACTION_TIME_CHANGED == action) && isTimeUnset) updateWithTime(
            0,
            0
        ) // update with current time
    }

    /**
     * Stores the position and picks between "follow the clock" and a fixed time. The counter is
     * incremented only for causes below 1000, since requestUpdate returns true.
     */
    fun updateTimeAndPosition(
        timestamp: Long,
        lat: Float,
        lon: Float,
        cause: Int
    ) {
        latitude = lat
        longitude = lon
        // times within five minutes of now count as the current time
        calendar.timeInMillis = if (abs(timestamp - System.currentTimeMillis()) < 300000L) 0L else timestamp
        updateTitle()
        if (requestUpdate(cause) && cause < 1000) {
            refresher.increment()
            countPending = true
        }
    }

    /**
     * Effective displayed time: the stored value, or the current clock while it is 0.
     */
    val time: Long
        get() {
            val timeInMillis = calendar.timeInMillis
            return if (0L == timeInMillis) System.currentTimeMillis() else timeInMillis
        }

    /**
     * Uses the small title style when the host's clock is 12-hour; the medium style for 24-hour or
     * when there is no host.
     */
    val titleStyle: Int
        get() {
            val host = host
            return if (host != null && !DateFormat.is24HourFormat(host.getApplicationContext()))
                R.style.SmallToolbarTitle
            else R.style.MediumToolbarTitle
        }

    fun shiftDay(
        days: Int
    ) {
        // Measured from the effective time, so stepping while following the clock starts from now.
        // Example: following the clock at 10:00, shiftDay(1) fixes tomorrow 10:00; shiftDay(-1)
        // then lands within five minutes of now and returns to following the clock. The 500 ms
        // cause coalesces rapid taps.
        updateWithTime(this.time + days * DateUtils.DAY_IN_MILLIS, 500)
        // Reports the time after the five-minute snap, so following the clock reports the current
        // clock value.
        host?.setTimestamp(this.time)
    }

    companion object {
        private const val DEBUG = false

        // DateUtils flags for the toolbar title, depending on screen size
        private fun titleDateFlags(res: Resources): Int {
            // Narrow screens get a numeric date. Wide screens that are neither extra large nor
            // landscape get abbreviated weekday and month. All other screens get the full weekday.
            val shown = DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_SHOW_DATE
            return if (!res.getBoolean(R.bool.is_wide)) shown or DateUtils.FORMAT_NUMERIC_DATE
            else if (!res.getBoolean(R.bool.is_xlarge) && !MiscUtils.isLandscape(res))
                shown or DateUtils.FORMAT_SHOW_WEEKDAY or DateUtils.FORMAT_ABBREV_WEEKDAY or DateUtils.FORMAT_ABBREV_MONTH
            else shown or DateUtils.FORMAT_SHOW_WEEKDAY
        }

        private fun openDateTimeDialog(activity: Activity, view: DataView, v: View) {
            // The raw calendar value goes into the extra, so 0 is passed while the clock is
            // followed. The result comes back to the activity with request code 3.
            val intent = Intent(activity, DateTimeDialog::class.java)
                .putExtra("name.raltelio.common.date_time_value", view.calendar.timeInMillis)
            activity.startActivityForResult(intent, 3)
        }

        private fun openMoonActivity(eclipse: Eclipse, context: Context, v: View) {
            val extras = Bundle()
            // The eclipse's time2 travels as a long extra on an ACTION_RUN intent to MoonActivity.
            extras.putLong("com.alrovik.moon.pro.android.eclipse_peak_time", eclipse.time2)
            context.startActivity(
                Intent(context, MoonActivity::class.java)
                    .setAction(Intent.ACTION_RUN)
                    .putExtras(extras)
            )
        }

        private fun openLocation(context: Context, view: DataView, v: View) {
            // Requests fine location only when it is not granted and no rationale is due.
            // Otherwise, granted or rationale due, it opens location settings, which needs the
            // context to be a FragmentActivity.
            if (!PermissionRequestor.helper.isPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)
                && !PermissionRequestor.isRationaleNeeded(view.prefs, Manifest.permission.ACCESS_FINE_LOCATION)
            ) {
                DeviceLocation.requestPermission(view.context)
            } else if (view.activity != null) {
                LocationSettingsFragment.launch(view.activity)
            }
        }
    }
}
