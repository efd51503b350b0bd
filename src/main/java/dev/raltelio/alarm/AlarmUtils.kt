/*
 * Turns stored alarms into display text and keeps one system alarm armed for whichever comes
 * first: a pending snooze or the earliest enabled alarm. Functions that enable, disable, toggle or
 * snooze an alarm write the alarm provider or shared preferences, then call updateAlarmSchedule,
 * which tries the snooze first and otherwise collects upcoming alarms sorted by trigger time and
 * arms the first. Snooze state lives in the "snooze_id" and "snooze_time" preferences, with -1
 * meaning no snooze. The formatting path runs formatAlarmTime, describeRepeatDays,
 * describeEventType, then formatTimeUntil.
 */
package dev.raltelio.alarm

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.AlarmManager.AlarmClockInfo
import android.app.PendingIntent
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Resources
import android.database.Cursor
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import android.util.Log

import dev.raltelio.BaseApplication
import dev.raltelio.geo.DeviceLocation
import dev.raltelio.geo.LocationUpdates
import dev.raltelio.geo.NamedPlace

import geozone.Geozone
import com.alrovik.moon.android.R
import app.time.AlarmServices
import app.time.TimeFormatter
import app.time.TimeFormatter.AbbreviationLevel
import app.bitmap.MiscUtils
import app.bitmap.PrefsWrapper

import org.joda.time.DateTime

import java.util.Date
import java.util.Locale
import java.util.TreeMap

import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

object AlarmUtils {
  private val log = BaseApplication.debugState
  /**
   * Set from DeviceLocation in collectUpcomingAlarms when at least one kept alarm needs a
   * location.
   */
  private var currentPlace: NamedPlace? = null

  /**
   * Without longPrint or a geozone location, the stored alarmOffset is the interval. Otherwise it
   * is now minus the computed time of the first event parameter, so a future event gives a
   * negative value: an event two hours ahead yields -7,200,000 ms, which formatTimeUntil words as
   * "in". The label comes from describeRepeatDays.
   */
  @JvmStatic
  fun formatAlarmTime(
    resources: Resources,
    alarm: Alarm,
    abbrev: AbbreviationLevel,
    longPrint: Boolean
  ) : CharSequence {
    val place = alarm.geozone?.location
    val millis = if (!longPrint || place == null) {
      // Default
      alarm.alarmOffset
    } else {
      // Expanded display
      val now = System.currentTimeMillis()
      now - Alarm.CREATOR.computeEventTime(alarm.type, alarm.eventParamList?.get(0), place, now)
    }
    return formatTimeUntil(resources, millis, describeRepeatDays(resources, alarm).toString(), abbrev, longPrint)
  }

  @JvmStatic
  fun formatTimeUntil(
    resources: Resources,
    interval: Long,
    eventName: String,
    abbrev: AbbreviationLevel,
    longPrint: Boolean) : CharSequence {
    // The cutoff is 60,000 ms in either direction. An interval of 30,000 returns only the trimmed
    // name, while -60,000 is not below the cutoff and gets a formatted duration.
    return if (abs(interval) < 60 * 1000) {
      eventName.trim()
    } else {
      val formatted = TimeFormatter.formatDuration(interval, resources, abbrev, false)
      // A negative interval picks the "in" or "before" string and a positive one the "ago" or
      // "after" string. The long form trims the name, and the short form lowercases it with the
      // default locale.
      if (longPrint)
        if (interval < 0)
          resources.getString(R.string.event_in_duration, eventName.trim(), formatted)
        else resources.getString(R.string.event_duration_ago, eventName.trim(), formatted)
      else if (interval < 0)
        resources.getString(R.string.duration_before_event, formatted, eventName.lowercase(Locale.getDefault()))
      else resources.getString(R.string.duration_after_event, formatted, eventName.lowercase(Locale.getDefault()))
    }
  }

