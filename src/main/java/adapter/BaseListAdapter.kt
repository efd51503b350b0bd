package adapter

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.RecyclerView
import app.model.EclipseList

/** A RecyclerView adapter over the latest list a LiveData holds. */
abstract class BaseListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var items: EclipseList? = null
        private set

    override fun getItemCount() = items?.size ?: 0

    /** Shows each new list; a [EclipseList.Change] is shown as one inserted item. */
    fun observe(data: LiveData<EclipseList>, owner: LifecycleOwner) {
        data.observe(owner) { list ->
            val old = items
            items = list
            if (list is EclipseList.Change && old != null) {
                notifyItemInserted(list.index)
            } else {
                notifyDataSetChanged()
            }
        }
    }
}
