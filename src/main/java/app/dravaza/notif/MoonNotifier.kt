/*
 * Builds and posts the notifications for moon alarms and the location-permission notice. sendAlert
 * checks the alarm's channel, finds the next occurrence, and picks icon and text by event type and
 * moon phase. It then assembles the notification one way below API level N, another from N to
 * below S, and a third from S on, and posts it. handleAction and cancelNotifications remove posted
 * alerts using the same id offset, while setSilent posts or removes the permission notice.
 * formatAlarmTime supplies the time label shown on N and later.
 */
package app.dravaza.notif

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Bundle
import android.text.format.DateFormat
import android.text.format.DateUtils
import android.util.Log
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat
import androidx.core.content.res.ResourcesCompat

import app.moonphase.MoonPhase

import com.alrovik.moon.android.R
import com.alrovik.moon.pro.android.MoonActivity

import app.time.TimeFormatter

import dev.raltelio.BaseApplication
import dev.raltelio.Loggable
import dev.raltelio.alarm.Alarm
import dev.raltelio.alarm.AlarmNotifier
import dev.raltelio.alarm.AlarmUtils
import dev.raltelio.geo.DeviceLocation

import app.moon.MoonGraphics

import app.bitmap.MiscUtils
import app.bitmap.PrefUtils
import app.bitmap.PrefsWrapper

import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * Posts the notification for an alarm under id rowId + 1006. handleAction and cancelNotifications
 * use the same offset, so all three must change together. Row ids start at 1, so the alerts stay
 * clear of the location-permission notice's fixed id 1006.
 */
class MoonNotifier(private val context: Context) : AlarmNotifier() {
    
