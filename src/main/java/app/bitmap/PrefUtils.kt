/*
 * Holds stateless helpers for preference screens, launcher detection and notification permission
 * checks. getPositionPref reads a stored placement and, for "auto", picks a side based on the
 * current home launcher package. isAllowed combines the app-wide notification switch with the
 * per-channel check in isChannelEnabled. forEachPreference walks a preference tree so a caller can
 * act on every entry.
 */
package app.bitmap

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.text.TextUtils
import androidx.core.app.NotificationManagerCompat
import androidx.preference.Preference
import androidx.preference.PreferenceGroup
import com.alrovik.moon.android.R
import dev.raltelio.BaseApplication

object PrefUtils {
    @JvmStatic
    fun getPositionPref(context: Context, prefName: String): String {
        val prefs = BaseApplication.getPreferences(context)
        val selectedPlacement = prefs.getString(prefName, null) ?: "auto"
        if (selectedPlacement == "auto") {
            val launcherPackage = getHomePackage(context)
            // Only an exact package match against the left_side_launchers resource array gives
            // "left". Every other launcher gives "middle".
            val leftSideLaunchers = context.resources.getStringArray(R.array.left_side_launchers)
            for (leftPackage in leftSideLaunchers) {
                if (launcherPackage == leftPackage) {
                    return "left"
                }
            }
            return "middle"
        }
        return selectedPlacement
    }

    @JvmStatic
    fun getHomePackage(context: Context): String {
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        val resolveInfo = home.resolveActivity(context.packageManager)
        return resolveInfo.packageName
    }

    @JvmStatic
    @Suppress("SameParameterValue")
    fun isChannelEnabled(context: Context, channelID: String?): Boolean {
        // Before Android O there are no channels, so channelID is ignored and only the app-wide
        // setting counts.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return NotificationManagerCompat.from(context).areNotificationsEnabled()
        }

        if (TextUtils.isEmpty(channelID)) return false

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notificationChannel = notificationManager.getNotificationChannel(channelID)
        // A channel that does not exist counts as enabled. Only a channel set to IMPORTANCE_NONE
        // is reported as disabled.
        return !(notificationChannel != null && notificationChannel.importance == NotificationManager.IMPORTANCE_NONE)
    }

    @JvmStatic
    fun isWatch(context: Context): Boolean {
        return context.packageManager.hasSystemFeature(PackageManager.FEATURE_WATCH)
    }

    fun interface PreferenceVisitor {
        fun visit(preference: Preference)
    }

    @JvmStatic
    fun forEachPreference(prefScreen: PreferenceGroup, prefFunction: PreferenceVisitor) {
        // Counting down keeps the lower indices valid if the visitor removes the current
        // preference from its group. Each group is visited before its children.
        for (i in prefScreen.preferenceCount - 1 downTo 0) {
            val preference = prefScreen.getPreference(i)
            prefFunction.visit(preference)
            if (preference is PreferenceGroup) {
                forEachPreference(preference, prefFunction)
            }
        }
    }

    /**
     * With notifications on, a null channel is allowed. Before Android O, isChannelEnabled repeats
     * the app-wide check and so also returns true.
     */
    fun isAllowed(context: Context, channelID: String?): Boolean {
        return if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            false
        } else if (channelID == null) {
            true
        } else isChannelEnabled(context, channelID)
    }
}
