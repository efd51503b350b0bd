/*
 * Reacts to two custom broadcast actions and ignores every other action, including a null intent.
 * The request action asks EventNotification for background permission and passes an intent for
 * AlarmInitReceiver with a permission-changed action. The suppress action stores true under a pref
 * key equal to the action string. After either action the alarm notifier's silent state is
 * cleared, if a notifier is returned.
 */
package app.dravaza.notif

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import app.bitmap.PrefsWrapper
import dev.raltelio.BaseApplication
import dev.raltelio.alarm.AlarmInitReceiver
import app.time.AlarmServices

class PermissionReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, intent: Intent?) {
        if (debugLog.enabled) Log.d("PermissionReceiver", "onReceive: " + intent?.action)
        when (intent?.action) {
            "app.dravaza.action.REQUEST_PERMISSION" -> {
                // The close-dialogs broadcast is only sent below Android 12, where apps may still
                // send this action.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    // close system dialogs
                    c.sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
                }

                EventNotification.requestBackgroundPermission(
                    c, Intent(c, AlarmInitReceiver::class.java)
                        .setAction("dev.raltelio.action.PERMISSION_CHANGED")
                )
            }

            "app.dravaza.action.SUPPRESS_PERMISSION" -> {
                // create or update pref with the new value
                PrefsWrapper(c)
                    .putValue("app.dravaza.action.SUPPRESS_PERMISSION", true)
            }

            else -> return
        }

        // clear the notifier's silent state
        (BaseApplication.from(c) as AlarmServices)
            .getAlarmNotifier(c)?.setSilent(false)
    }

    companion object {
        private val debugLog = BaseApplication.debugState
    }
}