    /**
     * Returns without posting in four cases: the alarm's channel is blocked (any shown alert is
     * cancelled), no occurrence can be computed, the occurrence is more than five minutes away, or
     * the type is not mp, mo or mc. setToTest skips the first and third checks.
     */
    override fun sendAlert(alarm: Alarm, setToTest: Boolean) {
        if (Loggable.debugLogging) {
            Log.d(tag, "sendAlert: $alarm")
        }
        val res = context.resources
        val sdkInt = android.os.Build.VERSION.SDK_INT
        
        // Check if notifications are enabled
        if (!setToTest && !PrefUtils.isAllowed(context, "notif_channel_recurring_" + alarm.rowId)) {
            Log.w(tag, "sendAlert: notif disabled at system level for id " + alarm.rowId)
            // The cancel uses the same id offset as the notify call below, so it removes an alert
            // already shown for this row.
            cancelNotifications(context, alarm.rowId)
            return
        }
        
        // Get the next occurrence of this alarm  
        val inHowMany = DateUtils.MINUTE_IN_MILLIS
        // The lookahead passed to calculate is the alarm offset plus one minute. A null result is
        // logged as a missing location, and nothing is posted.
        val match = alarm.calculate(alarm.alarmOffset + inHowMany)
        if (match == null) {
            Log.w(tag, "sendAlert called without location for $alarm")
            return
        }
        Log.v(tag, "sendAlert found alarmEvent at ${match.instant}")
        
        // If alarmEvent is more than 5 minutes away, ignore it
        val timeWhen = match.instant.millis
        // Example: an occurrence 6 minutes ahead gives 360000 ms, above the 300000 ms limit, so
        // the method returns unless setToTest is set.
        if (!setToTest && timeWhen - System.currentTimeMillis() > 5 * 60 * 1000) {
            Log.i(tag, "sendAlert called too soon for $alarm")
            return
        }
        
        // `when` is the occurrence minus the offset: an instant at 10:00 with a 15-minute offset
        // gives 9:45. It drives the moon phase, launch intent, displayed time and graphics, and
        // the mp branch may move it to a pending event.
        var `when` = match.instant.millis - alarm.alarmOffset
        
        // Get moon phase information
        val location = DeviceLocation.getInstance(context).location
        val moonPhase = MoonPhase(`when`, location)
        var notifTitle: String? = null
        // Default body from the event type and match value. The phase branches below replace it,
        // together with a title, only below API level N.
        var notifBody = AlarmUtils.describeEventType(res, alarm.type, match.value).toString()
        val bigBitmap: Bitmap?
        val iconResId: Int
        
        val eventType = alarm.type
        when (eventType) {
            "mp" -> {
                bigBitmap = OngoingPhaseWorker.createShadedIcon(
                    context,
                    moonPhase,
                    false,
                    sdkInt < android.os.Build.VERSION_CODES.Q
                )
                // A missing location counts as northern. The hemisphere swaps the left and right
                // crescent, quarter and gibbous icons.
                val northern = location == null || location.latitude >= 0
                
                // Choose the appropriate icon based on moon phase
                val octant = (moonPhase.phase * 8).roundToInt()
                when (octant) {
                    1 -> {
                        iconResId = if (northern) {
                            R.drawable.ic_notif_r_crescent
                        } else {
                            R.drawable.ic_notif_l_crescent
                        }
                    }
                    2 -> {
                        // Below N, the four principal phases also set a title and body. The
                        // intermediate octants keep the default text.
                        if (sdkInt < android.os.Build.VERSION_CODES.N) {
                            notifTitle = res.getString(R.string.first_quarter_moon)
                            notifBody = res.getString(R.string.first_quarter)
                        }
                        iconResId = if (northern) {
                            R.drawable.ic_notif_r_quarter
                        } else {
                            R.drawable.ic_notif_l_quarter
                        }
                    }
                    3 -> {
                        iconResId = if (northern) {
                            R.drawable.ic_notif_r_gibbous
                        } else {
                            R.drawable.ic_notif_l_gibbous
                        }
                    }
                    4 -> {
                        if (sdkInt < android.os.Build.VERSION_CODES.N) {
                            notifTitle = res.getString(R.string.full_moon)
                            notifBody = res.getString(R.string.full)
                        }
                        iconResId = R.drawable.ic_notif_full
                    }
                    5 -> {
                        iconResId = if (northern) {
                            R.drawable.ic_notif_l_gibbous
                        } else {
                            R.drawable.ic_notif_r_gibbous
                        }
                    }
                    6 -> {
                        if (sdkInt < android.os.Build.VERSION_CODES.N) {
                            notifTitle = res.getString(R.string.last_quarter_moon)
                            notifBody = res.getString(R.string.last_quarter)
                        }
                        iconResId = if (northern) {
                            R.drawable.ic_notif_l_quarter
                        } else {
                            R.drawable.ic_notif_r_quarter
                        }
                    }
                    7 -> {
                        iconResId = if (northern) {
                            R.drawable.ic_notif_l_crescent
                        } else {
                            R.drawable.ic_notif_r_crescent
                        }
                    }
                    else -> {
                        if (sdkInt < android.os.Build.VERSION_CODES.N) {
                            notifTitle = res.getString(R.string.new_moon)
                            notifBody = res.getString(R.string.new_only)
                        }
                        iconResId = R.drawable.ic_notif_new
                    }
                }
                
                // Check for upcoming events
                val moonEvents = moonPhase.listEvents(context, 3)
                // When listEvents returns entries, the string resource of the first entry becomes
                // the body on N and later, and the title below N.
                if (!moonEvents.isEmpty()) {
                    // Move the time to the pending event
                    val pending = moonEvents.phaseType
                    if (pending != null) {
                        // A non-null phaseType moves `when` to that event's time, passed through
                        // roundToUnit. Below N it also sets the body to the maximum-eclipse
                        // string.
                        `when` = MiscUtils.roundToUnit(pending.timeMillis, 60L)
                    }
                    if (sdkInt >= android.os.Build.VERSION_CODES.N) {
                        notifBody = res.getString(moonEvents[0])
                    } else {
                        notifTitle = res.getString(moonEvents[0])
                        if (moonEvents.phaseType != null) {
                            notifBody = res.getString(R.string.maximum_eclipse)
                        }
                    }
                }
            }
            "mo" -> {
                // mo and mc alarms get the generic icon and no bitmap, and keep the default body
                // text.
                iconResId = R.drawable.ic_notif_generic
                bigBitmap = null
            }
            "mc" -> {
                iconResId = R.drawable.ic_notif_generic
                bigBitmap = null
            }
            else -> {
                // Unknown types return before anything is built, so no notification appears.
                Log.e(tag, "sendAlert: unknown event type " + alarm.type + " for " + alarm.rowId)
                return
            }
        }
        
        // Create dated launch intent
        val moonIntent = Intent(context, MoonActivity::class.java)
            .setAction(Intent.ACTION_RUN)
        val args = Bundle()
        // MoonActivity receives `when` under this extra key, so tapping the notification opens it
        // at that time.
        args.putLong("name.raltelio.common.date_time_value", `when`)
        moonIntent.putExtras(args)
        
        // The request code comes from `when`, so alerts for different times normally get separate
        // PendingIntents. FLAG_UPDATE_CURRENT refreshes the extras of an existing one with the
        // same code.
        val launch = PendingIntent.getActivity(
            context,
            `when`.hashCode(),
            moonIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        
        // Build notification
        val builder = Notification.Builder(context)
            .setContentIntent(launch)
            .setAutoCancel(true)
        
        // For mp alarms, the shaded bitmap replaces the resource icon as the small icon. iconResId
        // is then used only where no bitmap exists.
        if (bigBitmap != null) {
            builder.setSmallIcon(Icon.createWithBitmap(bigBitmap))
        } else {
            builder.setSmallIcon(iconResId)
        }
        
        // Set remote view
        var rv: RemoteViews? = null
        builder.setVisibility(Notification.VISIBILITY_PUBLIC) // Display image on lockscreen etc
        if (sdkInt < android.os.Build.VERSION_CODES.N) {
            builder.setContentTitle(
                notifTitle ?: notifBody
            ).setContentText(notifBody).setWhen(`when`).setShowWhen(true)
        } else if (sdkInt < android.os.Build.VERSION_CODES.S) {
            // Devices flagged by BaseApplication.isArcDevice get a separate layout, and both
            // layouts are filled through the same view ids.
            rv = RemoteViews(context.packageName,
                if (BaseApplication.isArcDevice) R.layout.notification_large_image_cros else R.layout.notification_large_image)
            rv.setTextViewText(R.id.primary_text, notifBody)
            rv.setTextViewText(R.id.secondary_text, formatAlarmTime(res, `when`, alarm))
            if (bigBitmap != null) {
                rv.setImageViewBitmap(R.id.icon, bigBitmap)
            } else {
                rv.setImageViewResource(R.id.icon, iconResId)
            }
            builder.setCustomContentView(rv)
        } else {
            builder.setContentTitle(notifBody)
                .setContentText(formatAlarmTime(res, `when`, alarm))
                .setWhen(`when`).setShowWhen(true)
            
            // Set a remote view for the big content
            rv = RemoteViews(context.packageName, R.layout.notification_big_content)
            rv.setTextViewText(R.id.title, notifBody)
            rv.setTextViewText(R.id.primary_text, formatAlarmTime(res, `when`, alarm))
            rv.setOnClickPendingIntent(R.id.layout_root, launch)
            builder.setCustomBigContentView(rv)
        }
        
        // Below O the sound is set on the notification itself. From O on, the per-row channel is
        // created and used, the same channel whose state is checked at the top.
        if (sdkInt < android.os.Build.VERSION_CODES.O) {
            builder.setDefaults(Notification.DEFAULT_SOUND)
        } else {
            // Create channel for recurring events
            EventNotification.createAlarmChannel(context, alarm)
            builder.setChannelId("notif_channel_recurring_" + alarm.rowId)
        }
        
        // getPackageInfo throws NameNotFoundException when the package is absent, which turns into
        // false.
        val wearInstalled = try {
            context.packageManager.getPackageInfo("com.google.android.wearable.app", 0)
            true
        } catch (ignored: PackageManager.NameNotFoundException) {
            false
        }
        
        // Any exception from drawing skips the rest of this block, including builder.extend. The
        // notification is still posted with everything set before this point.
        try {
            val graphics = MoonGraphics(context, `when`)
            val wearExt = Notification.WearableExtender()
            if (sdkInt < android.os.Build.VERSION_CODES.N) {
                // Set a big picture
                val style = Notification.BigPictureStyle()
                    .bigPicture(graphics.drawMoonWithBackground(260, 560, 280))
                    .setSummaryText(notifBody)
                builder.setStyle(style)
                if (wearInstalled) {
                    wearExt.setBackground(graphics.drawMoonWithBackground(306, 585, 452))
                }
            } else if (sdkInt < android.os.Build.VERSION_CODES.S) {
                // Choose layout based on phase and illumination angle
                val illuminated = moonPhase.rotationFor(context, location)
                val illumination = MiscUtils.normalizeDegreesSigned(illuminated.toDouble())
                // Layout choice example: phase 0.26 gives quarters 1, and an illumination of 45
                // degrees (magnitude below 90) picks the image-on-top layout. Phase 0.74 gives 3,
                // which picks top only when the magnitude exceeds 90. Every other combination uses
                // the bottom layout.
                val quarters = (4 * moonPhase.phase).roundToLong()
                
                val bigPicView: RemoteViews = if (quarters == 1L && abs(illumination) < 90.0 ||
                    quarters == 3L && abs(illumination) > 90.0) {
                    RemoteViews(context.packageName, R.layout.notif_image_top)
                } else {
                    RemoteViews(context.packageName, R.layout.notif_image_bottom)
                }
                
                val graphicDim = res
                    .getDimensionPixelSize(R.dimen.notif_image_size)
                
                // Update off-screen remote view with dynamic image
                bigPicView.setImageViewBitmap(
                    R.id.moon_image,
                    graphics.drawMoon(graphicDim)
                )
                // In this API range rv is the custom content view. Its frame is emptied first, so
                // it holds only this one nested view.
                if (rv != null) {
                    rv.removeAllViews(R.id.moon_image_frame)
                    rv.addView(R.id.moon_image_frame, bigPicView)
                }
                
                // Full screen wear notifications
                if (wearInstalled) {
                    val openOnPhone = Notification.Action(
                        R.drawable.common_full_open_on_phone,
                        context.getString(R.string.common_open_on_phone),
                        launch
                    )
                    // The wearable page is a separate notification on the miscellaneous channel.
                    // It is added together with an action that opens launch on the phone.
                    val onPhoneNotification = NotificationCompat.Builder(context, "miscellaneous")
                        .setStyle(
                            NotificationCompat.BigPictureStyle()
                                .bigPicture(graphics.drawMoonWithBackground(260, 320, 320))
                                .setSummaryText(notifBody)
                        )
                        .build()
                    wearExt.addAction(openOnPhone).addPage(onPhoneNotification)
                }
            } else {
                // From S on, the image is drawn for moonPhase.timeMillis rather than `when` and
                // placed in the big content view.
                rv?.setImageViewBitmap(
                    R.id.moon_image,
                    MoonGraphics(context, moonPhase.timeMillis)
                        .drawMoon(res.getDimensionPixelSize(R.dimen.notif_image_size))
                )
            }
            builder.extend(wearExt)
        } catch (ignored: Exception) {
            // Graphics failure is not fatal
        }
        
        if (Loggable.debugLogging) {
            Log.i(tag, "Showing notification for $notifBody")
        }
        val notificationManager = context.getSystemService(
            Context.NOTIFICATION_SERVICE
        ) as NotificationManager
        // Posting again for the same row id replaces the earlier alert instead of adding a second
        // one.
        notificationManager.notify(
            alarm.rowId + 1006,
            builder.build()
        )
    }
    
    /**
     * scheduleSnooze, handleStaleAlarm and scheduleAll have empty bodies, so these calls have no
     * effect on this notifier.
     */
    override fun scheduleSnooze(alarm: Alarm, delay: Long) {
    }
    
    override fun handleStaleAlarm(alarm: Alarm, now: Long) {
    }
    
    /**
     * Takes a row id, not a notification id, and adds the offset to remove that alarm's alert.
     */
    override fun handleAction(id: Int) {
        if (Loggable.debugLogging) {
            Log.d(tag, "cancelNotification: $id")
        }
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.cancel(id + 1006)
    }

    override fun scheduleAll(alarms: Collection<Alarm>) {
    }

    /**
     * With silent false, the permission notice is removed. With silent true, it is posted, unless
     * its "Not again" action (PermissionReceiver) was chosen, as for the widget's notice.
     */
    override fun setSilent(silent: Boolean) {
        if (!silent) {
            val manager = context.getSystemService(
                Context.NOTIFICATION_SERVICE
            ) as NotificationManager
            manager.cancel(1006)
            return
        }
        // The flag is read under the same string as the suppress action. Once it is true, a call
        // with silent true returns before building anything.
        if (PrefsWrapper(context).getBoolean("app.dravaza.action.SUPPRESS_PERMISSION", false)) return
        
        // Create the intent to pose the permission request
        val res = context.resources
        val notifBody = res.getString(R.string.location_short_notif)
        val notifIntent = Intent(context, PermissionReceiver::class.java)
            .setAction("app.dravaza.action.REQUEST_PERMISSION")
        // Both broadcasts use request code 0 but carry different actions, so Android keeps them as
        // separate PendingIntents.
        val request = PendingIntent.getBroadcast(
            context,
            0,
            notifIntent,
            PendingIntent.FLAG_IMMUTABLE
        )
        
        // Create a button to suppress further requests
        val snoozeIntent = Intent(context, PermissionReceiver::class.java)
            .setAction("app.dravaza.action.SUPPRESS_PERMISSION")
        val snooze = PendingIntent.getBroadcast(
            context,
            0,
            snoozeIntent,
            PendingIntent.FLAG_IMMUTABLE
        )
        
        // Build a custom notification channel
        val notificationManager = context.getSystemService(
            Context.NOTIFICATION_SERVICE
        ) as NotificationManager
        if (android.os.Build.VERSION.SDK_INT >=
            android.os.Build.VERSION_CODES.O) {
            // The builder below uses this exact channel id string, so the two must stay identical
            // for the notice to land on this channel.
            val channel = NotificationChannel(
                "notif_channel_premission",
                context.getString(R.string.notif_channel_permission_title),
                NotificationManager.IMPORTANCE_DEFAULT
            )
            notificationManager.createNotificationChannel(channel)
        }
        
        // Build a permission notification
        val builder = NotificationCompat.Builder(
            context, "notif_channel_premission"
        ).setSmallIcon(R.drawable.ic_pin_drop_white_24)
            .setContentText(notifBody)
            .setStyle(NotificationCompat.BigTextStyle()
                .bigText(notifBody))
            .setColor(
                ResourcesCompat.getColor(
                    context.resources,
                    R.color.theme_primary,
                    context.theme
                )
            ).setOngoing(true)
            .setOnlyAlertOnce(true)
            .addAction(
                0,
                context.getText(R.string.resolve),
                request
            ).addAction(
                0,
                context.getText(R.string.not_again),
                snooze
            )
        // If pre-S, replace default launch PI
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S) {
            // Below S, tapping the notice itself also sends the permission request. From S on,
            // only the resolve action does.
            builder.setContentIntent(request)
        }
        
        // The !silent path cancels this same fixed id, and posting again replaces the notice
        // instead of stacking it. setOngoing above keeps it from being swiped away.
        notificationManager.notify(1006, builder.build())
    }