  @JvmStatic
  fun describeRepeatDays(resources: Resources, alarm: Alarm): CharSequence {
    // "at" alarms have no event label, so the result is empty.
    if (alarm.type == "at")
      return ""

    val eventParams = alarm.eventParamList
    // A single parameter gives its plain label. Otherwise every branch builds bullet lines, each
    // starting with a newline, so the text opens with a line break, and a null or empty list gives
    // an empty string.
    return if (eventParams != null && eventParams.size == 1) {
      describeEventType(resources, alarm.type, eventParams[0])
    }
    else if (alarm.type == "mp") {
      // Eight parameters are treated as all phases; the next check compares the raw eventParams
      // string, so only that exact text matches.
      if (eventParams?.size == 8)
        resources.getText(R.string.every_moon_phase)
      else if (alarm.eventParams == "0|250|500|750")
        resources.getText(R.string.primary_moon_phases)
      else {
        buildString {
          eventParams?.forEach { ev ->
            append("\n\u2022\u2002")
            append(describeEventType(resources, alarm.type, ev))
          }
        }
      }
    } else {
      // One bulleted line per event
      buildString {
        eventParams?.forEach { ev ->
          append("\n\u2022\u2002")
          append(describeEventType(resources, alarm.type, ev))
        }
      }
    }
  }

  @JvmStatic
  fun describeEventType(resources: Resources, type: String, phaseStr: String?): CharSequence {
    // Unknown types or parameters map to an empty string, not an error.
    return when (type) {
      "sc" -> {
        when (phaseStr) {
          "rise" -> resources.getText(R.string.sunrise)
          "set" -> resources.getText(R.string.sunset)
          "nadir" -> resources.getText(R.string.sun_nadir)
          "zenith" -> resources.getText(R.string.sun_zenith)
          else -> ""
        }
      }

      "mc" -> {
        when (phaseStr) {
          "rise" -> resources.getText(R.string.moonrise)
          "set" -> resources.getText(R.string.moonset)
          "nadir" -> resources.getText(R.string.moon_nadir)
          "zenith" -> resources.getText(R.string.moon_zenith)
          else -> ""
        }
      }

      "mo" -> {
        when (phaseStr) {
          "apogee" -> resources.getText(R.string.moon_apogee)
          "asc_node" -> resources.getText(R.string.moon_ascending_node)
          "perigee" -> resources.getText(R.string.moon_perigee)
          "desc_node" -> resources.getText(R.string.moon_descending_node)
          else -> ""
        }
      }

      "mp" -> {
        // Phase parameter runs 0..1000; divide into eighths of the lunar month
        when (((phaseStr?.toFloat() ?: 0F) / 125F).roundToInt()) {
          // The parameter is divided by 125 and rounded. "375" gives 3, waxing gibbous, and "940"
          // gives 7.52, rounded to 8, which falls to new moon, as do null and "0". A non-numeric
          // string makes toFloat throw NumberFormatException.
          1 -> MiscUtils.capitalize(resources.getString(R.string.WAXING_CRESCENT))
          2 -> resources.getText(R.string.first_quarter)
          3 -> MiscUtils.capitalize(resources.getString(R.string.WAXING_GIBBOUS))
          4 -> resources.getText(R.string.full_moon)
          5 -> MiscUtils.capitalize(resources.getString(R.string.WANING_GIBBOUS))
          6 -> resources.getText(R.string.last_quarter)
          7 -> MiscUtils.capitalize(resources.getString(R.string.WANING_CRESCENT))
          else -> resources.getText(R.string.new_moon)
        }
      }

      else -> {
        ""
      }
    }
  }

  @JvmStatic
  fun deleteAlarm(context: Context, id: Int) {
    // -1 is the "no alarm" id and is ignored.
    if (id == -1) return

    val uri = ContentUris.withAppendedId(AlarmProvider.alarmUri, id.toLong())
    // After the row is deleted, the notifier is told about the id. The system alarm is not
    // rescheduled here.
    context.contentResolver.delete(uri, "", null)

    (BaseApplication.from(context) as AlarmServices).getAlarmNotifier(context)
      ?.handleAction(id)
  }

  @JvmStatic
  fun toggleAlarm(context: Context, alarm: Alarm) {
    alarm.let {
      // Enabling stores the freshly calculated next instant as expected_date (null if calculate
      // returns null) and then reschedules. Disabling goes through disableAlarms, which also
      // clears a matching snooze.
      if (!it.enabled) {
        val id = it.rowId
        val calc = it.calculate()
        updateAlarmEnabled(context, id, true, calc?.instant)
        updateAlarmSchedule(context)
      } else {
        disableAlarms(context, it.rowId)
      }
    }
  }

