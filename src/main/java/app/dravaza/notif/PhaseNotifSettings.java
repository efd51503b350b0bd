/*
 * Preference screen for the ongoing phase notification, shown inside OngoingPhaseNotifDialog.
 * onCreatePreferences loads the XML and removes options that do not apply to the running Android
 * version. It also registers this fragment as change listener, so those changes refresh the
 * notification through OngoingPhaseNotifier. updatePreferences runs on both onStart and onResume
 * to reflect outside state. A channel blocked in system settings forces the main switch off, and
 * missing location permission or a missing location forces the notif_text_riset option off, with a
 * hint and a click action. When no location is known yet it starts location updates, which
 * placeListener watches and onStop stops.
 */
package app.dravaza.notif;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;

import com.alrovik.moon.android.R;

import java.util.Objects;

import app.dravaza.settings.LocationSettingsFragment;

import dev.raltelio.BaseApplication;
import dev.raltelio.geo.DeviceLocation;
import dev.raltelio.geo.LocationUtils;
import dev.raltelio.geo.NamedPlace;

import prefs.SettingsFragment;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.bitmap.PrefUtils;
import app.bitmap.PrefsWrapper;

/**
 * Allow user to configure the ongoing phase notification.
 *
 */
public final class PhaseNotifSettings extends SettingsFragment implements Preference.OnPreferenceChangeListener {
    /**
     * Shared application logging settings; preference events are logged only while its enabled
     * flag is set.
     */
    @org.jetbrains.annotations.NotNull
        private static final BaseApplication.LoggingConfig debugFlags = BaseApplication.debugState;
    private PrefsWrapper prefs;
    /**
     * Both are set in onCreatePreferences and stay null if the XML lacks the key, so every use
     * checks for null.
     */
    private TwoStatePreference enabledPreference;
    private TwoStatePreference textRisetPreference;
    /**
     * Runs on each place update while updates are active. Once location is usable it clears the
     * hint and the click action, but it leaves the checked state as it is.
     */
    private final LocationUtils.OnPlaceListener placeListener = (NamedPlace it) -> {
        if (DeviceLocation.getInstance(this.requireContext()).canUseLocation(false)) {
            // A location is now usable, so clear the warning
            if (textRisetPreference != null) {
                textRisetPreference.setSummary(null);
                textRisetPreference.setOnPreferenceClickListener(null);
            }
        }
    };

    public PhaseNotifSettings() {
    }

    /**
     * Refresh the ongoing notification whenever one of its options changes.
     *
     * @param preference preference that was changed
     * @param value      value set for this preference
     */
    @Override
    public boolean onPreferenceChange(@NonNull final Preference preference, final Object value) {
        if (debugFlags.enabled)
            Log.d("PhaseNotifSettings",
                    "onPreferenceChange: " + preference.getKey() + " = " + value);
        // Refreshes on every change and returns true so the value is stored; the value itself is
        // only logged.
        OngoingPhaseNotifier.Companion.refreshNotification(requireContext());
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Running on resume as well as start means coming back from system or permission screens
        // shows the current channel and location state.
        updatePreferences();
    }

    @Override
    public void onStart() {
        super.onStart();
        updatePreferences();
    }

    @Override
    public void onStop() {
        // Stops the updates that updatePreferences may have started, using the same listener and
        // argument.
        DeviceLocation.stopUpdates(requireContext(), placeListener, 1);
        super.onStop();
    }

