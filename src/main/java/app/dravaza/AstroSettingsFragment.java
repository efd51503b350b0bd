/*
 * Inflates the astronomy options XML and then prunes it by package name, store availability and
 * map support level. Clicks on red_filter recreate the host activity, and clicks on upgrade launch
 * a store intent with a toast if that fails. Every click is also forwarded to the base class. The
 * upgrade intent is built lazily once per fragment instance and reused by both the pruning and the
 * click path.
 */
package app.dravaza;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;

import com.alrovik.moon.android.R;

import dev.raltelio.BaseApplication;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Intrinsics;

import prefs.SettingsFragment;

import app.store.StoreChannel;

public final class AstroSettingsFragment extends SettingsFragment {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        if (debugFlags.enabled) Log.d("AstroSettingsFragment",
                "onCreatePreferences, savedInstanceState = " + savedInstanceState);
        super.setPreferencesFromResource(R.xml.astro_options, rootKey);

        PreferenceGroup screen = getPreferenceScreen();
        Context context = getContext();
        // A null context makes the comparison false, so red_filter is kept.
        if (Intrinsics.areEqual(context != null ? context.getPackageName() : null, "com.alrovik.moon.android")) {
            screen.removePreferenceRecursively("red_filter");
        }

        // hide the upgrade option on the paid app, or if the store isn't available
        context = getContext();
        // This first call to getUpgradeIntent builds the intent, and the lazy block uses
        // requireContext, so the fragment must already be attached here.
        if (Intrinsics.areEqual(context != null ? context.getPackageName() : null, "com.alrovik.moon.pro.android")
                || getUpgradeIntent() == null) {
            screen.removePreferenceRecursively("upgrade");
        }

        // hide the label options at low map support levels, or the whole map options if unsupported
        int mapSupportLevel = HandheldApp.Companion.getMapSupportLevel(getResources());
        // -1 removes the whole map group, and 0 or 1 remove only the three label and circle rows.
        // Any other value, such as 2, keeps all of them.
        switch (mapSupportLevel) {
            case -1:
                screen.removePreferenceRecursively("map");
                break;
            case 0:
            case 1:
                screen.removePreferenceRecursively("label_alpha");
                screen.removePreferenceRecursively("label_density");
                screen.removePreferenceRecursively("map_circles");
                break;
        }
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        String key = preference.getKey();
        if ("red_filter".equals(key)) {
            Activity fragmentHost = getActivity();
            // recreate restarts the host activity; the click is then still forwarded to super
            // below.
            if (fragmentHost != null) fragmentHost.recreate();
        } else if ("upgrade".equals(key)) try {
            Context context = getContext();
            // Any exception from startActivity, for example when no store app handles the intent,
            // is turned into a short toast.
            if (context != null) context.startActivity(getUpgradeIntent());
        } catch (Exception ex) {
            BaseApplication.makeToast(getContext(), R.string.no_market, Toast.LENGTH_SHORT).show();
        }
        return super.onPreferenceTreeClick(preference);
    }

    private Intent getUpgradeIntent() {
        return upgradeIntentLazy.getValue();
    }

    /**
     * Computed on the first getValue and cached afterwards, including a null result when the
     * channel builds no intent.
     */
    private final Lazy<Intent> upgradeIntentLazy = LazyKt.lazy(() -> {
        StoreChannel channel = StoreChannel.factory.createChannel(requireContext());
        return channel.buildStoreIntent("com.alrovik.moon.pro.android");
    });

    private static final BaseApplication.LoggingConfig debugFlags = BaseApplication.debugState;
}