  private fun clearSnoozePreference(context: Context?, prefs: SharedPreferences) {
    if (log.enabled) Log.d("AlarmUtils", "clearSnoozePreference")
    // The notifier is told about the snoozed id before both keys are removed. apply updates the
    // in-memory preferences at once and writes to disk in the background.
    val alarmId = prefs.getInt("snooze_id", -1)
    if (alarmId != -1) {
      (BaseApplication.from(context) as AlarmServices).getAlarmNotifier(context)
        ?.handleAction(alarmId)
    }

    prefs.edit()
      .remove("snooze_id")
      .remove("snooze_time")
      .apply()
  }

  @JvmStatic
  fun disableAlarms(context: Context, vararg ids: Int) {
    val notifier = AlarmServices.from(context).getAlarmNotifier(context)
    // Each id is disabled in the provider, reported to the notifier and cleared from snooze. The
    // schedule is recomputed only once, after the loop.
    for (id in ids) {
      updateAlarmEnabled(context, id, false)
      notifier?.handleAction(id)
      disableSnoozeAlert(context, id)
    }
     updateAlarmSchedule(context)
  }

  private fun disableAlert(context: Context) {
    if (log.enabled) Log.d("AlarmUtils", "disableAlert")
    // For cancel to hit the pending broadcast, this must match the PendingIntent built in
    // enableAlert: same action, receiver class and request code 1. Extras do not take part in that
    // match.
    val sender = PendingIntent.getBroadcast(context, 1, Intent("dev.raltelio.alarm.action.ALARM_ALERT")
      .setClass(context, AlarmReceiver::class.java),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    am.cancel(sender)
  }

  @JvmStatic
  fun disableSnoozeAlert(context: Context?, alarmId: Int) {
    if (log.enabled) Log.d("AlarmUtils", "disableSnoozeAlert $alarmId")

    val prefs = BaseApplication.getPreferences(context)
    val snoozeId = prefs.getInt("snooze_id", -1)
    // Only the alarm that is currently snoozed clears the snooze, and nothing is rescheduled here.
    if (snoozeId == -1 || snoozeId != alarmId)
      return

    clearSnoozePreference(context, prefs)
  }

  private fun updateAlarmEnabled(
    context: Context, id: Int, enabled: Boolean, nextAlarm: DateTime? = null) {
    val resolver = context.contentResolver
    // expected_date is filled only when enabling with a known time. Otherwise it is set to null so
    // a stale date does not stay behind.
    val values = ContentValues(2).apply {
      put("enabled", if (enabled) 1 else 0)
      if (enabled && nextAlarm != null)
        put("expected_date", Alarm.getDateFormatter().print(nextAlarm))
      else
        put("expected_date", null as String?)
    }
    val uri = ContentUris.withAppendedId(AlarmProvider.alarmUri, id.toLong())
    resolver.update(uri, values, null, null)
  }

  private fun queryEnabledAlarms(resolver: ContentResolver) : Cursor? {
    return resolver.query(
      AlarmProvider.alarmUri,
      AlarmContract.AlarmColumns.PROJECTION,
      "enabled=1",
      null, null)
  }

  @SuppressLint("NewApi")
  private fun enableAlert(context: Context, alarm: Alarm, atTime: Long = alarm.nextTriggerTime) {
    if (log.enabled) Log.d("AlarmUtils", "** enableAlert id " + alarm.rowId + " at " + Date(atTime))
    if (atTime <= 0)
      return

    val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    // On API 31+ without exact-alarm permission, the alarm calls would throw SecurityException, so
    // scheduling is skipped silently.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms())
      return

    val intent = Intent("dev.raltelio.alarm.action.ALARM_ALERT")
      .setClass(context, AlarmReceiver::class.java)
      .putExtra("_id", alarm.rowId)
    val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    val sender = PendingIntent.getBroadcast(context, 1, intent, flags)
    // alertType 0 uses a plain exact wakeup. Any other value uses setAlarmClock, whose info intent
    // opens the activity named below for this alarm.
    if (alarm.alertType == 0) {
      am.setExact(AlarmManager.RTC_WAKEUP, atTime, sender)
    } else {
      // Use to show upcoming alarm
      val i = Intent().setClassName(context, "app.dravaza.notif.NotifMgmtActivity")
          .putExtra("_id", alarm.rowId)
      val operation = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_IMMUTABLE)
      val alarmClock = AlarmClockInfo(atTime, operation)
      am.setAlarmClock(alarmClock, sender)
    }
  }

