/*
 * A SharedPreferences that forwards every interface method to the app's preferences from
 * BaseApplication. It adds defaults read from resources, a counter increment, and a typed put that
 * picks the editor method from the runtime type. Each write opens its own editor and applies it
 * asynchronously.
 */
package app.bitmap;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import dev.raltelio.BaseApplication;

import java.util.Map;
import java.util.Set;

public final class PrefsWrapper implements SharedPreferences {

    private final SharedPreferences prefs;
    private final Resources resources;

    public PrefsWrapper(Context context) {
        prefs = BaseApplication.getPreferences(context);
        resources = context.getResources();
    }

    public final void remove(String key) { edit().remove(key).apply(); }

    public final boolean getBooleanOrResource(String key, int resId) {
        // Checks contains first so a stored false is returned instead of being replaced by the
        // resource default.
        return prefs.contains(key) ? getBoolean(key, false) : resources.getBoolean(resId);
    }

    public final String getStringOrResource(String key, int resId) {
        String result = getString(key, null);
        // Null means the key is absent, and then the resource string is used.
        return (result != null) ? result : resources.getString(resId);
    }

    /**
     * A missing key counts from 0, so the first call stores 1.
     */
    public final void increment(String key) { putValue(key, getInt(key, 0) + 1); }

    /**
     * Only Boolean, Float, Integer, Long and String are stored; any other type, or null, is
     * ignored without writing.
     */
    public final void putValue(String key, Object val) {
        if (val instanceof Boolean) {
            edit().putBoolean(key, (Boolean) val).apply();
        }
        else if (val instanceof Float) {
            edit().putFloat(key, (Float) val).apply();
        }
        else if (val instanceof Integer) {
            edit().putInt(key, (Integer) val).apply();
        }
        else if (val instanceof Long) {
            edit().putLong(key, (Long) val).apply();
        }
        else if (val instanceof String) {
            edit().putString(key, (String) val).apply();
        }
    }

    // delegates

    @Override public boolean contains(String key) { return prefs.contains(key); }
    @Override public Editor edit() { return prefs.edit(); }

    @Override public Map<String, ?> getAll() { return prefs.getAll(); }
    @Override public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }
    @Override public float getFloat(String key, float defValue) {
        return prefs.getFloat(key, defValue);
    }
    @Override public int getInt(String key, int defValue) { return prefs.getInt(key, defValue); }
    @Override public long getLong(String key, long defValue) { return prefs.getLong(key, defValue); }
    @Override public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }
    @Override public Set<String> getStringSet(String key, Set<String> defValues) {
        return prefs.getStringSet(key, defValues);
    }
    @Override public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }
    @Override public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener lsnr) {
        prefs.unregisterOnSharedPreferenceChangeListener(lsnr);
    }
}
