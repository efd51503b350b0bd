/*
 * Keeps a list of AdConfig entries and one SharedPreferences change listener per preferences file
 * name. When the A9 flag is on, initialize reads the F9 string, has
 * AdController.parsePreferenceKeys turn it into a map from file name to keys, registers a listener
 * for each file, and then adds one AdConfig for the whole map. registerPreferences and addConfig
 * lock this instance, and PrefChangeListener takes the same lock while it reads the list.
 */
package app.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

import adclient.AdFlags;

import adruntime.AdRuntime;

import com.google.android.gms.internal.ads.fu;
import com.google.android.gms.internal.ads.ou;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class AdConfigRegistry {

  @NonNull private final Context context;
  /**
   * SharedPreferences keeps only weak references to its change listeners, so holding each one in
   * this map keeps it alive.
   */
  @NonNull private final Map listenersByName;
  @NonNull private final List configs;

  AdConfigRegistry(@NonNull Context context) {
    this.listenersByName= new HashMap();
    this.configs = new ArrayList();
    this.context = context;
  }

  /**
   * Returns the live list, not a copy; PrefChangeListener reads it while holding this registry's
   * monitor.
   */
  static List getConfigs(AdConfigRegistry registry) {
    return registry.configs;
  }

  final synchronized void registerPreferences(String preferencesName) {
    // A name that is already present is skipped, so each file gets at most one listener however
    // often it is registered.
    if (!listenersByName.containsKey(preferencesName)) {
     // The literal "__default__" selects the default preferences; any other name opens that
     // private file (mode 0).
     SharedPreferences preferences = Objects.equals(preferencesName, "__default__") ? PreferenceManager.getDefaultSharedPreferences(context) : context.getSharedPreferences(preferencesName, 0);

      SharedPreferences.OnSharedPreferenceChangeListener listener = new PrefChangeListener(this, preferencesName);
      listenersByName.put(preferencesName, listener);
      preferences.registerOnSharedPreferenceChangeListener(listener);
    }
  }

  public final void initialize() {
    fu flag = ou.A9;
    // With the flag off, no listener is registered and no config is added.
    if (!(Boolean)AdFlags.getStore().get(flag)) {
      return;
    } else {
      AdRuntime.getUtil();
      flag = ou.F9;
      String config = (String)AdFlags.getStore().get(flag);
      Map keysByPreference = AdController.parsePreferenceKeys(config);
      Set<String> names = keysByPreference.keySet();

      String name;
      // Every listener is registered before the config is added.
      for( Iterator iterator = names.iterator(); iterator.hasNext(); ) {
          name = (String)iterator.next();
          registerPreferences(name);
      }
      addConfig(new AdConfig(keysByPreference));
    }
  }

  final synchronized void addConfig(@NonNull AdConfig config) {
    this.configs.add(config);
  }
}
