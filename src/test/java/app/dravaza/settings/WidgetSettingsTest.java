/*
 * Drives the widget settings screen under Robolectric. One test sends a tap-mode choice through
 * the preference's change listener and checks the preferences that depend on it. The other stores
 * a layout choice, calls the application's upgrade hook, and checks that the stored value is still
 * there.
 */
package app.dravaza.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.alrovik.moon.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import dev.raltelio.BaseApplication;
import dev.raltelio.geo.DeviceLocation;

@RunWith(RobolectricTestRunner.class)
public class WidgetSettingsTest {
    @Test
    public void tapToToggleTakesOverTheInfoButtonAndAsksForLocationForRiseAndSet() {
        // The place is a process-wide singleton; an earlier test may have left one.
        ReflectionHelpers.setStaticField(DeviceLocation.class, "instance", null);
        WidgetSettings activity = Robolectric.buildActivity(WidgetSettings.class).setup().get();
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentByTag("WidgetSettings");

        // callChangeListener runs the listener without storing the value, so only the listener's
        // own updates to other preferences are under test.
        settings.findPreference("widget_tap").callChangeListener("toggle_info");

        assertFalse(settings.findPreference("enable_info").isEnabled());
        Preference riseSet = settings.findPreference("widget_text_moon_riset");
        // No place is stored after the reset, and Robolectric grants no runtime permissions unless
        // asked, so the rise and set summary asks for permission.
        assertEquals(activity.getString(R.string.permission_needed), riseSet.getSummary().toString());
    }

    @Test
    public void aChosenWidgetLayoutOutlivesAnAppUpgrade() {
        WidgetSettings activity = Robolectric.buildActivity(WidgetSettings.class).setup().get();
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentByTag("WidgetSettings");
        ((ListPreference) settings.findPreference("widget_layout")).setValue("square");

        // Called by reflection with two version codes, as an upgrade would call it; the assertion
        // then reads the value back through BaseApplication.getPreferences.
        ReflectionHelpers.callInstanceMethod(RuntimeEnvironment.getApplication(), "onVersionUpgrade",
                ClassParameter.from(int.class, 110500), ClassParameter.from(int.class, 110600));

        assertEquals("square", BaseApplication.getPreferences(activity).getString("widget_layout", null));
    }
}
