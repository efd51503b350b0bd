/*
 * Edits one recurring event notification as a preference screen and writes it back through
 * EventNotification after every change. onCreatePreferences loads the notification named by the
 * "_id" argument (-1 for a new one) and fills in the preferences. Each change listener posts
 * saveNotification to the main looper, which packs the checked event list into a "|"-joined string
 * and saves it. refreshPreferences runs on start and resume: it disables choices that system
 * settings or missing location make unusable and points their clicks at the place to fix that.
 */
package app.dravaza.notif

import android.app.Activity
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.widget.Toast
import androidx.preference.Preference
import androidx.preference.Preference.OnPreferenceChangeListener
import androidx.preference.Preference.OnPreferenceClickListener
import androidx.preference.TwoStatePreference
import app.dravaza.settings.LocationSettingsFragment
import com.alrovik.moon.android.R
import dev.raltelio.BaseApplication
import dev.raltelio.Loggable
import dev.raltelio.alarm.AlarmUtils
import dev.raltelio.alarm.ui.OffsetPreference
import dev.raltelio.geo.DeviceLocation
import dev.raltelio.geo.LocationUtils
import dev.raltelio.preference.RadioListPreference
import prefs.SettingsFragment
import prefs.MultiSelectSummaryProvider
import app.bitmap.MiscUtils
import app.bitmap.PrefUtils

