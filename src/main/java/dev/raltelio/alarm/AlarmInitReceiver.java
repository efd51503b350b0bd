/*
 * Broadcast receiver that recomputes the alarm schedule on every broadcast it gets. After a boot
 * it first resets the stored snooze with -1 values.
 */
package dev.raltelio.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import dev.raltelio.BaseApplication;

public final class AlarmInitReceiver extends BroadcastReceiver {

    private static final BaseApplication.LoggingConfig settings = BaseApplication.debugState;

    public static final class InitReceiverCompanion {
        private InitReceiverCompanion() {
        }
    }

    public final static InitReceiverCompanion companion = new InitReceiverCompanion();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (settings.enabled) Log.d("AlarmInitReceiver", "onReceive: " + (intent != null ? intent.getAction() : null));

        final String action = (intent != null) ? intent.getAction() : null;
        // A null intent or action skips the boot handling but still updates the schedule below.
        if (action != null) {
            switch (action) {
                case Intent.ACTION_BOOT_COMPLETED:
                    AlarmUtils.saveSnoozeAlert(context, -1, -1L);
            }
        }

        // Runs for every broadcast, so alarms are scheduled again after boot and after any other
        // action this receiver gets.
        AlarmUtils.updateAlarmSchedule(context);
    }
}
