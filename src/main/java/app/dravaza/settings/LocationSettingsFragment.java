/*
 * A geo settings fragment that, each time its preferences stop, logs when the app-wide debug flag
 * is on and then asks HandheldApp to refresh widgets and the wallpaper. Launching goes through the
 * companion, which passes this fragment class to GeoDialogFragment to show.
 */
package app.dravaza.settings;

import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import app.dravaza.HandheldApp;

import dev.raltelio.BaseApplication;
import dev.raltelio.geo.GeoDialogFragment;
import dev.raltelio.geo.GeoSettingsFragment;

public final class LocationSettingsFragment extends GeoSettingsFragment {
    public static final LocationSettingsFragment.LocationSettingsCompanion Companion = new LocationSettingsFragment.LocationSettingsCompanion();
    private static final BaseApplication.LoggingConfig debugSettings = HandheldApp.debugLog;

    public static final void launch(FragmentActivity parent) {
        Companion.launch(parent);
    }

    @Override
    public void onPreferencesStopped() {
        super.onPreferencesStopped();
        if (debugSettings.enabled) {
            Log.d("LocationSettingsFrag", "saveExternalData");
        }

        // Both refreshes run on every stop, whether or not a setting changed.
        HandheldApp.Companion.refreshWidgets(this.getActivity());
        HandheldApp.Companion.refreshWallpaper(this.getActivity());
    }

    public static final class LocationSettingsCompanion {
        public final void launch(FragmentActivity parent) {
            // Passes the class itself, not an instance, to GeoDialogFragment.
            GeoDialogFragment.companion.show(parent, LocationSettingsFragment.class);
        }

        private LocationSettingsCompanion() {
        }
    }
}