    @Override
    public boolean onPreferenceTreeClick(@NonNull final Preference preference) {
        final var key = preference.getKey();
        // The switch state goes to OngoingPhaseNotifier when the channel is allowed. If the
        // channel is blocked, the click instead opens the channel's system settings, as the system
        // settings entry does.
        if (Objects.equals(key, "notify_ongoing_phase") && PrefUtils.INSTANCE.isAllowed(this.requireContext(), "notif_channel_ongoing_phase")) {
            OngoingPhaseNotifier.Companion.showNotification(this.requireContext(), preference instanceof TwoStatePreference ? ((TwoStatePreference)preference).isChecked() : null);
        } else if (Objects.equals(key, "notif_text_riset") ||
                Objects.equals(key, "notif_style_image") ||
                Objects.equals(key, "notif_style_text")) {
            // Run the worker once so the notification reflects the change
            WorkManager.getInstance(this.requireContext()).enqueue(new OneTimeWorkRequest.Builder(OngoingPhaseWorker.class).build());
        } else if (Objects.equals(key, "system_settings") ||
            Objects.equals(key, "notify_ongoing_phase")
                    && !PrefUtils.INSTANCE.isAllowed(this.requireContext(), "notif_channel_ongoing_phase")) {
            NotifMgmtActivity.Companion.openNotificationSettings(this.requireActivity(), "notif_channel_ongoing_phase");
        }
        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public void onAttach(@NonNull final Context context) {
        super.onAttach(context);
        prefs = new PrefsWrapper(context);
    }

    /**
     * Load the preferences and hook up change listeners.
     *
     * @param savedInstanceState previous state, not used
     * @param rootKey            name of preference group to use, optional
     */
    @Override
    public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
        if (debugFlags.enabled)
            Log.d("PhaseNotifSettings",
                    "onCreatePreferences, savedInstanceState = " + savedInstanceState);

        setPreferencesFromResource(R.xml.notif_phase_options, rootKey);
        // A null result skips the listener; when present, changes to the main switch go through
        // onPreferenceChange.
        enabledPreference = (TwoStatePreference)findPreference("notify_ongoing_phase");
        if (enabledPreference != null) enabledPreference.setOnPreferenceChangeListener(this);

        // Style options apply below API 24, icon options from API 24 on
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            Preference customPreference;
            customPreference = findPreference("notif_style_image");
            if (customPreference != null) customPreference.setOnPreferenceChangeListener(this);
            customPreference = findPreference("notif_style_text");
            if (customPreference != null) customPreference.setOnPreferenceChangeListener(this);
        } else {
            getPreferenceScreen().removePreferenceRecursively("notif_style");
        }
        // Same test as above, so each Android version keeps exactly one of the two option sets,
        // and only that set is wired to this fragment.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            getPreferenceScreen().removePreferenceRecursively("notif_icon_style");
            getPreferenceScreen().removePreferenceRecursively("notif_tilt_icon");
        } else {
            ListPreference customPreference;
            customPreference = findPreference("notif_icon_style");
            if (customPreference !=null) customPreference.setOnPreferenceChangeListener(this);
            TwoStatePreference customswitch;
            customswitch = findPreference("notif_tilt_icon");
            if (customswitch !=null) customswitch.setOnPreferenceChangeListener(this);
        }
        // Gets no change listener; its clicks go through onPreferenceTreeClick and the click
        // listener set in updatePreferences.
        textRisetPreference = findPreference("notif_text_riset");

        // Channel settings only exist from Android 8 on
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            getPreferenceScreen().removePreferenceRecursively("system_settings");
        }
    }

    /**
     * Reflect the system channel state and location availability in the preferences.
     */
    private void updatePreferences() {
        if (this.enabledPreference != null) {
            final var preference = this.enabledPreference;
            // A blocked channel unchecks the switch and retitles it. setChecked does not call the
            // change listener, so no refresh is triggered here.
            if (PrefUtils.INSTANCE.isAllowed(requireContext(), "notif_channel_ongoing_phase")) {
                preference.setTitle(R.string.enable_notif);
            } else {
                // Channel is turned off in system settings
                preference.setChecked(false);
                preference.setTitle(R.string.disabled_in_system);
            }
        }
        if (this.textRisetPreference != null) {
            final var preference = this.textRisetPreference;
            final var location = DeviceLocation.getInstance(requireContext());
            // Three cases, in order: no usable location, usable location but none known yet, and a
            // known location. For example, with permission granted but no fix yet, the summary
            // shows no location and updates start; placeListener then clears the hint on the first
            // update.
            if (!location.canUseLocation(false)) {
                preference.setChecked(false);
                preference.setSummary(R.string.permission_needed);
                preference.setOnPreferenceClickListener((Preference it) -> openEventNotifSettings(this, it));
            } else if (!location.hasLocation()) {
                // No location known yet, so wait for one
                preference.setChecked(false);
                preference.setSummary(R.string.no_location);
                preference.setOnPreferenceClickListener((Preference it) -> openAppSettings(this, it));
                // Called again on every start and resume while no location is known; onStop stops
                // updates with the same listener.
                DeviceLocation.startUpdates(requireContext(), placeListener, 1);
            } else {
                preference.setSummary(null);
                preference.setOnPreferenceClickListener(null);
            }
        }
    }

    private static boolean openEventNotifSettings(@NonNull final PhaseNotifSettings fragment,
                                                  @NonNull final Preference it) {
        // Requests background location permission with a null second argument; returning true
        // marks the click as handled.
        EventNotification.Companion.requestBackgroundPermission(fragment.requireActivity(), null);
        return true;
    }
    private static boolean openAppSettings(@NonNull final PhaseNotifSettings fragment, @NonNull final Preference it) {
        // Opens LocationSettingsFragment from the hosting activity; returning true marks the click
        // as handled.
        LocationSettingsFragment.launch(fragment.requireActivity());
        return true;
    }

    public static final class Companion {
    }
    public final static Companion Companion = new Companion();
}
