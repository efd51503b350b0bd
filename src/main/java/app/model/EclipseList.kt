package app.model

import app.moonphase.Eclipse

/** Lunar eclipses in time order, as the eclipse list screen shows them. */
open class EclipseList : ArrayList<Eclipse>() {
    /** The list after one eclipse was put in at [index]. */
    class Change(list: EclipseList, val index: Int) : EclipseList() {
        init {
            addAll(list)
        }
    }
}
