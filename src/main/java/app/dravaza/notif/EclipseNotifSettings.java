/*
 * Preference screen for eclipse reminder notifications, loaded from an XML resource and placed
 * inside EclipseNotifDialog. Changing the visible-eclipses option refreshes the eclipse
 * notification straight away. A click on the main toggle passes its state to EclipseNotifier when
 * the eclipse channel is allowed. Otherwise the click sends the user to the system settings for
 * that channel, which is also where the system settings entry leads.
 */
package app.dravaza.notif;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;

import com.alrovik.moon.android.R;

import java.util.Objects;

import dev.raltelio.Loggable;

import prefs.SettingsFragment;

import app.bitmap.PrefUtils;

/**
 * Allow user to configure eclipse reminder notifications.
 *
 */
public final class EclipseNotifSettings extends SettingsFragment {
    public EclipseNotifSettings() {
    }

    @Override
    public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
        if (Loggable.debugLogging) Log.d(Companion.getTag(), "onCreatePreferences, savedInstanceState = " + savedInstanceState);
        // Built once and attached only to the visible-eclipses option; returning true lets the new
        // value be stored.
        final Preference.OnPreferenceChangeListener listener = (preference, value) -> {
            EclipseNotifier.Companion.refreshNotification(requireContext());
            return true;
        };

        setPreferencesFromResource(R.xml.notif_eclipse_options, rootKey);
        TwoStatePreference previewPreference = findPreference("notif_visible_eclipses");
        if (previewPreference != null) previewPreference.setOnPreferenceChangeListener(listener);

        // Channel settings only exist from Android 8 on
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            getPreferenceScreen().removePreferenceRecursively("system_settings");
        }
    }

    @Override
    public boolean onPreferenceTreeClick(@NonNull final Preference preference) {
        final var key = preference.getKey();
        // The toggle's checked state is passed on. A preference with this key that is not a
        // TwoStatePreference passes null instead.
        if (Objects.equals(key, "notify_eclipse") && PrefUtils.INSTANCE.isAllowed(this.requireContext(), "notif_channel_eclipse")) {
            EclipseNotifier.Companion.onNotifyChanged(this.requireContext(), preference instanceof TwoStatePreference ? ((TwoStatePreference)preference).isChecked() : null);
        } else if (Objects.equals(key, "system_settings") ||
                Objects.equals(key, "notify_eclipse")
                        && !PrefUtils.INSTANCE.isAllowed(this.requireContext(), "notif_channel_eclipse")) {
            NotifMgmtActivity.Companion.openNotificationSettings(this.requireActivity(), "notif_channel_eclipse");
        }
        // The base handling still runs after every click, whichever branch matched.
        return super.onPreferenceTreeClick(preference);
    }

    public static final class Companion extends Loggable {
        private Companion() {}
    }
    public final static Companion Companion = new Companion();
}
