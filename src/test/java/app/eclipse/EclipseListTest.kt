package app.eclipse

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.moonphase.Eclipse
import com.alrovik.moon.android.R
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EclipseListTest {
    private val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        .also { it.get().setTheme(R.style.MoonBase) }.setup()
    private val activity: AppCompatActivity = controller.get()

    /** Stops the view model's eclipse search with the activity. */
    @After
    fun tearDown() {
        controller.destroy()
    }

    @Test
    fun listOpensAtTheComingEclipseAndATapSelectsIt() {
        activity.supportFragmentManager.beginTransaction()
            .add(android.R.id.content, EclipseFragment()).commitNow()
        val list = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as RecyclerView
        // The eclipses are computed in the background; the rows come in on the main thread.
        // Past eclipses come in above the coming ones once three of those are in.
        for (i in 0 until 600) {
            shadowOf(Looper.getMainLooper()).idle()
            if ((list.adapter?.itemCount ?: 0) > 6) break
            Thread.sleep(50)
        }
        // A short window, so that the rows above the coming eclipse are out of sight.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 200)
        val layout = list.layoutManager as LinearLayoutManager
        val row = layout.findViewByPosition(layout.findFirstVisibleItemPosition())!!
        val description = row.findViewById<TextView>(R.id.description)!!.text.toString()
        assertTrue(description, description.contains("lunar eclipse"))

        row.performClick()
        val selected = ViewModelProvider(activity)[EclipseViewModel::class.java].currentEclipse.value
        val now = System.currentTimeMillis()
        val items = (list.adapter as EclipseListAdapter).items!!
        assertTrue(items.first().timeMillis < now)
        assertSame(items.first { it.timeMillis + it.totalHalfWindow > now }, selected)
    }

    @Test
    fun pastSearchEndsAtItsSpan() {
        val found = ArrayList<Eclipse>()
        runBlocking {
            withTimeout(120000) { EclipseLiveDataFactory(activity.application, false).createList(FlowCollector { found.add(it) }) }
        }
        // Eclipses come less than half a year apart, so the earliest lies in the first half year of
        // the factory's ten; none is found twice.
        val years = (System.currentTimeMillis() - found.last().timeMillis) / 31557600000.0
        assertTrue("$years", years > 9.5 && years < 10)
        assertEquals(found.size, found.distinctBy { it.timeMillis }.size)
    }

    @Test
    fun rowsGiveEachEclipseTypeItsOwnMagnitude() {
        val viewModel = ViewModelProvider(activity)[EclipseViewModel::class.java]
        fun describe(year: Int, month: Int, day: Int, hour: Int, minute: Int): String {
            val view = activity.layoutInflater.inflate(R.layout.eclipse_list_item, null)
            val time = DateTime(year, month, day, hour, minute, DateTimeZone.UTC).millis
            EclipseViewHolder(view, viewModel, activity).bind(Eclipse.eclipseAt(time, true))
            return view.findViewById<TextView>(R.id.description)!!.text.toString().lines().first()
        }
        // Published magnitudes are 0.956 (penumbral, 2024-03-25) and 0.085 (umbral, 2024-09-18).
        assertEquals("Penumbral lunar eclipse (95% in the penumbra)", describe(2024, 3, 25, 7, 13))
        assertEquals("Partial lunar eclipse (8% in the umbra)", describe(2024, 9, 18, 2, 44))
    }
}
