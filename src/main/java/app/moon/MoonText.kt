package app.moon

import android.content.Context
import android.graphics.Color
import android.location.Location
import android.text.Spannable
import android.text.SpannableString
import app.moonphase.Almanac
import app.moonphase.AstroEvent
import app.moonphase.MoonPhase
import app.ui.TimeFormatter
import com.alrovik.moon.android.R
import dev.raltelio.geo.DeviceLocation
import java.util.Calendar
import kotlin.math.cos

/**
 * Short texts about the moon for widgets and notifications.
 */
object MoonText {
    /** Altitude of the upper limb at rise and set, with refraction: -0.8333 degrees in radians. */
    private const val HORIZON = -0.0145444099

    /** The name of a special event (a string resource), ready for a highlight span. */
    @JvmStatic
    fun specialName(context: Context, res: Int): Spannable = SpannableString(context.getText(res))

    /**
     * Moonrise and moonset around the phase's time at the device's place, the earlier first, one
     * per line; empty without a place. [flags] are TimeFormatter's time flags.
     */
    @JvmStatic
    fun moonRiset(context: Context, phase: MoonPhase, flags: Int): CharSequence {
        val location = DeviceLocation.getInstance(context).location ?: return ""
        val rise = AstroEvent(Almanac.Moon::class.java, HORIZON, phase.timeMillis, location, 2)
        val set = AstroEvent(Almanac.Moon::class.java, HORIZON, phase.timeMillis, location, 3)
        return riseSet(context, flags, rise.time, set.time, R.string.moonrise, R.string.moonset)
    }

    /** Sunrise and sunset around now at the device's place, as [moonRiset] gives the moon's. */
    @JvmStatic
    fun sunRiset(context: Context): CharSequence {
        val location: Location = DeviceLocation.getInstance(context).location ?: return ""
        val now = System.currentTimeMillis()
        val rise = AstroEvent(Almanac.Sun::class.java, HORIZON, now, location, 0)
        val set = AstroEvent(Almanac.Sun::class.java, HORIZON, now, location, 1)
        return riseSet(context, 0, rise.time, set.time, R.string.sunrise, R.string.sunset)
    }

    private fun riseSet(context: Context, flags: Int, rise: Long, set: Long, riseRes: Int, setRes: Int): CharSequence {
        val formatter = TimeFormatter(context)
        val calendar = Calendar.getInstance()
        fun line(res: Int, time: Long): String {
            calendar.timeInMillis = time
            return context.getString(res) + " " + formatter.formatCalendarTime(calendar, flags)
        }
        return if (rise <= set) line(riseRes, rise) + "\n" + line(setRes, set)
        else line(setRes, set) + "\n" + line(riseRes, rise)
    }

    /**
     * The logo colour for a phase (0 new, 0.5 full): the surface colour, cheese yellow when
     * [cheese] is set, dimmed as less of the disk is lit.
     */
    @JvmStatic
    fun colorFor(phase: Double, cheese: Boolean): Int {
        val lit = 0.5f + 0.5f * (1 - cos(2 * Math.PI * phase).toFloat()) / 2
        val base = if (cheese) 0xF0D25A else 0xE0E0E0
        return Color.rgb(
            ((base shr 16 and 0xff) * lit).toInt(),
            ((base shr 8 and 0xff) * lit).toInt(),
            ((base and 0xff) * lit).toInt())
    }
}
