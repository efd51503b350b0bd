/*
 * Builds a Bundle from a JSON list of rules, each copying one SharedPreferences value under a
 * bundle key, and clears ad storage. Each rule object gives "bk" as the bundle key, "sk" as the
 * preference path and "type" as 0 for a string, 1 for a number or 2 for a boolean. clearStorage is
 * gated by flags and reports IOException instead of throwing it.
 */
package app.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import adclient.AdFlags;

import adruntime.AdRuntime;

import adutil.AdLogger;

import com.google.android.gms.internal.ads.d93;
import com.google.android.gms.internal.ads.e93;
import com.google.android.gms.internal.ads.mb3;
import com.google.android.gms.internal.ads.mc3;
import com.google.android.gms.internal.ads.ou;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AdStorageUtil {

  /**
   * Empty rules return Bundle.EMPTY without registering anything; otherwise the listener goes on
   * the default preferences before the rules are parsed.
   */
  public static Bundle registerAndGetBundle(Context context, String prefs, SharedPreferences.OnSharedPreferenceChangeListener listener) {
    if (TextUtils.isEmpty(prefs)) {
      return Bundle.EMPTY;
    } else {
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
      preferences.registerOnSharedPreferenceChangeListener(listener);
      return parseBundle(context, prefs);
    }
  }

  /**
   * Rules that are empty or are not a valid JSON array both yield Bundle.EMPTY, which is shared
   * and immutable, so callers must not put values into it.
   */
  public static Bundle parseBundle(Context context, String preferenceRules) {
    JSONArray gmsgRuleList = null;
    if (!TextUtils.isEmpty(preferenceRules)) {
      try {
        gmsgRuleList = new JSONArray(preferenceRules);
      } catch (JSONException e) {
        AdLogger.error("JSON parsing error", e);
      }
    }

    if (gmsgRuleList == null) {
      return Bundle.EMPTY;
    } else {
      Bundle bundleExtras = new Bundle();

      for (int i = 0; i < gmsgRuleList.length(); ++i) {
        JSONObject obj = gmsgRuleList.optJSONObject(i);
        String bundleKey = obj.optString("bk");
        String preferenceKey = obj.optString("sk");
        // Raw type 0 becomes 1 (string), 1 becomes 2 (number) and 2 becomes 3 (boolean); a missing
        // or unknown type stays 0, and the rule is skipped.
        int rawType = obj.optInt("type", -1);
        int type = 0;
        switch (rawType) {
          case 0:
            type = 1;
            break;
          case 1:
            type = 2;
            break;
          case 2:
            type = 3;
        }

        // A rule needs a non-empty bundle key, a non-empty preference key and a known type, or it
        // adds nothing.
        if (!TextUtils.isEmpty(bundleKey) && !TextUtils.isEmpty(preferenceKey) && type != 0) {
          mc3 splitter = mc3.b(mb3.c('/'));
          List pathSegments = splitter.e(preferenceKey);
          Object preferenceValue = null;
          SharedPreferences preferences;
          // One segment reads that key from the default preferences, and two segments such as
          // [settings, theme] read key theme from file settings; any other count leaves the value
          // null, and the rule is skipped.
          if (pathSegments.size() <= 2 && !pathSegments.isEmpty()) {
            String preferenceName;
            if (pathSegments.size() == 1) {
              preferences = PreferenceManager.getDefaultSharedPreferences(context);
              preferenceName = (String)pathSegments.get(0);
            } else {
              preferences = context.getSharedPreferences((String)pathSegments.get(0), 0);
              preferenceName = (String)pathSegments.get(1);
            }

            // getAll is used so that the value is read without knowing its stored type; the checks
            // below decide whether it fits.
            Map<String, ?> allPreferences = preferences.getAll();
            preferenceValue = allPreferences.get(preferenceName);


          }

          if (preferenceValue != null) {
            // type - 1 maps back to 0, 1 or 2. A value whose Java type does not match the rule is
            // dropped silently: for example, a string rule that meets an Integer adds nothing. A
            // number rule accepts Integer, Long or Float.
            switch (type - 1) {
              case 0:
                if (preferenceValue instanceof String) {
                  bundleExtras.putString(bundleKey, (String)preferenceValue);
                }
                break;
              case 1:
                if (preferenceValue instanceof Integer) {
                  bundleExtras.putInt(bundleKey, (Integer)preferenceValue);
                } else if (preferenceValue instanceof Long) {
                  bundleExtras.putLong(bundleKey, (Long)preferenceValue);
                } else if (preferenceValue instanceof Float) {
                  bundleExtras.putFloat(bundleKey, (Float)preferenceValue);
                }
                break;
              case 2:
                if (preferenceValue instanceof Boolean) {
                  bundleExtras.putBoolean(bundleKey, (Boolean)preferenceValue);
                }
            }
          }
        }
      }

      return bundleExtras;
    }
  }

  public static void clearStorage(Context context) {
    // The database is deleted only when the B5 flag is on and the context is non-null.
    if ((Boolean) AdFlags.getStore().get(ou.B5) && context != null) {
      context.deleteDatabase("OfflineUpload.db");
    }

    // The calls run in a fixed order, with the J2 and K2 steps optional; an IOException stops the
    // remaining steps and is reported under "clearStorageOnIdlessMode".
    try {
      d93 store = d93.k(context);
      e93 dftmgr = e93.j(context);
      store.l();
      store.m();
      dftmgr.k();
      if ((Boolean) AdFlags.getStore().get(ou.J2)) {
        dftmgr.l();
      }
      if ((Boolean) AdFlags.getStore().get(ou.K2)) {
        dftmgr.m();
      }
    } catch (IOException e) {
      AdRuntime.getCore().reportError(e, "clearStorageOnIdlessMode");
    }

  }


}
