/*
 * Stores user-set alerts for astronomical events as Alarm records, one notification channel per
 * alarm, named "notif_channel_recurring_" plus its rowId. Saving an alarm creates or updates its
 * channel and reschedules alarms; removing one deletes both the record and the channel. Enabled
 * "mc" alarms saved from an Activity can open a background-location permission request when
 * location is not usable.
 */
package app.dravaza.notif

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES.O
import android.os.Build.VERSION_CODES.Q

import com.alrovik.moon.android.R

import app.moon.MoonImageSource
import app.bitmap.MiscUtils
import app.time.TimeFormatter

import dev.raltelio.PermissionRequestor
import dev.raltelio.alarm.Alarm
import dev.raltelio.alarm.AlarmUtils
import dev.raltelio.alarm.WeekdaySet
import dev.raltelio.geo.DeviceLocation

@Suppress("DEPRECATION")
class EventNotification
constructor(context: Context, entryId: Int = -1): Alarm(MoonImageSource(context)) {
    companion object {
        /**
         * Prompts only when called from an Activity, for type "mc", and only when location cannot
         * currently be used.
         */
        fun requestLocationIfNeeded(context: Context, alarm: Alarm) {
            if (context is Activity && alarm.type == "mc" && !DeviceLocation.getInstance(context).canUseLocation(false))
                requestBackgroundPermission(context)
        }

        fun removeAlarmChannel(context: Context, entryId: Int) {
            AlarmUtils.deleteAlarm(context, entryId)
            if (SDK_INT >= O)
                (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                    .deleteNotificationChannel("notif_channel_recurring_$entryId")
        }

        /**
         * An alarm with exactly one event parameter gets a type-specific description, which
         * assumes that parameter is a String. Any other alarm gets a general description chosen by
         * type. The title adds the alarm offset, and the description gives the full alarm time.
         */
        fun createAlarmChannel(context: Context, alarm: Alarm) {
            val resources = context.resources
            val params = alarm.eventParamList
            val typePrefix = if (params != null && params.size == 1)
                AlarmUtils.describeEventType(resources, alarm.type, params[0] as String).toString()
            else when (alarm.type) {
                "mc" -> resources.getString(R.string.event_contact_descr)
                "mo" -> resources.getString(R.string.event_orbital_descr)
                else -> resources.getString(R.string.event_phase_descr)
            }
            val body = AlarmUtils.formatTimeUntil(resources, alarm.alarmOffset, typePrefix,
                                                  TimeFormatter.AbbreviationLevel.ABBREV_ALL, false)
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(
                NotificationChannel("notif_channel_recurring_${alarm.rowId}", // one channel per recurring alarm
                                    MiscUtils.capitalize(body.toString()),  // User-facing format of the channel title
                                    NotificationManager.IMPORTANCE_DEFAULT)
                    .apply {
                        description = AlarmUtils.formatAlarmTime(resources, alarm, TimeFormatter.AbbreviationLevel.ABBREV_NONE, false).toString()
                    })
        }

        /**
         * Starts PermissionRequestor with a rationale. A non-Activity context needs
         * FLAG_ACTIVITY_NEW_TASK to start it. onGranted is passed on as the callback. From Android
         * Q onward the background location permission is named, and from an Activity the
         * transition animation is turned off.
         */
        fun requestBackgroundPermission(context: Context, onGranted: Intent? = null) {
            val rationale = context.getString(R.string.location_rationale_background,
                context.getString(R.string.notifications), context.getString(R.string.app_name))
            val prIntent = Intent(context, PermissionRequestor::class.java).putExtra("rationale", rationale)
            val isActivity = context is Activity
            if (!isActivity) prIntent.addFlags(FLAG_ACTIVITY_NEW_TASK)
            if (onGranted != null) prIntent.putExtra("result_callback", onGranted)
            if (SDK_INT >= Q) prIntent.putExtra("permission_name", ACCESS_BACKGROUND_LOCATION)
            context.startActivity(prIntent)
            if (isActivity) (context as Activity).overridePendingTransition(0, 0)
        }
    }

    // -1 marks a new, unsaved entry; any other id loads stored values. The alert type and weekdays
    // set next replace whatever was loaded.
    init {
        if (entryId != -1)
            loadById(context, entryId)
        else
            this.rowId = entryId
        this.alertType = 0
        // All seven days of the week
        this.daysOfWeek = WeekdaySet(127)
    }

    // Order of steps: permission prompt, then the stored save, then the channel, which reads this
    // alarm's rowId and fields, and finally the reschedule of all alarms.
    override fun save(context: Context) {
        if (this.enabled) requestLocationIfNeeded(context, this)
        super.save(context)
        if (SDK_INT >= O) createAlarmChannel(context, this)
        AlarmUtils.updateAlarmSchedule(context)
    }
}
