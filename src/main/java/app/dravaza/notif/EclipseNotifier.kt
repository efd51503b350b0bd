/*
 * Shows, refreshes and clears a high-priority notification while a lunar eclipse is under way.
 * When there is no eclipse, it instead sets an exact alarm for the start of the eclipse found near
 * the coming full moon. Each time the notification is drawn, the receiver sets itself to fire
 * again one minute later, so the text keeps updating until the eclipse ends or the user swipes it
 * away. A swipe stores that eclipse's julianDay in preferences, and onReceive then treats that
 * eclipse as absent. onNotifyChanged and refreshNotification apply setting changes: they clear the
 * stored dismissal, start or stop location updates, and send a refresh broadcast back to
 * onReceive.
 */
package app.dravaza.notif

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.location.Location
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES.N
import android.os.Build.VERSION_CODES.O
import android.os.Build.VERSION_CODES.S
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.format.DateUtils
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat
import androidx.core.content.res.ResourcesCompat

import app.dravaza.HandheldApp

import app.moonphase.Almanac
import app.moonphase.AstroEvent
import app.moonphase.Eclipse
import app.moonphase.MoonPhase
import app.moonphase.MoonPhase2

import app.moon.MoonGraphics

import app.bitmap.MiscUtils
import app.bitmap.PrefUtils
import app.bitmap.PrefsWrapper

import app.time.TimeFormatter
import app.ui.TimeFormatter as ClockFormatter

import com.alrovik.moon.android.R
import com.alrovik.moon.pro.android.MoonActivity

import dev.raltelio.BaseApplication

import dev.raltelio.geo.DeviceLocation
import dev.raltelio.geo.LocationUpdates

import java.util.Date
import java.util.TimeZone

import org.joda.time.DateTime

import kotlin.math.min
import kotlin.math.roundToInt

