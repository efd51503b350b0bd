/*
 * Checks the wallpaper settings screen under Robolectric, with the launcher faked by a home-screen
 * ResolveInfo registered in the shadow package manager. One test vetoes a rotation choice through
 * its warning dialog and expects the earlier value back. The other swaps the launcher while the
 * screen is stopped and expects the home panel preference to be disabled on return. Both look up
 * the preference fragment by its tag, so the activity must be set up first.
 */
package app.dravaza.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ActivityInfo;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.alrovik.moon.android.R;

@RunWith(RobolectricTestRunner.class)
public class WallpaperSettingsTest {
    /**
     * The same action and category as a launcher query; the shadow package manager answers it only
     * with what setLauncher and removeResolveInfosForIntent leave registered.
     */
    private static final Intent HOME = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);

    /**
     * Adds a home entry for the given package rather than replacing one, so a test that switches
     * launchers removes the old entry first.
     */
    private static void setLauncher(String packageName) {
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = packageName;
        home.activityInfo.name = "Home";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(HOME, home);
    }

    @Test
    public void cancellingTheRotationWarningRestoresTheEarlierChoice() {
        setLauncher("com.example.launcher");
        WallpaperSettings activity = Robolectric.buildActivity(WallpaperSettings.class,
                new Intent().putExtra("com.alrovik.moon.pro.android.FROM_MAIN_SETTINGS", true)).setup().get();
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentByTag("WallpaperSettings");
        ListPreference rotation = settings.findPreference("lwp_rotation");
        String before = rotation.getValue();

        // Mimics a user pick: the listener may veto the change, and only an accepted value is
        // stored; the test expects the listener to open the warning dialog handled next.
        if (rotation.callChangeListener("lot")) rotation.setValue("lot");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs whatever the negative button posted to the main thread before the value is
        // compared.
        ShadowLooper.idleMainLooper();

        assertEquals(before, rotation.getValue());
        assertNull(settings.findPreference("style"));
    }

    @Test
    public void switchingToALauncherWithoutPageSwipesDisablesTheHomePanelOnReturn() {
        setLauncher("com.example.launcher");
        ActivityController<WallpaperSettings> controller = Robolectric.buildActivity(WallpaperSettings.class).setup();
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) controller.get().getSupportFragmentManager()
                .findFragmentByTag("WallpaperSettings");

        // Taking the activity to stopped and then back to resumed is what the test relies on to
        // make the screen check the launcher again.
        controller.pause().stop();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .removeResolveInfosForIntent(HOME, "com.example.launcher");
        setLauncher("com.sec.android.app.launcher");
        controller.start().resume();

        Preference homePanel = settings.findPreference("home_panel");
        assertFalse(homePanel.isEnabled());
        assertEquals(controller.get().getString(R.string.not_supported_by_launcher), homePanel.getSummary().toString());
    }
}