    /**
     * Applies the 24- or 12-hour format string to `when`. If the date key differs from today's,
     * the short date is appended. On the same day, an offset of at least one hour either way
     * appends the today string and the date. For example, 2 hours is 7200000 ms, which passes the
     * 3600000 ms test.
     */
    private fun formatAlarmTime(res: Resources, `when`: Long,
                                alarm: Alarm): String {
        val timeFormat: String
        timeFormat = if (DateFormat.is24HourFormat(context)) {
            res.getString(R.string.time_format_24_hour)
        } else {
            res.getString(R.string.time_format_12_hour)
        }
        var timeLabel = String.format(timeFormat, `when`)
        val shortDate = TimeFormatter.dateKeyFromMillis(`when`)
        val today = TimeFormatter.currentDateKey()
        if (shortDate != today) {
            timeLabel = timeLabel + ", " + res.getString(R.string.short_date, `when`)
        } else if (abs(alarm.alarmOffset) >= DateUtils.HOUR_IN_MILLIS) {
            timeLabel = timeLabel + " " + res.getString(R.string.today) + " (" + res.getString(
                R.string.short_date, `when`) + ")"
        }
        return timeLabel
    }

    /**
     * Putting cancelNotifications in the companion lets callers use it without a notifier
     * instance.
     */
    companion object : Loggable() {
        /**
         * A non-null id cancels that one alert. A null id cancels the alert for every row returned
         * by queryAllAlarms, reading the row id from column 0. A null or empty cursor cancels
         * nothing, and use closes the cursor whether the loop finishes or throws.
         */
        @JvmStatic
        fun cancelNotifications(context: Context, id: Int?) {
            if (Loggable.debugLogging) {
                Log.d(tag, "clearNotification")
            }
            val manager = context.getSystemService(
                Context.NOTIFICATION_SERVICE
            ) as NotificationManager
            if (id != null) {
                manager.cancel(id + 1006)
            } else {
                // Iterate over all alarms
                val cursor: Cursor? = AlarmUtils.queryAllAlarms(context)
                if (cursor != null) {
                    cursor.use{
                        if (it.moveToFirst()) {
                            do {
                                manager.cancel(it.getInt(0) + 1006)
                            } while(it.moveToNext())
                        }
                    }
                }
            }
        }
    }
}
