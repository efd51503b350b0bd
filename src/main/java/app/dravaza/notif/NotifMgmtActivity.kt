/*
 * Shows the notification settings screen and keeps its rows in step with stored preferences and
 * system permissions; an EventListFragment holds rows for the ongoing-phase notification, the
 * eclipse notification and the recurring alarms. onResume and refreshPhaseRow read PrefsWrapper
 * and the channel permissions to set each row's switch, summary and label color. onClick and
 * addRecurringAlarm handle taps, sending the user to system settings, a permission request or the
 * exact-alarm dialog when something is missing. The preference listener is registered only between
 * onStart and onStop, and the alarmPending flag set in addRecurringAlarm is cleared on each
 * onResume.
 */
package app.dravaza.notif

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.app.NotificationManagerCompat
import androidx.fragment.app.commit

import com.alrovik.moon.android.R

import app.dravaza.settings.LocationSettingsFragment

import dev.raltelio.BaseApplication
import dev.raltelio.Loggable
import dev.raltelio.alarm.Alarm
import dev.raltelio.geo.DeviceLocation

import app.bitmap.PrefUtils
import app.bitmap.PrefsWrapper

class NotifMgmtActivity
   : AppCompatActivity(),
    SharedPreferences.OnSharedPreferenceChangeListener
{

    private lateinit var settings: PrefsWrapper
    // Set once addRecurringAlarm passes its first check for a real alarm id; while it is true,
    // later calls with a real id return at once, until the next onResume clears it.
    private var alarmPending: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Loggable.debugLogging) Log.d(tag, "onCreate")
        // The theme must be set before setContentView so the inflated views use it; the red_filter
        // preference selects the red-filtered style.
        if (BaseApplication.getPreferences(this).getBoolean("red_filter", false))
            setTheme(R.style.RedFilter)
        else
            setTheme(R.style.MoonActivity)
        setContentView(R.layout.activity_secondary)
        setSupportActionBar(findViewById(R.id.toolbar))
        if (!BaseApplication.isArcDevice) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }

        // reuse the existing fragment if there is one, otherwise create it
        notifFragment = supportFragmentManager.findFragmentByTag(
            EventListFragment.tag) as? EventListFragment ?: EventListFragment()
        // After recreation the fragment manager has already restored the tagged fragment, so
        // adding it only when it isn't added avoids a second copy in R.id.content.
        if (notifFragment?.isAdded != true) supportFragmentManager.commit {
            add(R.id.content, notifFragment!!, EventListFragment.tag)
        }

        settings = PrefsWrapper(this)
        OngoingPhaseWorker.createChannel(this)
        EclipseNotifier.createChannel(this)

        // The POST_NOTIFICATIONS request runs only on first creation, not after a restore or
        // configuration change, so the prompt isn't repeated on every rotation.
        if (savedInstanceState == null) {
            if (!canPostNotifications(this)) {
                requestPermissions(
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_notif_mgmt, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            // Up pops one back-stack entry if there is one, otherwise closes the activity; the
            // super result is returned for every item.
            android.R.id.home -> {
                supportFragmentManager.apply {
                    if (backStackEntryCount > 0) {
                        popBackStack()
                    } else {
                        finish()
                    }
                }
            }
            R.id.menu_settings -> openNotificationSettings(this, null)
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        if (Loggable.debugLogging) Log.d(tag, "onPause")
    }

    // Clears alarmPending, then resyncs both special rows and the event list from preferences,
    // since settings or permissions may have changed while the activity was in the background. The
    // eclipse row shows as on only when exact alarms can be scheduled and its channel is allowed;
    // otherwise the switch shows off and the summary gives the reason.
    public override fun onResume() {
        super.onResume()
        if (Loggable.debugLogging) Log.d(tag, "onResume")
        alarmPending = false

        refreshPhaseRow()

        (notifFragment?.listAdapter as? EventRowAdapter)?.notifyDataSetChanged()
        notifFragment?.getBinding()?.apply {
            eclipseRow?.apply {
                if (canScheduleExactAlarms2() &&
                    PrefUtils.isAllowed(this@NotifMgmtActivity, "notif_channel_eclipse"))
                {
                    enabled.isChecked = settings.getBooleanOrResource("notify_eclipse",
                        R.bool.pref_notify_eclipse_default) // sync the display
                    summary.setText(R.string.pref_notify_eclipse_summary)
                }
                else {
                    enabled.isChecked = false
                    summary.setText(getPermissionStatusText())
                }
            }
        }

        updateRowColors(R.id.row_eclipse)
    }

    // While the is_eclipse_notif_showing flag is set, the phase row is greyed out and its switch
    // locked, but the switch still shows the stored choice combined with channel permission.
    // Otherwise the switch is enabled, and it reflects the preference only when the channel is
    // allowed.
    private fun refreshPhaseRow() {
        notifFragment?.getBinding()?.apply {
            phaseRow?.apply {
                if (settings.getBoolean("is_eclipse_notif_showing", false)) {
                    label.isEnabled = false
                    summary.setText(R.string.disabled_by_eclipse)
                    enabled.isEnabled = false
                    enabled.isChecked =
                        settings.getBooleanOrResource("notify_ongoing_phase", R.bool.pref_notify_ongoing_default) &&
                        PrefUtils.isAllowed(this@NotifMgmtActivity, "notif_channel_ongoing_phase")
                } else {
                    label.isEnabled = true
                    enabled.isEnabled = true
                    if (PrefUtils.isAllowed(this@NotifMgmtActivity, "notif_channel_ongoing_phase")) {
                        enabled.isChecked = settings.getBooleanOrResource("notify_ongoing_phase",
                            R.bool.pref_notify_ongoing_default) // sync the display
                        summary.setText(R.string.notify_ongoing_phase_summary)
                    }
                    else {
                        enabled.isChecked = false
                        summary.setText(getPermissionStatusText())
                    }
                }
           }
        }
        updateRowColors(R.id.row_phase)
    }

    override fun onStart() {
        super.onStart()
        if (Loggable.debugLogging) Log.d(tag, "onStart")
        // Registered here and removed in onStop, so preference changes reach the activity only
        // while it is visible.
        settings.registerOnSharedPreferenceChangeListener(this)

    }

    override fun onStop() {
        settings.unregisterOnSharedPreferenceChangeListener(this)
        super.onStop()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // Only the eclipse-showing flag is handled here, because it both locks the phase row and
        // decides whether the ongoing notification should run.
        if (key == "is_eclipse_notif_showing") {
            refreshPhaseRow()
            OngoingPhaseNotifier.refreshNotification(this)
        }
    }

    // Returns a string resource for a row that can't be on. If the app may post notifications at
    // all, the block comes from the system settings for that channel; otherwise the runtime
    // permission is still missing.
    fun getPermissionStatusText(): Int {
        return if (canPostNotifications(this))
            R.string.disabled_in_system
        else
            R.string.permission_needed
    }

    // Set in onCreate to either the restored fragment or a new one; onResume and refreshPhaseRow
    // read the row bindings through it.
    private var notifFragment: EventListFragment? = null

    // Before Android 12 (S) exact alarms need no special access, so this returns true there.
    fun canScheduleExactAlarms2() : Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val alarmManager: AlarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.canScheduleExactAlarms()
        } else {
            true
        }
    }

    companion object : Loggable() {
        /**
         * True below Android 13, where this runtime permission doesn't exist, or whenever the
         * permission is anything other than denied.
         */
        private fun canPostNotifications(context: Context): Boolean {
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                    context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                    PackageManager.PERMISSION_DENIED
        }

        /**
         * Opens the system settings for the given notification channel, the exact-alarm
         * permission screen, or (for null) the app's notification settings. Requests the
         * notification permission instead if it hasn't been granted.
         */
        fun openNotificationSettings(activity: Activity, channelId: String?) {
            if (!canPostNotifications(activity)) {
                activity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
                return
            }
            // The exact-alarm action string doubles as a channelId marker. A real channel id opens
            // that channel's page only when notifications are enabled app-wide on Android 8 or
            // later; otherwise the app-level page opens, with the plain app_package and app_uid
            // extras as well as EXTRA_APP_PACKAGE.
            val intent = if (channelId == Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM) {
                Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    .setData(Uri.parse("package:" + activity.packageName))
            } else if (channelId != null &&
                NotificationManagerCompat.from(activity).areNotificationsEnabled() &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                    .putExtra(Settings.EXTRA_CHANNEL_ID, channelId)
            } else {
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    .putExtra("app_package", activity.packageName)
                    .putExtra("app_uid", activity.applicationInfo.uid)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
            }
            // If launching the settings screen throws for any reason, a long toast is shown
            // instead of letting the exception escape.
            try {
                activity.startActivity(intent)
            } catch (e: Exception) {
                BaseApplication.makeToast(activity, R.string.cant_open_settings, Toast.LENGTH_LONG).show()
            }
        }
    }

    // An id of -1 (the add button) skips the per-alarm checks. For a real id the checks run in
    // this order: location access if the alarm requires it, then a stored location for type "mc",
    // then the channel permission, then exact-alarm access. Each missing piece opens the matching
    // screen and stops, and the dialog is shown only when every check passes.
    fun addRecurringAlarm(alarmID: Int) {
        if (alarmID != -1) {
            if (alarmPending) {
                return
            }
            alarmPending = true
            val alarm = Alarm(this, alarmID)
            val location = DeviceLocation.getInstance(this)
            if (alarm.requiresLocation() && !location.canUseLocation(false)) {
                EventNotification.requestBackgroundPermission(this)
                return
            } else if (alarm.type == "mc") {
                if (!location.hasLocation()) {
                    LocationSettingsFragment.launch(this)
                    return
                }
            }
        }
        // The channel id is built from the alarm id, e.g. 3 gives notif_channel_recurring_3; with
        // -1 the same check runs on notif_channel_recurring_-1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !PrefUtils.isAllowed(this, "notif_channel_recurring_$alarmID")) {
                openNotificationSettings(this, "notif_channel_recurring_$alarmID")
                return
        }
        if (!canScheduleExactAlarms2()) {
            showExactAlarmDialog()
            return
        }

        EventNotifDialog.Companion.show(this, alarmID)
    }

    // Index 0 of attrs is textColorPrimary and index 1 is textColorSecondary. The label gets the
    // secondary color when it is disabled or the row's switch is off or absent, and the primary
    // color otherwise, with LTGRAY or WHITE as fallbacks if the theme lacks the attribute.
    private fun updateRowColors(rowID: Int) {
        val row = findViewById<ViewGroup>(rowID)
        val attrs = theme.obtainStyledAttributes(intArrayOf(
            android.R.attr.textColorPrimary, android.R.attr.textColorSecondary))
        try {
            // override the row's color scheme to match its state
            row?.findViewById<TextView>(R.id.label)?.apply {
                if (!isEnabled || row?.findViewById<SwitchCompat>(R.id.enabled)?.isChecked != true) {
                    setTextColor(attrs.getColor(1, Color.LTGRAY))
                } else {
                    setTextColor(attrs.getColor(0, Color.WHITE))
                }
            }
        }
        finally {
            // A TypedArray has to be recycled after use; doing it in finally also covers
            // exceptions thrown by the lookups.
            attrs.recycle()
        }
    }

    // Routes a tap. The add button starts a new alarm with id -1, and a tap on the phase row or
    // any direct child of it goes to the phase branch. Every other view is handled as part of the
    // eclipse row.
    fun onClick(view: View) {
        if (view.id == R.id.add_btn) {
            addRecurringAlarm(-1)
            return
        }

        // special rows for ongoing phase and eclipse
        val phaseRow = findViewById<ViewGroup>(R.id.row_phase)
        // indexOfChild returns -1 for views that aren't direct children, and a missing row also
        // yields -1, so only the row itself or its immediate children match.
        if (view == phaseRow || (phaseRow?.indexOfChild(view) ?: -1) > -1) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                !PrefUtils.isAllowed(this, "notif_channel_ongoing_phase")
            ) {
                openNotificationSettings(this, "notif_channel_ongoing_phase")
            } else {
                // A tap on the switch stores its checked state (null if the view isn't a
                // SwitchCompat), recolors the label and starts or stops the notification worker. A
                // tap elsewhere on the row opens the options dialog.
                if (view.id == R.id.enabled) {
                    settings.putValue(
                        "notify_ongoing_phase",
                        (view as? SwitchCompat)?.isChecked)
                    updateRowColors(R.id.row_phase)
                    OngoingPhaseNotifier.showNotification(
                        this,
                        (view as? SwitchCompat)?.isChecked
                    )
                } else {
                    OngoingPhaseNotifDialog.Companion.show(this)
                }
            }
        }
        else {
            // Unlike the phase row, the eclipse row checks exact-alarm access before it checks
            // channel permission.
            if (!canScheduleExactAlarms2()) {
                showExactAlarmDialog()
                return
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                !PrefUtils.isAllowed(this, "notif_channel_eclipse")
            ) {
                openNotificationSettings(this, "notif_channel_eclipse")
            } else {
                if (view.id == R.id.enabled) {
                    settings.putValue(
                        "notify_eclipse",
                        (view as? SwitchCompat)?.isChecked
                    )
                    updateRowColors(R.id.row_eclipse)
                    EclipseNotifier.onNotifyChanged(this, (view as? SwitchCompat)?.isChecked)
                } else {
                    EclipseNotifDialog.Companion.show(this)
                }
            }
        }
    }

    // The context is wrapped in DefaultTheme so the dialog uses that style whatever the activity
    // theme is. Proceed calls openNotificationSettings with the exact-alarm marker.
    private fun showExactAlarmDialog() {
        val activity = this
        AlertDialog.Builder(ContextThemeWrapper(this, R.style.DefaultTheme))
            .setMessage(R.string.exact_alarm_rationale)
            .setNegativeButton(R.string.cancel) { dialog, _ ->
                dialog.cancel()
            }
            .setPositiveButton(R.string.proceed) { dialog, _ ->
                openNotificationSettings(activity,
                    Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
                dialog.dismiss()
            }
            .show()
    }
}
