/*
 * Tests the main settings screen, which each test opens through open() by building MainSettings
 * and taking its preference fragment by tag. The tests cover the widget entry, the fallback of a
 * stored style that asks for shadows without downloaded imagery, and the way the surface style
 * switches behave as radio buttons.
 */
package app.dravaza.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;

import dev.raltelio.BaseApplication;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainSettingsTest {
    private PreferenceFragmentCompat open() {
        MainSettings activity = Robolectric.buildActivity(MainSettings.class).setup().get();
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentByTag("moon_settings");
    }

    @Test
    public void theWidgetEntryOpensTheWidgetSettings() {
        // The device reports app-widget support before the screen opens, as the test needs the
        // widget entry to start WidgetSettings.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_APP_WIDGETS, true);

        open().findPreference("widget_settings").performClick();

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WidgetSettings.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void shadowsWithoutDownloadedImageryFallBackToTheDetailedStyle() {
        // Stores a combination the screen must correct: shadows on while hd is off.
        BaseApplication.getPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("hd", false).putBoolean("surface_shadows", true).commit();

        PreferenceFragmentCompat settings = open();

        // Only the shown switches are checked here; the test makes no claim about the stored
        // preferences.
        assertTrue(((TwoStatePreference) settings.findPreference("hd")).isChecked());
        assertFalse(((TwoStatePreference) settings.findPreference("surface_shadows")).isChecked());
    }

    @Test
    public void aStyleRadioTurnsOnOnlyWhenItsListenerAgreesAndAClickNeverTurnsItOff() {
        PreferenceFragmentCompat settings = open();
        TwoStatePreference hd = settings.findPreference("hd");
        TwoStatePreference cheese = settings.findPreference("cheese");
        List<Object> told = new ArrayList<>();
        // ArrayList.add always returns true, so this listener records the asked-for value and
        // always refuses.
        Preference.OnPreferenceChangeListener refuse = (preference, value) -> !told.add(value);
        hd.setOnPreferenceChangeListener(refuse);
        cheese.setOnPreferenceChangeListener(refuse);

        cheese.performClick();
        // Clicking cheese asks the listener for true, which it refuses, so cheese stays off.
        // Clicking hd, which is already on, never asks the listener at all, so the record holds
        // just the one true.
        hd.performClick();

        assertFalse(cheese.isChecked());
        assertTrue(hd.isChecked());
        assertEquals(List.of(true), told);
    }
}
