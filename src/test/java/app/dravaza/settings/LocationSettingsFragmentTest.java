package app.dravaza.settings;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceFragmentCompat;

import com.alrovik.moon.android.R;
import com.alrovik.moon.pro.android.ResizableWidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import testing.PlayServices;

@RunWith(RobolectricTestRunner.class)
public class LocationSettingsFragmentTest {
    @Test
    public void okInTheLocationDialogRedrawsTheWidgets() throws Exception {
        PlayServices.readManifest(RuntimeEnvironment.getApplication());
        MainSettings activity = Robolectric.buildActivity(MainSettings.class).setup().get();
        ((PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentByTag("moon_settings"))
                .findPreference("location").performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("GeoDialogFragment");
        dialog.getDialog().findViewById(R.id.positive_button).performClick();

        boolean redrawn = false;
        for (Intent sent : shadowOf(activity.getApplication()).getBroadcastIntents()) {
            redrawn |= AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(sent.getAction())
                    && sent.getComponent() != null
                    && ResizableWidgetProvider.class.getName().equals(sent.getComponent().getClassName());
        }
        assertTrue(redrawn);
    }
}
