package prefs;

import androidx.preference.PreferenceDataStore;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps preference values in memory, so a screen can hold an edit until it saves it itself.
 */
public final class SettingsDataStore extends PreferenceDataStore {
    private final Map<String, String> values = new HashMap<>();

    @Override
    public void putString(String key, String value) {
        values.put(key, value);
    }

    @Override
    public String getString(String key, String defValue) {
        return values.containsKey(key) ? values.get(key) : defValue;
    }
}
