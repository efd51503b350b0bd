/*
 * Shows a list of events whose rows come from EventRowAdapter, and redraws it whenever it may be
 * stale. Refreshes come only while the fragment is started: from onStart itself, from EventUpdate
 * posts on the default EventBus, and from time-change callbacks delivered by the ticker receiver.
 * The view binding is inflated in onCreateView, which also sets the section labels and attaches
 * the adapter, while prefs is built as soon as a context exists in onAttach.
 */
package app.dravaza.notif

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.ListFragment
import com.alrovik.moon.android.R
import app.ui.binding.NotifMgmtFragmentBinding
import dev.raltelio.Loggable
import events.EventUpdate
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import app.time.TimeChangeReceiver
import app.time.TimeChangeReceiver.TimeChangeListener
import app.bitmap.PrefsWrapper

class EventListFragment : ListFragment(),
    TimeChangeListener {
    private var binding: NotifMgmtFragmentBinding? = null
    private var prefs: PrefsWrapper? = null
    /**
     * Created with the fragment and reused across every start/stop cycle; it reports time changes
     * to onTimeChanged on this fragment.
     */
    private val ticker: TimeChangeReceiver = TimeChangeReceiver(this, 65535)

    override fun onAttach(context: Context) {
        super.onAttach(context)
        prefs = PrefsWrapper(context)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = NotifMgmtFragmentBinding.inflate(layoutInflater).also { b ->
            b.ongoingHeader.label.setText(R.string.ongoing_area_title)
            b.phaseRow.label.setText(R.string.ongoing_phase_title)
            b.eclipseRow.label.setText(R.string.ongoing_eclipse_title)
            b.eventHeader.label.setText(R.string.event_area_title)
            b.list.isVerticalScrollBarEnabled = true
        }
        // The hard cast means only NotifMgmtActivity can host this fragment; any other activity
        // throws ClassCastException here.
        listAdapter = EventRowAdapter(requireActivity() as NotifMgmtActivity)
        return binding?.root
    }

    override fun onStart() {
        super.onStart()
        if (Loggable.debugLogging) Log.d(tag, "onStart")
        (listAdapter as? EventRowAdapter)?.notifyDataSetChanged()
        // Registering here and unregistering in onStop keeps bus events and time ticks from
        // reaching the list while it is not started.
        EventBus.getDefault().register(this)
        ticker.startListening(context)
    }

    @Subscribe
    fun onEvent(u: EventUpdate) {
        if (Loggable.debugLogging) Log.d(tag, "onEvent")
        (listAdapter as? EventRowAdapter)?.notifyDataSetChanged()
    }

    override fun onStop() {
        ticker.stopListening(context)
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    fun getBinding(): NotifMgmtFragmentBinding? {
        return binding
    }

    override fun onTimeChanged(action: String, intentExtras: Bundle) {
        if (Loggable.debugLogging) Log.d(
            tag, "onTimeChanged"
        )
        (listAdapter as? EventRowAdapter)?.notifyDataSetChanged()
    }

    companion object : Loggable()
}