  @SuppressLint("MissingPermission")
  private fun enableSnoozeAlert(context: Context): Boolean {
    val prefs = BaseApplication.getPreferences(context)
    val id = prefs.getInt("snooze_id", -1)
    if (id == -1) return false

    val atTime = prefs.getLong("snooze_time", 0)
    // A snooze up to one minute in the past is still armed. With snooze_time 10:00:00, a check at
    // 10:00:45 arms it, and one at 10:01:01 clears it and disables the alarm.
    if (atTime + 1.minutes.inWholeMilliseconds < System.currentTimeMillis()) {
      if (log.enabled) Log.i("AlarmUtils", "Disabling expired snooze set for " + Date(atTime))

      clearSnoozePreference(context, prefs)
      updateAlarmEnabled(context, id, false)
      return false
    }

    val alarm = Alarm(context, id)
    // A snooze for a disabled alarm returns false, so regular scheduling runs, and the snooze
    // preferences are left in place.
    if (!alarm.enabled) {
      Log.i("AlarmUtils", "Disabled snooze found. ID = $id")
      return false
    }

    if (log.enabled) Log.d("AlarmUtils", "enableSnoozeAlert running for alarm $id at ${Date(atTime)}")
    enableAlert(context, alarm, atTime)
    (BaseApplication.from(context) as AlarmServices)
      .getAlarmNotifier(context)?.scheduleSnooze(alarm, atTime)
    return true
  }

  /**
   * Disables non-repeating alarms that have passed.
   */
  private fun collectUpcomingAlarms(context: Context): Collection<Alarm> {
    // A TreeMap keyed by trigger time keeps alarms in ascending order, so first() is the earliest.
    // Two alarms with the same time share a key, and the later one replaces the earlier.
    val alarmList = TreeMap<Long, Alarm>()
    val now = System.currentTimeMillis()
    var requiresLocation = false
    val haveLocationPermission = DeviceLocation.hasPermission(context, false)
    var missingPermission = false

    queryEnabledAlarms(context.contentResolver)?.use { cursor ->
      var notifier: AlarmNotifier? = null

      while (cursor.moveToNext()) {
        val alarm = Alarm(null as Geozone?).loadFromCursor(context, cursor)
        val snooze = getSnoozeTime(context, alarm.rowId)
        // For the snoozed alarm, the snooze time stands in for the computed trigger time.
        val nextTime = snooze ?: alarm.computeTriggerTime()

        // Only one-time alarms expire, when their time is positive and more than a second old.
        // With now = 100,000, a time of 98,500 expires while 99,500 is kept, and 0 is never
        // treated as expired.
        if (alarm.daysOfWeek.isOneTime && nextTime in 1 until (now - 1.seconds.inWholeMilliseconds)) {
          if (log.enabled) Log.i("AlarmUtils", "Expired alarm: " + Date(nextTime))

          // The notifier is looked up once, on the first expired alarm.
          if (null == notifier) {
            notifier = AlarmServices.from(context).getAlarmNotifier(context)
          }

          notifier?.handleStaleAlarm(alarm, nextTime)
          updateAlarmEnabled(context, alarm.rowId, false)
          continue
        }

        // Alarms that need a location are dropped when permission is missing (which is flagged for
        // the notifier) or when their geozone has no location.
        if (alarm.requiresLocation()) {
          if (!haveLocationPermission) {
            if (log.enabled) Log.i("AlarmUtils", "Location required but permission denied")
            missingPermission = true
            continue
          }
          if (alarm.geozone?.location == null) {
            if (log.enabled) Log.i("AlarmUtils", "Location required but not available for {$alarm}")
            continue
          }
          requiresLocation = true
        }

        // Takes the earlier of the snooze or computed time and nextTriggerTime. A result of zero
        // or less is not scheduled.
        val min = min(nextTime, alarm.nextTriggerTime)
        if (min > 0)
          alarmList[min] = alarm
      }
    }

    val locationUpdates = LocationUpdates.getInstance(context)
    // Location updates are requested only while some kept alarm needs them, and they are removed
    // otherwise.
    if (requiresLocation) {
      currentPlace = DeviceLocation.getInstance(context)
      locationUpdates.requestUpdates(AlarmInitReceiver::class.java, true)
    } else {
      locationUpdates.removeUpdates(AlarmInitReceiver::class.java)
    }

    // If quiet permission request warranted
    (BaseApplication.from(context) as AlarmServices).getAlarmNotifier(context)
      ?.isSilent = missingPermission

    return alarmList.values
  }

