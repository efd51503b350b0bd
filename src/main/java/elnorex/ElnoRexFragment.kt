/*
 * Shows a dialog fragment with detail for an eclipse located from a timestamp passed under
 * "peak_time". newInstance stores the argument, and onCreateView finds the VisualizationView.
 * onActivityCreated then calls loadEclipse, which fills the phase, eclipse and calendar fields
 * that updateDateTitle reads, so that order must hold before onStart. The action-bar subtitle
 * shows the date or date range, plus the observer time in the accent colour when the view's
 * indicator is shown. It is refreshed on layout changes and on each minute tick received between
 * onStart and onStop. onAttach and onDetach swap the home indicator between a back arrow and a
 * menu icon, tinted when the "red_filter" preference is set.
 */
package elnorex

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.format.DateUtils
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.DialogFragment
import app.dravaza.eclipse.detail.VisualizationView
import com.alrovik.moon.android.R
import dev.raltelio.BaseApplication
import dev.raltelio.geo.DeviceLocation
import app.eclipse.EclipseViewHolder
import java.util.Calendar
import app.moonphase.Eclipse
import app.moonphase.MoonPhase
import org.joda.time.DateTime
import app.ui.TimeFormatter
import app.zone.DefaultTimeZoneProvider
import app.bitmap.MiscUtils
import app.bitmap.PrefsWrapper

class ElnoRexFragment : DialogFragment() {

