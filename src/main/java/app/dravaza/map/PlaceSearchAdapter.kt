/*
 * Suggests placemarks as the user types into a SearchView and opens the map on the chosen place.
 * The placemark DAO loads in the background, and the filter provider then runs a substring query
 * whose cursor fills the single-line rows. Submitting text or tapping a suggestion finds a
 * placemark on the IO scope and passes it to launchMoonView, which turns its size and coordinates
 * into the extras for MoonActivity. Until the DAO has loaded, every lookup returns null and
 * nothing opens.
 */
package app.dravaza.map

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.PointF
import android.app.Activity
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.cursoradapter.widget.SimpleCursorAdapter
import androidx.lifecycle.lifecycleScope
import app.bitmap.PrefsWrapper
import app.ui.MessageDialogBuilder
import com.alrovik.moon.android.R
import com.alrovik.moon.pro.android.MoonActivity
import data.PlacemarkDao
import dev.raltelio.Loggable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min

/**
 * Shows matching placemarks while the user types a search term into a [SearchView],
 * and jumps to the matching placemark in [MoonActivity] when the user chooses it.
 *
 * @param activity  Host activity, also used as the adapter's context.
 */
class PlaceSearchAdapter(val activity: AppCompatActivity) :
    SimpleCursorAdapter(
        activity, android.R.layout.simple_list_item_1, null,
        arrayOf("single_line"), intArrayOf(android.R.id.text1), 0
    ), SearchView.OnQueryTextListener, SearchView.OnSuggestionListener {

    private val window = activity.window
    /**
     * Joins the activity's lifecycle job with the IO dispatcher, so database work runs off the
     * main thread and is cancelled when the activity is destroyed.
     */
    private val scope = CoroutineScope(activity.lifecycleScope.coroutineContext + Dispatchers.IO)
    private var database: PlacemarkDao? = null

    init {
        scope.launch {
            // Until this assignment finishes, database is null, so queries return no cursor and
            // submits do nothing.
            database = StaticDatabase.getDatabase(activity).placemarkDao
        }
        // CursorAdapter calls this provider on its filter thread for each constraint; the cursor's
        // _id column later becomes the item id.
        setFilterQueryProvider {
            queryPlaces(it)
        }
    }

    private fun queryPlaces(constraint: CharSequence): Cursor? {
        // The surrounding % wildcards give a substring match, so "rim" matches any name that
        // contains it.
        return database?.searchSuggestions("%$constraint%")
    }

    private fun openPlaceAt(position: Int) {
        // Negative ids are ignored; a null database passes null on, and launchMoonView then opens
        // a default view with zoom 6 and spin 0.
        if (position > -1) launchMoonView(activity, database?.findById(position))
    }

    override fun onSuggestionSelect(position: Int): Boolean {
        return false
    }

    override fun onQueryTextChange(newText: String?): Boolean {
        return false
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        scope.launch {
            // An exact name match wins; otherwise the first substring match is opened by the id in
            // column 0.
            val placemark = database?.findByName(query ?: "")
            if (placemark != null) {
                launchMoonView(activity, placemark)
            } else {
                val cursor = database?.searchSuggestions("%$query%")
                cursor?.use { c ->
                    if (c.count > 0) {
                        c.moveToFirst()
                        openPlaceAt(c.getInt(0))
                    } else {
                        // The dialog has to be shown on the main thread, so this branch leaves the
                        // IO dispatcher.
                        withContext(Dispatchers.Main) {
                            MessageDialogBuilder(activity).setMessage(R.string.not_found)
                                .setPositiveButton(R.string.ok, null).create().show()
                        }
                    }
                }
            }
        }
        return true
    }

    override fun onSuggestionClick(position: Int): Boolean {
        if (Loggable.debugLogging) Log.d(tag, "onSuggestionClick: $position")
        // getItemId returns this row's _id value, which is then used as the placemark id.
        val placeId = getItemId(position).toInt()
        scope.launch {
            openPlaceAt(placeId)
            withContext(Dispatchers.Main) {
                // Hides the soft keyboard after the place has been opened.
                WindowInsetsControllerCompat(window, window.decorView).apply {
                    hide(WindowInsetsCompat.Type.ime())
                }
            }
        }
        return true
    }

    companion object : Loggable() {
        /**
         * Opens [MoonActivity] and positions the map on the given placemark.
         *
         * @param placemark  Location where the view will be centered.
         */
        fun launchMoonView(context: Context?, placemark: Placemark?) {
            val zoom = placemark?.zoom ?: 1f // zoom factor
            // Bigger places get a smaller zoom. A diameter of 0 gives 9.5, which is capped to 6. A
            // diameter of 100 gives 9.5 − ln 101 ≈ 4.88, so with a placemark zoom of 1 the target
            // is 4.88. The placemark's own zoom is always kept as the lower bound.
            val featureZoom =  // expected zoom factor to show the entire placemark
                9.5f - ln(((placemark?.diameter ?: 0f) + 1).toDouble()).toFloat()
            val targetZoom = max(zoom, min(6f, featureZoom))
            val prefs = context?.let { PrefsWrapper(it) }
            val horizontal = prefs?.getBoolean("view_invert_h", false) == true
            val vertical = prefs?.getBoolean("view_invert_v", false) == true
            val flipScale = PointF(if (horizontal) -1f else 1f, if (vertical) -1f else 1f)

            // Longitude is negated when horizontal inversion is on, so the spin matches the
            // mirrored view.
            val intent = Intent(context, MoonActivity::class.java)
                .putExtra("com.alrovik.moon.pro.android.spin_x", flipScale.x * (placemark?.centerLon ?: 0f))
                .putExtra("com.alrovik.moon.pro.android.spin_y", placemark?.centerLat ?: 0f)
                .putExtra("com.alrovik.moon.pro.android.zoom", targetZoom)
                .putExtra("com.alrovik.moon.pro.android.place_name", placemark?.name)
            // Starting an activity from a non-Activity context, such as the Application, needs a
            // new task.
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context?.startActivity(intent)
        }
    }
}
