/*
 * Listens to one preferences file on behalf of an AdConfigRegistry. On a change it collects every
 * AdConfig whose keysByPreference lists the changed key under this file's name, and for each match
 * it marks the core settings as not up to date.
 */
package app.ads;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import adruntime.AdRuntime;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

final class PrefChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
  final AdConfigRegistry owner;
  @NonNull
  private final String key;

  public PrefChangeListener(@NonNull AdConfigRegistry owner, @NonNull String key) {
    this.owner = owner;
    this.key = key;
  }

  @Override
  public final void onSharedPreferenceChanged(SharedPreferences preferences, String changedKey) {
    // Holding the owner's monitor blocks addConfig while the list is iterated, which would
    // otherwise risk ConcurrentModificationException.
    synchronized (owner) {
      ArrayList matches = new ArrayList();
      Iterator iterator = AdConfigRegistry.getConfigs(owner).iterator();

      AdConfig adconfig;
      while (iterator.hasNext()) {
        adconfig = (AdConfig) iterator.next();
        // For example, with key "settings" mapped to {"theme"}, a change to "theme" matches, while
        // a change to "lang" matches nothing.
        if (adconfig.keysByPreference.containsKey(key) && ((Set) adconfig.keysByPreference.get(key)).contains(changedKey)) {
          matches.add(adconfig);
        }
      }

      if (!matches.isEmpty()) {
        iterator = matches.iterator();

        while (iterator.hasNext()) {
          adconfig = (AdConfig) iterator.next();
          AdRuntime.getCore().getSettings().setUpToDate(false);
        }
      }
    }
  }
}