class EclipseNotifier: BroadcastReceiver() {
    /**
     * Alarms, location changes and refresh broadcasts all come here. The intent action only
     * decides where the location is read from.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        if (appConfig.enabled) Log.d(TAG, "onReceive, intent = $intent")
        if (context == null) return
        if (!isNotifyEnabled(context)) return

        // A location-change broadcast carries its own location. Any other action falls back to the
        // last known device location, which may be null.
        val location = if (intent?.action == "dev.raltelio.geo.action.GEO_LOCATION_CHANGE")
            LocationUpdates.factory.parseLocation(intent) else
            DeviceLocation.getInstance(context).location

        val prefs = PrefsWrapper(context)

        val moon = MoonPhase(System.currentTimeMillis())
        val current = Eclipse.findEclipse(moon, false)
        // A found eclipse whose julianDay equals the stored dismissal id is handled like no
        // eclipse. The default of 0 applies when nothing has been dismissed.
        if (current == null || current.julianDay == prefs.getInt("com.alrovik.moon.pro.android.notif_eclipse_dismiss_id", 0)) {
            cancelNotification(context)
            val nextFull = MoonPhase2(context, moon, 1)
            // When the found event has phase 0, the lookup restarts one week after its time, and
            // the event after it is used instead.
            val fullMoon = if (nextFull.phase == 0f)
                MoonPhase2(context, MoonPhase(nextFull.timeMillis + DateUtils.WEEK_IN_MILLIS), 1)
            else nextFull
            val eclipse = Eclipse.eclipseAt(fullMoon.timeMillis, true)
            if (eclipse != null && eclipse.julianDay != prefs.getInt("com.alrovik.moon.pro.android.notif_eclipse_dismiss_id", 0))
                // The alarm is set for the start of a window centred on the peak. Example: a peak
                // at 20:00 with a totalHalfWindow of 2.5 h gives an alarm at 17:30. No alarm is
                // set if that eclipse was already dismissed.
                scheduleAlarm(context, eclipse.timeMillis - eclipse.totalHalfWindow)
            OngoingPhaseNotifier.refreshNotification(context)
        } else {
            // With the visible-eclipses preference on and a known location, an eclipse whose local
            // start comes after its local end is not shown, and any existing notification is
            // removed.
            if (prefs.getBooleanOrResource("notif_visible_eclipses", R.bool.notif_visible_eclipses_default) &&
                location != null &&
                current.getLocalStart(location) > current.getLocalEnd(location)
            ) {
                cancelNotification(context)
                return
            }
            showNotification(context, current, location)
            OngoingPhaseNotifier.showNotification(context, false)
        }
    }

    /**
     * The same component, request code 0 and no extras always produce the same PendingIntent, so
     * each call replaces the earlier alarm rather than adding another. On Android 12 and later,
     * nothing is set if exact alarms are not allowed. RTC alarms do not wake a sleeping device.
     */
    private fun scheduleAlarm(context: Context, millis: Long) {
        val alarmIntent = Intent(context, EclipseNotifier::class.java)
        val operation = PendingIntent.getBroadcast(context, 0, alarmIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val alarmMgr = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        if (SDK_INT < S || alarmMgr.canScheduleExactAlarms())
            alarmMgr.setExact(AlarmManager.RTC, millis, operation)
    }

    /**
     * Builds the title from the eclipse type at peak. The body has two lines: the current stage
     * and its percentage, then either moon rise or set or a countdown to the next stage. The
     * layout is picked by API level, the notification is posted under id 1003, the showing flag is
     * set, and a one-minute refresh is scheduled.
     */
    private fun showNotification(context: Context, eclipse: Eclipse, location: Location?) {
        val resources = context.resources
        val timeFormatter = ClockFormatter(context)
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?

        val extras = Bundle()
        extras.putLong("com.alrovik.moon.pro.android.eclipse_peak_time", eclipse.timeMillis)
        val appIntent = Intent(context, MoonActivity::class.java)
            .setAction(Intent.ACTION_RUN)
            .putExtras(extras)
        val pendingAppIntent = PendingIntent.getActivity(context, 0, appIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        // The first listed event at the peak time is a string id. It names the eclipse type in the
        // title and is compared with the current stage below.
        val phase = MoonPhase(eclipse.timeMillis).listEvents(context, 1)[0]
        val contextTitle = resources.getString(R.string.eclipse_notif_title, resources.getString(phase))
        val body = arrayOf(SpannableStringBuilder(), SpannableStringBuilder())

        // Name the current stage when it differs from the eclipse type shown in the title
        val now = eclipse.time2
        // The current stage is worked out as a string id. Only when it differs from the title's
        // type does the first line name a phase, partial or penumbral.
        when {
            eclipse.isCentralAt(now) -> R.string.total_lunar_eclipse
            eclipse.isPartialAt(now) -> R.string.partial_lunar_eclipse
            else -> R.string.penumbral_eclipse
        }.takeIf { it != phase }?.let {
            body[0].append(resources.getString(R.string.in_phase, resources.getString(
                if (eclipse.isPartialAt(now)) R.string.partial else R.string.penumbral)))
        }
        val moonRise: Date?
        val moonSet: Date?
        val isVisible = if (location != null) {
            // Rise is searched from umbraStart and set from umbraEnd. The eclipse counts as
            // visible when these two spans overlap: the moon sets after umbraStart and rises
            // before umbraEnd. Without a location, visibility is assumed and both times stay null.
            moonRise = AstroEvent(Almanac.Moon::class.java, -0.0145444099, eclipse.umbraStart, location, 2)
            moonSet = AstroEvent(Almanac.Moon::class.java, -0.0145444099, eclipse.umbraEnd, location, 3)
            moonSet.time > eclipse.umbraStart && moonRise.time < eclipse.umbraEnd
        } else {
            moonRise = null
            moonSet = null
            true
        }

        // Before Android N, a percentage is added only if the first line is still empty. Partial
        // progress is capped at 99, so a progress of 0.996 (which rounds to 100) shows 99 while
        // the eclipse is still partial.
        if (isVisible && (body[0].isBlank() || SDK_INT >= N)) when {
            eclipse.isPartialAt(now) -> body[0].append(if (body[0].isBlank()) "" else ": ")
            .append(resources.getString(R.string.partial_percent,
                min(99, (eclipse.progress*100).roundToInt())))
            eclipse.isPenumbralAt(now) -> body[0].append(if (body[0].isBlank()) "" else ": ")
            .append(resources.getString(R.string.penumbral_percent,
                min(100, (eclipse.obscuredFraction*100).roundToInt())))
        }

        // Time remaining until the next stage of the eclipse
        val adjusted = (now - eclipse.timeMillis)
        var interval: Long
        // phaseNameId is the stage reached next, and interval is the time in ms until it. Example
        // with half-windows of central 30 min, partial 90 min and total 150 min: 60 min before the
        // peak, adjusted is -60 min, so the result is "total" in 30 min. 45 min after the peak,
        // the result is "penumbral" in 45 min.
        val phaseNameId = when {
            // With no central stage the steps go: partial start, peak, partial end, eclipse end.
            eclipse.centralHalfWindow <= 0 -> when {
                // With neither central nor partial stage, only the peak and the end of the eclipse
                // remain.
                eclipse.partialHalfWindow <= 0 -> {
                    if (adjusted < 0) {
                        interval = -adjusted
                        R.string.maximum_eclipse
                    } else {
                        interval = eclipse.totalHalfWindow - adjusted
                        R.string.eclipse
                    }
                }
                adjusted < -eclipse.partialHalfWindow -> {
                    interval = -eclipse.partialHalfWindow - adjusted
                    R.string.partial
                }
                adjusted < 0 -> {
                    interval = -adjusted
                    R.string.maximum_eclipse
                }
                adjusted < eclipse.partialHalfWindow -> {
                    interval = eclipse.partialHalfWindow - adjusted
                    R.string.penumbral
                }
                else -> {
                    interval = eclipse.totalHalfWindow - adjusted
                    R.string.eclipse
                }
            }
            adjusted < -eclipse.partialHalfWindow -> {
                interval = -eclipse.partialHalfWindow - adjusted
                R.string.partial
            }
            adjusted < -eclipse.centralHalfWindow -> {
                interval = -eclipse.centralHalfWindow - adjusted
                R.string.total
            }
            adjusted < 0 -> {
                interval = -adjusted
                R.string.maximum_eclipse
            }
            adjusted < eclipse.centralHalfWindow -> {
                interval = eclipse.centralHalfWindow - adjusted
                R.string.partial
            }
            adjusted < eclipse.partialHalfWindow -> {
                interval = eclipse.partialHalfWindow - adjusted
                R.string.penumbral
            }
            else -> {
                interval = eclipse.totalHalfWindow - adjusted
                R.string.eclipse
            }
        }
        // With a known location, moon rise or set text takes the second line. interval is then set
        // to 0, which suppresses the countdown. The order matters: not visible first, then already
        // set, then not yet risen, then setting before the next stage.
        if (location != null) when {
            !isVisible -> {
                body[1].append(resources.getString(R.string.not_visible_short)).apply {
                    setSpan(ForegroundColorSpan(ResourcesCompat.getColor(resources,
                        R.color.eclipse_not_visible, null)), 0, length,0)
                }
                interval = 0
            }
            // moonSet and moonRise are non-null here because the location branch above assigned
            // both.
            moonSet!!.time < now -> {
                if (SDK_INT < N)
                    body[1].append(resources.getString(R.string.moon_set_time,
                        formatMoonTime(timeFormatter, location, moonSet.time)))
                else
                    body[1].append(resources.getString(R.string.ago,
                        resources.getString(R.string.moonset),
                        formatDuration(resources, (now - moonSet.time))))
                interval = 0
            }
            moonRise!!.time > now -> {
                if (SDK_INT < N)
                    body[1].append(resources.getString(R.string.moon_rise_time,
                        formatMoonTime(timeFormatter, location, moonRise.time)))
                else
                    body[1].append(resources.getString(R.string.`in`,
                        resources.getString(R.string.moonrise),
                        formatDuration(resources, (moonRise.time - now))))
                interval = 0
            }
            // The moon sets before the next stage is reached, so the time to moonset is shown
            // instead of that stage.
            moonSet.time < now + interval -> {
                if (SDK_INT < N)
                    body[1].append(resources.getString(R.string.moon_set_time,
                        formatMoonTime(timeFormatter, location, moonSet.time)))
                else
                    body[1].append(resources.getString(R.string.`in`,
                        resources.getString(R.string.moonset),
                        formatDuration(resources, (moonSet.time - now))))
                interval = 0
            }
        }

        // Until the partial window after the peak closes, the countdown names the next stage.
        // After that it shows the time until the whole eclipse ends. Below Android N the word for
        // eclipse is left out, and trim removes the space it leaves.
        if (interval > 0) when {
            now < eclipse.timeMillis + eclipse.partialHalfWindow -> body[1]
                .append(resources.getString(R.string.`in`, resources.getString(phaseNameId), formatDuration(resources, interval)))
            else -> {
                val restTitle = if (SDK_INT < N) "" else resources.getString(R.string.eclipse)
                body[1].append(resources.getString(R.string.ends_in, restTitle, formatDuration(resources, interval))
                    .trim().toString()).append('.')
            }
        }

        createChannel(context)

        // The delete intent carries this eclipse's julianDay. DismissReceiver stores it so that
        // onReceive skips this eclipse from then on.
        val dismissIntent = PendingIntent.getBroadcast(context, 0,
            Intent(context, DismissReceiver::class.java)
                .putExtra("com.alrovik.moon.pro.android.notif_eclipse_dismiss_id", eclipse.julianDay),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val builder = NotificationCompat.Builder(context, "notif_channel_eclipse")
            .setSmallIcon(R.drawable.ic_notif_generic)
            .setDeleteIntent(dismissIntent)
            .setOnlyAlertOnce(true)
            .setPriority(Notification.PRIORITY_HIGH)
            .setDefaults(Notification.DEFAULT_SOUND)
        // Before N, the notification uses a big picture of the moon drawn over a background. From
        // N up to S, it uses a custom collapsed view, with a separate layout on ARC devices and
        // the app title in front of the title. From S onward, it uses the standard title and first
        // line collapsed, with a custom expanded view.
        when {
            SDK_INT < N -> {
                val bmp = MoonGraphics(context, now).drawMoonWithBackground(180, 560, 200)
                val spannableSubtext = buildBody(body)
                builder.setContentTitle(contextTitle).setContentText(spannableSubtext)
                    .setStyle(NotificationCompat.BigPictureStyle().bigPicture(bmp))
                    .setContentIntent(pendingAppIntent)
            }
            SDK_INT < S -> {
                val rv = RemoteViews(context.packageName,
                    if (BaseApplication.isArcDevice) R.layout.notification_small_image_cros else R.layout.notification_small_image).apply {
                    setTextViewText(R.id.title, resources.getString(R.string.app_title) + " \u2022 " + contextTitle)
                    setTextViewText(R.id.primary_text, buildBody(body))
                    setImageViewResource(R.id.icon, R.drawable.ic_notif_generic)
                    setImageViewBitmap(R.id.moon_image, MoonGraphics(context, now).drawMoon(resources
                        .getDimensionPixelSize(R.dimen.notif_image_size)))
                    setOnClickPendingIntent(R.id.layout_root, pendingAppIntent)
                }
                builder.setCustomContentView(rv)
            }
            else -> {
                builder.setContentTitle(contextTitle).setContentText(body.first()).setContentIntent(pendingAppIntent)
                val rv = RemoteViews(context.packageName, R.layout.notification_big_content).apply {
                    setTextViewText(R.id.title, contextTitle)
                    setTextViewText(R.id.primary_text, buildBody(body))
                    setOnClickPendingIntent(R.id.layout_root, pendingAppIntent)
                    setImageViewBitmap(R.id.moon_image, MoonGraphics(context, now).drawMoon(resources
                        .getDimensionPixelSize(R.dimen.notif_image_size)))
                }
                builder.setCustomBigContentView(rv)
            }
        }

        // A fixed id means each refresh replaces the previous notification. cancelNotification
        // removes it by the same id.
        manager?.notify(1003, builder.build())

        // Remember that the eclipse notification is showing
        PrefsWrapper(context).putValue("is_eclipse_notif_showing", true)
        // Keeps the percentages and countdowns current. The next run recomputes everything from
        // the current time.
        scheduleAlarm(context, now + DateUtils.MINUTE_IN_MILLIS)
    }

    /**
     * Runs when the user swipes the notification away. A missing extra stores 0.
     */
    class DismissReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (appConfig.enabled) Log.d(TAG, "DismissReceiver received intent $intent")
            PrefsWrapper(context).putValue("com.alrovik.moon.pro.android.notif_eclipse_dismiss_id",
                intent.getIntExtra("com.alrovik.moon.pro.android.notif_eclipse_dismiss_id", 0))
            cancelNotification(context)
        }
    }

    companion object {
        private val appConfig = HandheldApp.debugLog
        private const val TAG = "EclipseNotifier"

        private fun formatDuration(resources: Resources, interval: Long): CharSequence {
            // Below N every unit is abbreviated; from N onward only minutes are.
            val abbrev = if (SDK_INT < N) TimeFormatter.AbbreviationLevel.ABBREV_ALL else TimeFormatter.AbbreviationLevel.ABBREV_MINUTES
            return TimeFormatter.formatDuration(interval, resources,
                abbrev, false)
        }

        // Time of day rounded to the minute; the zone name is added when the location was entered manually
        private fun formatMoonTime(timeFormatter: ClockFormatter, location: Location?, millis: Long): CharSequence {
            val sb = StringBuilder(timeFormatter.formatTimeWithFlags(DateTime(MiscUtils.roundToUnit(millis, 60)), 2))
            // The zone name is also added when there is no location at all. Daylight time is
            // checked at the event's own instant, so the short name matches that date.
            if (location == null || location.provider == "manual") {
                val tz = TimeZone.getDefault()
                sb.append(' ').append(tz.getDisplayName(tz.inDaylightTime(Date(millis)), TimeZone.SHORT))
            }
            return sb
        }

        // Joins both body lines, leaving out an empty one
        private fun buildBody(body: Array<SpannableStringBuilder>) =
            if (body[0].isEmpty()) body[1]
            else if (body[1].isEmpty()) body[0]
            else MiscUtils.joinSequences(body, if (SDK_INT < N) " \u2022 " else "\n")

        /**
         * Also clears the showing flag that showNotification sets.
         */
        fun cancelNotification(context: Context) {
            if (appConfig.enabled) Log.d(TAG, "clearNotification")
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.cancel(1003)
            PrefsWrapper(context).putValue("is_eclipse_notif_showing", false)
        }

        /**
         * A null isEnabled is treated as disabled. Removing the dismissal id lets an eclipse that
         * was swiped away earlier appear again.
         */
        fun onNotifyChanged(context: Context, isEnabled: Boolean?) {
            if (isEnabled == true) {
                PrefsWrapper(context).remove("com.alrovik.moon.pro.android.notif_eclipse_dismiss_id")
                createChannel(context)
                // The refresh action is not the location-change action, so onReceive will use the
                // device location.
                context.sendBroadcast(Intent(context, EclipseNotifier::class.java)
                    .setAction("com.alrovik.moon.pro.android.REFRESH_NOTIFICATION"))
                // Location updates are requested only when permission is already held; otherwise
                // the last known location is used.
                if (DeviceLocation.hasPermission(context, false))
                    LocationUpdates.getInstance(context).requestUpdates(EclipseNotifier::class.java)
            } else {
                cancelNotification(context)
                LocationUpdates.getInstance(context).removeUpdates(EclipseNotifier::class.java)
            }
        }

        // Enabled in preferences and allowed for the notification channel
        @JvmStatic
        fun isNotifyEnabled(context: Context): Boolean {
            return PrefsWrapper(context).getBooleanOrResource("notify_eclipse", R.bool.pref_notify_eclipse_default) &&
                    PrefUtils.isAllowed(context, "notif_channel_eclipse")
        }

        /**
         * Does nothing before Android O. Creating an existing channel again updates its name and
         * description. On O and later, the channel's default importance, not the builder's high
         * priority, decides how the notification alerts.
         */
        fun createChannel(context: Context) {
            if (SDK_INT >= O) {
                val channel = NotificationChannel(
                    "notif_channel_eclipse",
                    context.getString(R.string.eclipse_notif_options_title), NotificationManager.IMPORTANCE_DEFAULT
                )
                channel.description = context.getString(R.string.pref_notify_eclipse_summary)
                channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                    .createNotificationChannel(channel)
            }
        }

        /**
         * Re-applies the current enabled state through onNotifyChanged.
         */
        fun refreshNotification(context: Context) {
            onNotifyChanged(context, isNotifyEnabled(context))
        }
    }
}
