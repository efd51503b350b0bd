/*
 * Hosts the widget preferences. It applies the red theme whenever the red_filter preference is
 * set, then sets up the layout and toolbar. Finally it shows a WidgetSettingsFragment under the
 * tag "WidgetSettings", reusing one already registered under that tag.
 */
package app.dravaza.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.dravaza.HandheldApp;

import com.alrovik.moon.android.R;

import dev.raltelio.BaseApplication;

/**
 * Desktop widget preferences.
 */
public final class WidgetSettings extends AppCompatActivity {
    public static final WidgetSettings.WidgetSettingsCompanion companion = new WidgetSettings.WidgetSettingsCompanion();
    private static final BaseApplication.LoggingConfig debugSettings = HandheldApp.debugLog;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Logging follows the app-wide HandheldApp.debugLog setting.
        if (debugSettings.enabled) {
            Log.d("WidgetSettings", "onCreate");
        }

        SharedPreferences preferences = BaseApplication.getPreferences(this);
        if (preferences.getBoolean("red_filter", false)) {
            // Unlike the wallpaper screen, the choice here does not depend on where the activity
            // was launched from.
            this.setTheme(R.style.RedSettings);
        } else {
            this.setTheme(R.style.MoonActivity);
        }

        this.setContentView(R.layout.activity_secondary);
        MainSettings.ActivityHelper.setupToolbar(this);
        // The lookup tag must match the tag passed to replace below, or every recreation would
        // build a new fragment.
        Fragment existingFragment = this.getSupportFragmentManager().findFragmentByTag("WidgetSettings");
        if (existingFragment == null) {
            existingFragment = new WidgetSettingsFragment();
        }

        // The commit is asynchronous, so the fragment is attached after onCreate returns.
        this.getSupportFragmentManager().beginTransaction().replace(R.id.content, existingFragment, "WidgetSettings").commit();
    }

    public static final class WidgetSettingsCompanion {
        private WidgetSettingsCompanion() {
        }
    }
}
