package app.dravaza.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ActivityInfo;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WallpaperSettingsTest {
    @Test
    public void cancellingTheRotationWarningRestoresTheEarlierChoice() {
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.example.launcher";
        home.activityInfo.name = "Home";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        WallpaperSettings activity = Robolectric.buildActivity(WallpaperSettings.class,
                new Intent().putExtra("com.alrovik.moon.pro.android.FROM_MAIN_SETTINGS", true)).setup().get();
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentByTag("WallpaperSettings");
        ListPreference rotation = settings.findPreference("lwp_rotation");
        String before = rotation.getValue();

        if (rotation.callChangeListener("lot")) rotation.setValue("lot");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(before, rotation.getValue());
        assertNull(settings.findPreference("style"));
    }
}
