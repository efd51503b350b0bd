package app.dravaza.settings;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;

import androidx.fragment.app.DialogFragment;

import com.alrovik.moon.android.R;
import com.alrovik.moon.pro.android.ResizableWidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LocationSettingsFragmentTest {
    @Test
    public void okInTheLocationDialogRedrawsTheWidgets() {
        WidgetSettings activity = Robolectric.buildActivity(WidgetSettings.class).setup().get();

        LocationSettingsFragment.launch(activity);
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
