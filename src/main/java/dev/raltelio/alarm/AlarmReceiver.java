package dev.raltelio.alarm;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import app.time.AlarmServices;
import dev.raltelio.BaseApplication;
import geozone.Geozone;

/**
 * Receives the alert that AlarmUtils schedules, hands the alarm to the app's notifier and
 * schedules the next one. A one-time alarm is disabled once it has fired.
 */
public final class AlarmReceiver extends BroadcastReceiver {

    private static final BaseApplication.LoggingConfig debug = BaseApplication.debugState;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!"dev.raltelio.alarm.action.ALARM_ALERT".equals(intent.getAction())) return;
        int id = intent.getIntExtra("_id", -1);
        if (debug.enabled) Log.d("AlarmReceiver", "onReceive " + id);

        Alarm alarm = null;
        Cursor cursor = context.getContentResolver().query(
                ContentUris.withAppendedId(AlarmProvider.alarmUri, id),
                AlarmContract.AlarmColumns.PROJECTION, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) alarm = new Alarm((Geozone) null).loadFromCursor(context, cursor);
            } finally {
                cursor.close();
            }
        }

        if (alarm != null && alarm.enabled) {
            // The snooze that may have brought this alert is used up.
            AlarmUtils.disableSnoozeAlert(context, id);
            if (alarm.daysOfWeek.isOneTime()) {
                alarm.enabled = false;
                alarm.save(context);
            }
            AlarmServices.from(context).getAlarmNotifier(context).sendAlert(alarm, false);
        }
        AlarmUtils.updateAlarmSchedule(context);
    }
}