class EventNotificationFragment : SettingsFragment(),
    OnPreferenceChangeListener {
    private var enabledPref: TwoStatePreference? = null
    private var phasePref: RadioListPreference? = null
    private var eventPref: RadioListPreference? = null
    private var typePref: RadioListPreference? = null
    private var ringtonePref: Preference? = null
    private var offsetPref: OffsetPreference? = null
    private var ringtoneType = 0
    private var ringtoneUri: String? = null
    var eventId = -1
        private set
    /**
     * Fires when location updates started by refreshPreferences deliver a place; if location is
     * now usable, it removes the redirect from the event list and restores that list's normal
     * summary.
     */
    private val placeListener = LocationUtils.OnPlaceListener {
        if (DeviceLocation.getInstance(requireContext()).canUseLocation(false)) {
            eventPref?.onPreferenceClickListener = null
            eventPref?.summaryProvider =
                MultiSelectSummaryProvider(comparator = phaseComparator)
        }
    }

    /**
     * Checks the left value first: "rise" ranks ahead of the other item and "set" next; otherwise
     * a right-hand "zenith" is placed before the left item, and any other pair reports the left
     * item as greater.
     */
    private val phaseComparator: Comparator<CharSequence> = Comparator { lhs, rhs ->
        when {
            lhs == "rise" -> -2
            lhs == "set" -> -1
            rhs == "zenith" -> 1
            else -> 2
        }
    }

    // Reverse alphabetical order
    private val typeComparator: Comparator<CharSequence> = Comparator { lhs, rhs ->
        "$rhs".compareTo("$lhs")
    }

    /**
     * Only successful results with data are handled, so a cancelled picker leaves the ringtone as
     * it was.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (resultCode == Activity.RESULT_OK && intent != null) {
            if (requestCode == 27) {
                // A null picked URI means silent; the result is then saved through
                // onPreferenceChange like any other edit.
                setRingtone(intent.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)?.toString())
                ringtonePref?.let {
                    onPreferenceChange(
                        it,
                        ringtoneUri
                    )
                }
            } else {
                super.onActivityResult(requestCode, resultCode, intent)
            }
        }
    }

    /**
     * A null uri shows the silent summary. A URI that resolves to the default alert for
     * ringtoneType is stored as the literal "default", and any other URI is stored as given. The
     * summary stays unchanged if RingtoneManager cannot open the sound.
     */
    private fun setRingtone(uri: String?) {
        if (uri == null) {
            ringtonePref?.setSummary(R.string.silent_alarm_summary)
            ringtoneUri = null
        } else {
            val alertUri = AlarmUtils.parseAlertUri(uri, ringtoneType)
            val ringtone = RingtoneManager.getRingtone(context, alertUri)
            ringtone?.let { ringtonePref?.summary = it.getTitle(context) }
            ringtoneUri = if (AlarmUtils.getAlertUri(ringtoneType) == alertUri) {
                "default"
            } else {
                uri
            }
        }
    }

    /**
     * "mc" gets the small offset set and "mp" or "mo" get the large one, and both cases show the
     * offset. Any other value, null included, changes nothing, so a new notification keeps its
     * offset hidden until a list is picked.
     */
    private fun updateOffsetValues(value: String?) {
        when (value) {
            "mc" -> {
                offsetPref?.setEntryValues(resources.getTextArray(R.array.small_offset_values))
                offsetPref?.isVisible = true
            }
            "mp", "mo" -> {
                offsetPref?.setEntryValues(resources.getTextArray(R.array.large_offset_values))
                offsetPref?.isVisible = true
            }
        }
    }

    /**
     * Rerun on every start and resume, because the user may come back from system settings or a
     * permission prompt with a different state.
     */
    private fun refreshPreferences() {
        enabledPref?.let {
            // If this notification's channel is blocked, the switch is forced off and retitled;
            // onPreferenceTreeClick then sends taps on it to system settings.
            if (PrefUtils.isAllowed(
                    requireContext(),
                    "notif_channel_recurring_$eventId"
                )
            ) {
                it.setTitle(R.string.enable_notif)
            } else {
                it.isChecked = false
                it.setTitle(R.string.disabled_in_system)
            }
        }

        eventPref?.let {
            val where = DeviceLocation.getInstance(requireContext())
            // Without location permission, the event list is unchecked and a tap asks for
            // background permission instead of opening the list.
            if (!where.canUseLocation(false)) {
                it.isChecked = false
                it.setSummary(R.string.permission_needed)
                it.onPreferenceClickListener = OnPreferenceClickListener {
                    EventNotification.requestBackgroundPermission(requireActivity())
                    true
                }
            } else if (!where.hasLocation()) {
                it.isChecked = false
                it.setSummary(R.string.no_location)
                it.onPreferenceClickListener = OnPreferenceClickListener {
                    LocationSettingsFragment.launch(requireActivity())
                    true
                }
                DeviceLocation.startUpdates(requireContext(), placeListener, 1)
            } else {
                it.summaryProvider =
                    MultiSelectSummaryProvider(comparator = phaseComparator)
                it.onPreferenceClickListener = null
            }
        }
    }

    /**
     * Only the first checked list among phase, event and type is saved, in that order. Its key
     * becomes the type, and its values, sorted and joined with "|", become eventParams; for
     * example, type values {"a", "c", "b"} save as "c|b|a". The method returns false without
     * saving when no list is checked or the checked list is empty.
     */
    fun saveNotification(): Boolean {
        val key: String
        val result: String
        if (phasePref?.isChecked == true) {
            key = "mp"
            result =
                phasePref?.values?.let { list -> list.sortedWith(PhaseSummaryProvider.getComparator()).joinToString("|") } ?: ""
        } else if (eventPref?.isChecked == true) {
            key = "mc"
            result =
                eventPref?.values?.let { list -> list.sortedWith(phaseComparator).joinToString("|") }
                    ?: ""
        } else if (typePref?.isChecked == true) {
            key = "mo"
            result =
                typePref?.values?.let { list -> list.sortedWith(typeComparator).joinToString("|") }
                    ?: ""
        } else {
            BaseApplication.makeToast(requireContext(), R.string.select_event_type, Toast.LENGTH_SHORT).show()
            return false
        }
        if (TextUtils.isEmpty(result)) {
            val pref = findPreference<RadioListPreference>(key)
            // Reopens the empty list's dialog so the user can pick at least one value.
            pref?.let { preferenceManager.showDialog(it) }
            BaseApplication.makeToast(requireContext(), R.string.select_event, Toast.LENGTH_SHORT).show()
            return false
        }
        EventNotification(requireContext(), eventId).apply {
            // A missing preference keeps the value loaded into the notification.
            enabled = enabledPref?.isChecked ?: enabled
            alarmOffset = offsetPref?.getOffset() ?: alarmOffset
            sound = ringtoneUri
            type = key
            eventParams = result
            alertType = 0
            save(requireActivity())
            // On the first save of a new notification, adopt its row id so later saves update the
            // same row, and store it in the arguments so a recreated fragment reloads it. Also
            // reveal the system-settings entry and enable the parent dialog's neutral button.
            if (eventId == -1) {
                eventId = rowId
                arguments?.putInt("_id", eventId)
                setVisible("system_settings")
                (parentFragment as? EventNotifDialog)?.binding?.buttons?.let { buttons ->
                    buttons.neutralButton.isEnabled = true
                }
            }
        }
        return true
    }

    private fun setVisible(key: String) {
        findPreference<Preference>(key)?.isVisible = true
    }

    private fun setEnabled(key: String, enabled: Boolean) {
        findPreference<Preference>(key)?.isEnabled = enabled
    }

    /**
     * Posting defers the work until after this returns true, so the preference already holds its
     * new value when saveNotification reads it. Turning the switch off also cancels this event's
     * notifications through MoonNotifier.
     */
    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
        Handler(Looper.getMainLooper()).post {
            if (preference is RadioListPreference) {
                // Each list's key names the event kind, which selects the offset choices.
                updateOffsetValues(preference.key)
            } else if (preference === enabledPref) {
                if (!(newValue as Boolean)) {
                    MoonNotifier.cancelNotifications(requireContext(), eventId)
                }
            }
            saveNotification()
        }
        return true
    }

    override fun onResume() {
        super.onResume()
        if (Loggable.debugLogging) Log.d(tag, "onResume")
        refreshPreferences()
    }

    override fun onStart() {
        super.onStart()
        refreshPreferences()
    }

    override fun onStop() {
        DeviceLocation.stopUpdates(requireContext(), placeListener, 1)
        super.onStop()
    }

    /**
     * A ringtone tap opens the system picker. A tap on system_settings, or on the enable switch
     * while the channel is blocked, opens this notification's channel settings instead of the
     * default handling.
     */
    override fun onPreferenceTreeClick(preference: Preference): Boolean {
        if (preference === ringtonePref) {
            val pickerIntent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true)
                .putExtra(
                    RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI,
                    Settings.System.DEFAULT_NOTIFICATION_URI
                )
                .putExtra(
                    RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                    AlarmUtils.parseAlertUri(ringtoneUri, ringtoneType)
                )
            // onActivityResult matches this request code.
            startActivityForResult(pickerIntent, 27)
            return true
        } else if (preference.key != "system_settings" &&
            (preference !== enabledPref || PrefUtils.isAllowed(
                requireContext(),
                "notif_channel_recurring_$eventId"
            ))
        ) {
            return super.onPreferenceTreeClick(preference)
        } else {
            NotifMgmtActivity.openNotificationSettings(requireActivity(), "notif_channel_recurring_$eventId")
        }
        return true
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        if (Loggable.debugLogging) Log.d(
            tag, "onCreatePreferences, savedInstanceState = "
                    + savedInstanceState
        )
        eventId = arguments?.getInt("_id", -1) ?: -1
        if (Loggable.debugLogging) Log.d(tag, "alarm id = $eventId")
        val notification: EventNotification
        try {
            notification = EventNotification(requireContext(), eventId)
        } catch (e: Exception) {
            if (Loggable.debugLogging)
                Log.e(tag, "onAttach: Couldn't create alarm", e)
            // If loading fails, no preferences are inflated and every preference field stays null.
            return
        }
        if (pendingNotification == null) pendingNotification = notification
        setPreferencesFromResource(R.xml.notif_event_config, rootKey)

        enabledPref = findPreference("enabled")
        enabledPref?.let {
            it.isChecked = notification.enabled
            it.onPreferenceChangeListener = this
        }
        phasePref = findPreference<RadioListPreference>("mp")?.also {
            it.summaryProvider = PhaseSummaryProvider(resources)
            it.onPreferenceChangeListener = this
            val entries = ArrayList<CharSequence>()
            val source = resources.getStringArray(
                R.array.event_phase_entries
            )
            for (entry in source) {
                entries.add(MiscUtils.capitalize(entry))
            }
            it.entries = entries.toTypedArray<CharSequence>()
        }
        eventPref = findPreference<RadioListPreference>("mc")?.also {
            it.onPreferenceChangeListener = this
        }
        typePref = findPreference<RadioListPreference>("mo")?.also { pref ->
            val provider = MultiSelectSummaryProvider(comparator = typeComparator)
            pref.summaryProvider = provider
            pref.onPreferenceChangeListener = this
        }
        // Any other stored type leaves all three lists unchecked.
        val prefKey: String? = when (notification.type) {
            "mp" -> "mp"
            "mc" -> "mc"
            "mo" -> "mo"
            else -> null
        }

        prefKey?.let {
            findPreference<RadioListPreference>(it)?.run {
                val vals = notification.eventParamList
                values =
                    HashSet(vals ?: listOf())
                isChecked = true
                onPreferenceChangeListener = this@EventNotificationFragment
            }
        }
        offsetPref = findPreference<OffsetPreference>("offset")?.also { pref ->
            notification.alarmOffset.also { offset ->
                pref.isVisible = eventId != -1
                pref.setOffset(offset)
                pref.onPreferenceChangeListener = this
            }
        }
        updateOffsetValues(notification.type)
        ringtonePref = findPreference("ringtone")
        // Before Android O the sound is kept per notification through the ringtone preference.
        // From O on it belongs to the notification channel, so the ringtone entry is disabled and
        // system settings, shown once the notification is saved, takes its place.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRingtone(notification.sound)
            ringtonePref?.onPreferenceChangeListener = this
            setEnabled("system_settings", false)
        } else {
            setEnabled("ringtone", false)
            findPreference<Preference>("system_settings")?.isVisible = eventId != -1
        }
    }

    companion object : Loggable() {
        private var pendingNotification: EventNotification? = null
        fun setPendingNotification(ev: EventNotification?) {
            pendingNotification = ev
        }
    }
}
