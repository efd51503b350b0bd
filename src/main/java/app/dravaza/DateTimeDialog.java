/*
 * Activity that shows the date and time preferences fragment as a dialog, themed red or normal
 * from the shared red_filter preference.
 */
package app.dravaza;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.alrovik.moon.android.R;

import dev.raltelio.BaseApplication;

import app.ui.DateTimePrefsFragment;

public final class DateTimeDialog extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (debugFlags.enabled) Log.d("DateTimeDialog", "onCreate");
        boolean useRedFilter = BaseApplication.getPreferences(this)
                .getBoolean("red_filter", false);
        // Set before setContentView so the layout inflates with the chosen dialog theme.
        setTheme(useRedFilter ? R.style.ScrollingRedDialog_NoTitle : R.style.ScrollingCompatDialog_NoTitle);

        final String ftag = "date_time_fragment";
        // Reuses a fragment the manager restored under this tag, for example after rotation, and
        // creates one only when none exists.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(ftag);
        if (fragment == null) fragment = new DateTimePrefsFragment();

        setContentView(R.layout.fragment_dialog_support);

        // R.id.content must exist in the layout set just above, or the replace has no container.
        getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment, ftag).commit();
    }

    private static final BaseApplication.LoggingConfig debugFlags =
            HandheldApp.debugLog;
}
