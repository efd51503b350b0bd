/*
 * Keeps the eclipse list and preview images for a screen. First reading eclipseList starts a
 * background load of future eclipses, each appended on the main thread. When the list holds three
 * entries, past eclipses load and go in at the front. Every insert replaces the LiveData value
 * with an EclipseList.Change carrying the list and insert index. Preview bitmaps are rendered on
 * Dispatchers.Default and cached per eclipse, while local start and end times need the device
 * location.
 */
package app.eclipse

import android.app.Application
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PorterDuff
import android.util.Log

import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import app.bitmap.MiscUtils
import app.model.EclipseList
import app.moon.MoonGraphics
import app.moonphase.Eclipse

import com.alrovik.moon.android.R

import dev.raltelio.BaseApplication
import dev.raltelio.Loggable
import dev.raltelio.geo.DeviceLocation

import java.util.Date
import java.util.WeakHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

class EclipseViewModel(app: Application) : AndroidViewModel(app) {

    companion object : Loggable()

    private val application: Application = app
    /**
     * The lazy block starts the future-eclipse load before the LiveData exists, so the loading
     * side effect runs on the first read of this property.
     */
    val eclipseList: MutableLiveData<EclipseList> by lazy {
        loadFutureEclipses()
        MutableLiveData<EclipseList>()
    }
    val currentEclipse: MutableLiveData<Eclipse> = MutableLiveData<Eclipse>()
    private val previewDiameter: Int =
        app.resources.getDimensionPixelSize(R.dimen.eclipse_preview_diameter)
    /**
     * Receives future eclipses on a background coroutine and switches to Dispatchers.Main, so the
     * list is only changed on the main thread.
     */
    class FutureEclipseCollector(
        private val viewModel: EclipseViewModel
    ) : FlowCollector<Eclipse> {
        override suspend fun emit(value: Eclipse) {
            if (Loggable.debugLogging) Log.v(tag, "Collected ${value.julianDay} from futureEclipses: ${Date(value.timeMillis)}")
            withContext(Dispatchers.Main) {
                // On the first emission no value is set yet, so a fresh EclipseList is created.
                val eclipseList = viewModel.eclipseList.value ?: EclipseList()
                // The index is taken before the add, so for an empty list the item lands at 0 and
                // Change reports 0.
                val index = eclipseList.size
                eclipseList.add(index, value)
                viewModel.eclipseList.value = EclipseList.Change(eclipseList, index)
                // Past eclipses are loaded once the first batch of future ones is in
                if (eclipseList.size == 3) {
                    // The check is equality and the list only grows, so the past load starts once,
                    // on the third future eclipse.
                    viewModel.loadPastEclipses()
                }
            }
        }
    }

    class PastEclipseCollector(
        private val viewModel: EclipseViewModel
    ) : FlowCollector<Eclipse> {
        override suspend fun emit(value: Eclipse) {
            if (Loggable.debugLogging) Log.v(tag, "Collected ${value.julianDay} from pastEclipses: ${Date(value.timeMillis)}")
            withContext(Dispatchers.Main) {
                val eclipseList = viewModel.eclipseList.value ?: EclipseList()
                // Each past eclipse is put at index 0, ahead of all current entries, and Change
                // reports 0.
                eclipseList.add(0, value)
                viewModel.eclipseList.value = EclipseList.Change(eclipseList, 0)
            }
        }
    }

    /**
     * Weak keys let an entry drop once its Eclipse is no longer referenced elsewhere; lookups rely
     * on Eclipse's equals and hashCode.
     */
    private val bitmapCache = WeakHashMap<Eclipse,MutableLiveData<Bitmap>>()
    /**
     * Uses viewModelScope's context, so these jobs are cancelled with the ViewModel but run on
     * Dispatchers.Default.
     */
    private val scope: CoroutineScope = CoroutineScope(viewModelScope.coroutineContext + Dispatchers.Default)
    fun getEclipseImage(eclipse: Eclipse): MutableLiveData<Bitmap> {
        // On a miss, an empty LiveData is cached and returned at once; postValue fills it later
        // because rendering runs off the main thread.
        return bitmapCache[eclipse] ?: MutableLiveData<Bitmap>().also {
            bitmapCache[eclipse] = it
            scope.launch {
                it.postValue(renderEclipseBitmap(eclipse.timeMillis))
            }
        }
    }

    private val preferences: SharedPreferences = BaseApplication.getPreferences(app)

    private fun loadFutureEclipses() {
        scope.launch {
            EclipseLiveDataFactory(this@EclipseViewModel.application, forward = true).createList(
                FutureEclipseCollector(this@EclipseViewModel)
            )
        }
    }

    private fun loadPastEclipses() {
        scope.launch {
            EclipseLiveDataFactory(this@EclipseViewModel.application, forward = false).createList(
                PastEclipseCollector(this@EclipseViewModel)
            )
        }
    }

    private fun getLocation() = DeviceLocation.getInstance(application).getLocation()

    private fun renderEclipseBitmap(time: Long): Bitmap {
            val graphics = MoonGraphics(application, time)
            val bitmap = graphics.drawMoon(previewDiameter)
            // With the red_filter preference on, MULTIPLY tints the rendered moon with the
            // red_full color.
            if (preferences.getBoolean("red_filter", false)) {
                Canvas(bitmap).drawColor(
                    ResourcesCompat.getColor(
                        application.resources,
                        R.color.red_full,
                        application.theme
                    ), PorterDuff.Mode.MULTIPLY
                )
            }
            return bitmap
    }

    /**
     * Returns null when no location is available; otherwise both local times go through
     * roundToUnit with unit 60L.
     */
    fun computeEclipseTimes(eclipse: Eclipse): Pair<Long, Long>? {
        val location = getLocation()
        return if (location != null) Pair(
                MiscUtils.roundToUnit(eclipse.getLocalStart(location), 60L),
                MiscUtils.roundToUnit(eclipse.getLocalEnd(location), 60L)
        ) else null
    }
}
