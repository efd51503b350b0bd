/*
 * Customizes the inherited about screen by adjusting it at three points in its lifecycle. Before
 * the base class creates the screen it hides one preference key, on each start it adds texture and
 * wallpaper lines to the support text, and once the activity exists it adds two fixed rows to the
 * system info category. Clicks on the social link, and on the permissions page on Android 10 and
 * later, are handled here. Every other click goes to the base class.
 */
package app.dravaza;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import com.alrovik.moon.android.R;
import com.alrovik.moon.pro.android.LiveWallpaper;

import kotlin.jvm.internal.Intrinsics;

import dev.raltelio.BaseApplication;

public final class AboutFragment extends dev.raltelio.ui.BaseAboutFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Added before calling super.onCreate so the set already holds the key while the base
        // class runs its own creation.
        hiddenPreferenceKeys.add("system_tz_version");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        supportInfo.append("Max texture:\t\t").append(MoonRenderer.Companion.getResolutionText()).append("\n");
        WallpaperManager wm = WallpaperManager.getInstance(getActivity());
        // WallpaperManager returns null from getWallpaperInfo when a static image is set;
        // Intrinsics.areEqual compares null-safely, so that case and any other service both append
        // "other".
        WallpaperInfo info = wm != null ? wm.getWallpaperInfo() : null;
        supportInfo.append("Wallpaper:\t\t")
                .append(Intrinsics.areEqual(info != null ? info.getServiceName() : null, LiveWallpaper.class.getName())
                ? getString(R.string.app_name_en) : "other").append('\n');
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (debugFlags.enabled) Log.d("AboutFragment", "onActivityCreated");

        // findPreference yields null if the inflated screen has no "system_info" category, and
        // then neither extra row is added.
        PreferenceCategory sys = findPreference("system_info");

        if (sys != null) {
            Preference dbVersion = new Preference(requireContext());
            dbVersion.setTitle(R.string.static_db_version_title);
            // The summary is a fixed literal, not read at runtime; setOrder places each row among
            // existing ones by ascending order value.
            dbVersion.setSummary("3");
            dbVersion.setOrder(58);
            dbVersion.setIconSpaceReserved(false);
            sys.addPreference(dbVersion);
        }

        if (sys != null) {
            Preference maxTexture = new Preference(requireContext());
            maxTexture.setTitle(R.string.pref_max_texture_title);
            // Same resolution text that onStart writes into the support info, so both views agree.
            maxTexture.setSummary(MoonRenderer.Companion.getResolutionText());
            maxTexture.setOrder(101);
            maxTexture.setIconSpaceReserved(false);
            sys.addPreference(maxTexture);
        }
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // Stays null for unmatched keys and for "permissions" below API 29, so those clicks fall
        // through to the base class.
        Intent intent = null;
        String key = preference.getKey();
        if ("facebook".equals(key)) {
            intent = new Intent(Intent.ACTION_VIEW).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .setData(Uri.parse(getString(R.string.facebook_url)));
        }
        else if ("permissions".equals(key)
                && android.os.Build.VERSION.SDK_INT >= 29) {
            // only for Android 10+
            intent = new Intent(getActivity(), dev.raltelio.ui.HtmlActivity.class)
                    .setData(Uri.parse("file:///android_asset/permissions_29.html"));
        }

        if (intent != null) {
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException anf) {
                // When no app can handle the intent, a long toast naming the preference's title is
                // shown instead of a crash, and the click still counts as handled.
                BaseApplication.makeToastText(getActivity(), getString(R.string.action_na, preference.getTitle()), Toast.LENGTH_LONG).show();
            }
            return true;
        }
        return super.onPreferenceTreeClick(preference);
    }

    private static final BaseApplication.LoggingConfig debugFlags =
            HandheldApp.debugLog;
}
