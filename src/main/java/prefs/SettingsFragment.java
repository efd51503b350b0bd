package prefs;

import androidx.preference.PreferenceFragmentCompat;

/**
 * Base of the app's preference screens.
 */
public abstract class SettingsFragment extends PreferenceFragmentCompat {
}
