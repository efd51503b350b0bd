package app.eclipse

import android.app.Application
import android.text.format.DateUtils
import app.moonphase.Eclipse
import app.moonphase.MoonPhase
import app.moonphase.MoonPhase2
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.yield

/**
 * Finds the lunar eclipses of the next ([forward]) or the past [YEARS] years, nearest first. An
 * eclipse still under way counts as a future one.
 */
class EclipseLiveDataFactory(private val app: Application, private val forward: Boolean) {

    suspend fun createList(collector: FlowCollector<Eclipse>) {
        val now = System.currentTimeMillis()
        val direction = if (forward) 1 else -1
        val limit = now + direction * YEARS * YEAR_MILLIS
        // Forward starts before now so that an eclipse whose full moon just passed is found.
        var time = if (forward) now - LONGEST_HALF_WINDOW else now
        while (if (forward) time < limit else time > limit) {
            yield()
            val syzygy = MoonPhase2(app, MoonPhase(time), direction)
            // The next search starts a day past this syzygy, so that it is not found again.
            time = syzygy.timeMillis + direction * DateUtils.DAY_IN_MILLIS
            if (syzygy.phase != 0.5f) continue
            val eclipse = Eclipse.findEclipse(MoonPhase(syzygy.timeMillis), true) ?: continue
            if ((eclipse.timeMillis + eclipse.totalHalfWindow > now) == forward) collector.emit(eclipse)
        }
    }

    companion object {
        const val YEARS = 10
        private const val YEAR_MILLIS = 31557600000L
        /** Longer than half of any penumbral eclipse. */
        private const val LONGEST_HALF_WINDOW = 4 * DateUtils.HOUR_IN_MILLIS
    }
}
