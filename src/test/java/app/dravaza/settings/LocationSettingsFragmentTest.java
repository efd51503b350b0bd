/*
 * Tests the location dialog opened from the main settings screen. openLocationDialog builds
 * MainSettings, clicks its location entry and runs the main looper so the dialog fragment is added
 * before it is looked up by tag. The tests then press the dialog's positive button and check what
 * follows: that a redraw is broadcast to the resizable widget, and that a typed latitude is stored
 * as typed under a locale whose decimal separator is a comma.
 */
package app.dravaza.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;

import com.alrovik.moon.android.R;
import com.alrovik.moon.pro.android.ResizableWidgetProvider;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import dev.raltelio.geo.DeviceLocation;
import dev.raltelio.preference.CoordinatePreference;
import testing.PlayServices;

@RunWith(RobolectricTestRunner.class)
public class LocationSettingsFragmentTest {
    private static DialogFragment openLocationDialog() throws Exception {
        PlayServices.readManifest(RuntimeEnvironment.getApplication());
        MainSettings activity = Robolectric.buildActivity(MainSettings.class).setup().get();
        ((PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentByTag("moon_settings"))
                .findPreference("location").performClick();
        // The click only schedules the fragment transaction; idling the main looper commits it, so
        // the tag lookup can find the dialog.
        ShadowLooper.idleMainLooper();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("GeoDialogFragment");
    }

    @Test
    public void okInTheLocationDialogRedrawsTheWidgets() throws Exception {
        DialogFragment dialog = openLocationDialog();
        MainSettings activity = (MainSettings) dialog.requireActivity();
        dialog.getDialog().findViewById(R.id.positive_button).performClick();

        boolean redrawn = false;
        for (Intent sent : shadowOf(activity.getApplication()).getBroadcastIntents()) {
            // Implicit broadcasts carry no component, hence the null check before comparing the
            // target class; any one matching broadcast is enough.
            redrawn |= AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(sent.getAction())
                    && sent.getComponent() != null
                    && ResizableWidgetProvider.class.getName().equals(sent.getComponent().getClassName());
        }
        assertTrue(redrawn);
    }

    @Test
    public void aTypedLatitudeIsKeptWhereTheDecimalSeparatorIsAComma() throws Exception {
        Locale before = Locale.getDefault();
        // Under the German locale the default decimal separator is a comma, so a save path that
        // formatted or parsed with the default locale would store 45,5 or reject the value.
        Locale.setDefault(Locale.GERMANY);
        try {
            DeviceLocation.getPrefs(RuntimeEnvironment.getApplication()).edit()
                    .putBoolean("location_manual", true).putString("provider", "manual")
                    .putString("latitude", "59.91").putString("longitude", "10.75").commit();
            // Clears the cached DeviceLocation so the next use reads the manual location just
            // committed.
            ReflectionHelpers.setStaticField(DeviceLocation.class, "instance", null);
            DialogFragment dialog = openLocationDialog();
            Fragment geo = dialog.getChildFragmentManager().findFragmentById(R.id.content);
            CoordinatePreference latitude = ((PreferenceFragmentCompat) geo).findPreference("latitude");

            // Runs the preference's change listener as if 45.5 had been typed, with a dot, without
            // going through the editor view.
            latitude.callChangeListener("45.5");
            dialog.getDialog().findViewById(R.id.positive_button).performClick();

            assertEquals("45.5", DeviceLocation.getPrefs(RuntimeEnvironment.getApplication()).getString("latitude", null));
        } finally {
            // Restores the default locale even when an assertion fails, so later tests in the same
            // run keep their own locale.
            Locale.setDefault(before);
        }
    }
}
