package app.eclipse

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * The list of lunar eclipses. It opens at the first eclipse not over by the time in the argument
 * `name.raltelio.common.date_time_value` (now when absent); a tap opens that eclipse's detail
 * through the view model's current eclipse.
 */
class EclipseFragment : Fragment() {

    private val viewModel: EclipseViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        RecyclerView(inflater.context).apply { layoutManager = LinearLayoutManager(inflater.context) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val list = view as RecyclerView
        val adapter = EclipseListAdapter(this)
        list.adapter = adapter
        val time = arguments?.getLong("name.raltelio.common.date_time_value", 0L)
            ?.takeIf { it != 0L } ?: System.currentTimeMillis()
        // While eclipses come in, the target stays at the top until the user scrolls.
        var following = savedInstanceState == null
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) following = false
            }
        })
        viewModel.eclipseList.observe(viewLifecycleOwner) { eclipses ->
            val target = eclipses.firstOrNull { it.timeMillis + it.totalHalfWindow >= time }
            if (following && target != null) {
                (list.layoutManager as LinearLayoutManager)
                    .scrollToPositionWithOffset(adapter.findPositionById(target.julianDay), 0)
            }
        }
    }
}