    /**
     * visView is set in onCreateView and the other fields in loadEclipse; reading any of them
     * earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var visView: VisualizationView
    private lateinit var phase: MoonPhase
    private lateinit var eclipse: Eclipse
    private lateinit var startCal: Calendar
    private lateinit var endCal: Calendar

    companion object {
        @JvmStatic
        fun newInstance(peakTime: Long) = ElnoRexFragment().apply {
            arguments = Bundle().apply {
                putLong("peak_time", peakTime)
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // With no arguments bundle, the timestamp falls back to 0.
        val eclipseFindTime = arguments?.getLong("peak_time") ?: 0L
        loadEclipse(eclipseFindTime)
        // The subtitle depends on the view's indicator and observer time, so it is rebuilt after
        // each layout change.
        visView.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> updateDateTitle() }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        (activity as? AppCompatActivity)?.let {
            val upArrow = ResourcesCompat.getDrawable(it.resources, R.drawable.ic_arrow_left_white_24, null)
            upArrow!!.let { rawDrawable ->
                val upArrowDrawable = DrawableCompat.wrap(rawDrawable)
                // Under the red filter the arrow takes the red text colour; otherwise it is tinted
                // white.
                val color = if (PrefsWrapper(it).getBoolean("red_filter", false)) {
                    it.resources.getColor(R.color.red_text_primary)
                } else {
                    Color.WHITE
                }
                DrawableCompat.setTint(upArrowDrawable, color)
                it.supportActionBar?.setHomeAsUpIndicator(upArrowDrawable)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call onCreateOptionsMenu is not invoked for the fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (BaseApplication.debugState.enabled) Log.d("EclipseListFragment", "onCreateOptionsMenu")
        // Removes the items already in the shared menu, so none show while this fragment is
        // displayed.
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.eclipse_detail_fragment, container, false)
        visView = v.findViewById<VisualizationView>(R.id.visualization)!!
        return v
    }

    override fun onDetach() {
        // Restores the menu icon that onAttach replaced, tinting it red_full only when the red
        // filter is on and leaving it untinted otherwise.
        val bar = (activity as AppCompatActivity).supportActionBar
        bar?.let {
            it.subtitle = null
            val icon = ResourcesCompat.getDrawable(resources, R.drawable.ic_menu_white_24, null)
            icon!!.let { rawIcon ->
                val rawDrawable = DrawableCompat.wrap(rawIcon)
                if (PrefsWrapper(requireContext()).getBoolean("red_filter", false)) {
                    DrawableCompat.setTint(rawDrawable, ResourcesCompat.getColor(resources, R.color.red_full, null))
                }
                it.setHomeAsUpIndicator(rawDrawable)
            }
        }
        super.onDetach()
    }

    override fun onStart() {
        super.onStart()
        activity?.let {
            // The title becomes the first entry of listEvents; a null or empty result leaves the
            // title unchanged.
            val times = phase.listEvents(it, 1)
            times?.let {
                val peakTime = times.firstOrNull()
                peakTime?.let {
                    it.let(activity!!::setTitle)
                }
            }
            val location = DeviceLocation.getInstance(activity!!)
            visView.applyLocation(location)
            updateDateTitle()
            // TIME_TICK is delivered once a minute and only to receivers registered at runtime, so
            // registration here is paired with unregistration in onStop.
            activity?.registerReceiver(timeTickReceiver, IntentFilter("android.intent.action.TIME_TICK"))
        }
    }

    override fun onStop() {
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver was never
            // registered, for example when onStart found no activity. The exception is swallowed.
            activity?.unregisterReceiver(timeTickReceiver)
        } catch (e: IllegalArgumentException) {
            // ignore
        }
        super.onStop()
    }

    private val timeTickReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateDateTitle()
            visView.requestLayout()
        }
    }

    fun updateDateTitle() {
        // Map the various cases to formatting flags.
        val res = resources
        // Every case starts from weekday display plus the flags that EclipseViewHolder.paddingFor
        // returns for these resources.
        var formatFlags = DateUtils.FORMAT_SHOW_WEEKDAY or EclipseViewHolder.paddingFor(res)
        // Only the day-of-month fields are compared. A start on day 14 at 22:30 and an end on day
        // 15 at 01:10 take the range branch.
        val dateString = when {
            (startCal.get(Calendar.DATE) == endCal.get(Calendar.DATE)) -> {
                // same day
                if (res.getBoolean(R.bool.is_small)) {
                    // small screens, abbreviate everything
                    formatFlags = formatFlags or DateUtils.FORMAT_ABBREV_ALL
                } else if (!res.getBoolean(R.bool.is_wide)) {
                    // medium screens, abbreviated weekday
                    formatFlags = formatFlags or DateUtils.FORMAT_ABBREV_WEEKDAY
                }
                // wide screens, no abbreviation
                MiscUtils.capitalize(DateUtils.formatDateTime(BaseApplication.instance, eclipse.timeMillis, formatFlags))
            }
            else -> {
                // different days
                if (!res.getBoolean(R.bool.is_wide)) {
                    // abbreviated for small and medium screens
                    formatFlags = formatFlags or DateUtils.FORMAT_ABBREV_ALL
                }
                // Formats the whole window from startCal to endCal as a single range string.
                MiscUtils.capitalize(
                    DateUtils.formatDateRange(
                        BaseApplication.instance,
                        startCal.timeInMillis, endCal.timeInMillis, formatFlags
                    )
                )
            }
        }
        // A spannable builder lets the appended observer time be coloured separately from the
        // date.
        val ssb = SpannableStringBuilder(dateString)
        if (visView.isIndicatorVisible()) {
            // The coloured span starts before the separating space and runs to the end of the
            // string.
            val beginOffset = ssb.length
            ssb.append(' ')
                .append(TimeFormatter(activity).formatTime(DateTime(visView.observerTime, DefaultTimeZoneProvider.current())))
            val spanColor = visView.resolveThemeColor(R.attr.colorAccent)
            ssb.setSpan(ForegroundColorSpan(spanColor), beginOffset, ssb.length, 0)
        }
        (activity as AppCompatActivity).supportActionBar?.subtitle = ssb
    }

    fun loadEclipse(timestamp: Long) {
        val location = DeviceLocation.getInstance(requireActivity()).location
        // The phase is built from the given timestamp and the device's current location; the
        // eclipse is then searched from that phase.
        phase = MoonPhase(timestamp, location)
        eclipse = Eclipse.findEclipse(phase, true)
        visView.setPhase(phase)
        // The window is centred on the eclipse time. With a half window of 3,600,000 ms, startCal
        // is one hour before timeMillis and endCal one hour after.
        startCal = MiscUtils.calendarOf(eclipse.timeMillis - eclipse.totalHalfWindow)
        endCal = MiscUtils.calendarOf(eclipse.timeMillis + eclipse.totalHalfWindow)
    }
}