  /**
   * Fetches all alarms.
   */
  @JvmStatic
  fun queryAllAlarms(context: Context): Cursor? {
    // Sorted by geozone, then by id.
    return context.contentResolver.query(
      AlarmProvider.alarmUri,
      AlarmContract.AlarmColumns.PROJECTION,
      null, null, "geozone_id ASC, _id ASC")
  }

  @JvmStatic
  fun parseAlertUri(alertStr: String?, alarmType: Int): Uri? {
    var alert: Uri?
    if (TextUtils.isEmpty(alertStr)) {
      if (log.enabled) Log.v("AlarmUtils", "Alarm is marked as silent")
      alert = null
    } else if (alertStr == "default") {
      alert = getAlertUri(alarmType)
    } else {
      try {
        alert = Uri.parse(alertStr)
      } catch (e: Exception) {
        alert = getAlertUri(alarmType)
      }
    }

    return alert
  }

  @JvmStatic
  fun getAlertUri(type: Int): Uri {
    // Type 0 uses the notification sound and any other type the alarm sound. When RingtoneManager
    // has no default, the Settings URIs are used.
    return if (type == 0)
      RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        ?: Settings.System.DEFAULT_NOTIFICATION_URI
    else
      RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        ?: Settings.System.DEFAULT_ALARM_ALERT_URI
  }

  @JvmStatic
  fun saveSnoozeAlert(context: Context, id: Int, time: Long) {
    if (log.enabled) Log.d("AlarmUtils", "saveSnoozeAlert $id at ${Date(time)}")

    val prefs = BaseApplication.getPreferences(context)
    // -1 clears any snooze. Both paths then reschedule, so a new snooze takes over the system
    // alarm through enableSnoozeAlert.
    if (id == -1) {
      clearSnoozePreference(context, prefs)
    } else {
      prefs.edit()
        .putInt("snooze_id", id)
        .putLong("snooze_time", time)
        .apply()
    }

    updateAlarmSchedule(context)
  }

  /**
   * Tells AlarmReceiver the next alarm (or snooze).
   */
  @JvmStatic
  fun updateAlarmSchedule(context: Context) {
    // The snooze is tried first. While one is live, collectUpcomingAlarms is skipped, along with
    // its expiry, location and permission handling.
    if (enableSnoozeAlert(context)) return

    val collection = collectUpcomingAlarms(context)
    if (collection.isEmpty()) {
      disableAlert(context)
    } else {
      enableAlert(context, collection.first())
    }

    // Only below Android O: the notifier receives all upcoming alarms when the
    // "alarm_notification" preference is on, and an empty list otherwise to clear them.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      val notifier = AlarmServices.from(context).getAlarmNotifier(context)
      if (!collection.isEmpty() && PrefsWrapper(context).getBoolean("alarm_notification", false)) {
        notifier?.scheduleAll(collection)
      } else {
        notifier?.scheduleAll(ArrayList(0))
      }
    }
  }

  /**
   * @param alarmId alarm to look up
   * @return snooze time of that alarm if it is the one snoozed
   */
  fun getSnoozeTime(context: Context, alarmId: Int): Long? {
    val prefs = BaseApplication.getPreferences(context)
    val id = prefs.getInt("snooze_id", -1)
    // Returns null unless this alarm is the snoozed one and its stored time is positive.
    if (id != alarmId) return null

    val time = prefs.getLong("snooze_time", 0)
    if (time > 0) return time
    return null
  }
}
