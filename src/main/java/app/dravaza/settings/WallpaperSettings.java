/*
 * Hosts the wallpaper preference screen. The activity reads a launch flag from its intent, picks a
 * theme, and installs the preference fragment or reuses an existing one. The fragment inflates the
 * settings XML and, when the screen was opened from main settings, drops the style entry. It also
 * watches the rotation list so it can warn when "lot" is picked. On every start it seeds a default
 * home panel and enables or disables the panel and offset options depending on whether the current
 * launcher's package is in a blacklist resource.
 */
package app.dravaza.settings;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;

import com.alrovik.moon.android.R;

import dev.raltelio.BaseApplication;
import dev.raltelio.Loggable;

import prefs.SettingsFragment;

import app.dravaza.settings2.StylePreferences;

import app.ui.MessageDialogBuilder;

import app.bitmap.PrefUtils;

/**
 * Preferences screen for the wallpaper.
 */
public final class WallpaperSettings extends AppCompatActivity {
    public static final WallpaperSettings.WallpaperSettingsCompanion companion = new WallpaperSettings.WallpaperSettingsCompanion();
    public final boolean isFromMainSettings() { return this.fromMainSettings; }
    /**
     * False unless the launching intent carries the extra set to true.
     */
    private boolean fromMainSettings;

    @Override
    protected void onCreate(Bundle state) {
        if (this.getIntent() != null) {
            Intent intent = this.getIntent();
            // The flag is read before super.onCreate, because a fragment restored inside
            // super.onCreate reads isFromMainSettings from its own onCreate.
            this.fromMainSettings = intent.getBooleanExtra("com.alrovik.moon.pro.android.FROM_MAIN_SETTINGS", false);
        }
        super.onCreate(state);
        if (Loggable.debugLogging) {
            Log.d(companion.getTag(), "onCreate");
        }
        // The red theme needs both conditions. Opened any other way, this screen always uses the
        // normal theme, even when red_filter is set.
        if (this.fromMainSettings && BaseApplication.getPreferences(this).getBoolean("red_filter", false)) {
            this.setTheme(R.style.RedSettings);
        } else {
            this.setTheme(R.style.MoonActivity);
        }

        this.setContentView(R.layout.activity_secondary);
        MainSettings.ActivityHelper.setupToolbar(this);
        // Reusing the fragment found under the tag keeps a recreated activity from stacking a
        // second copy. replace then reinstalls that same instance.
        Fragment existingFragment = getSupportFragmentManager().findFragmentByTag(companion.getTag());
        if (existingFragment == null) {
            existingFragment = new WallpaperSettings.WallpaperPrefsFragment();
        }
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.content, existingFragment, companion.getTag()).commit();
    }

    public static final class WallpaperPrefsFragment extends SettingsFragment {
        private StylePreferences styleHelper;
        /**
         * Stays null when the XML has no "lot_rotation"-style key named lwp_rotation, so every use
         * below checks for null first.
         */
        private ListPreference rotationPreference;
        private SharedPreferences prefs;
        private final Preference.OnPreferenceChangeListener rotationListener;

        public WallpaperPrefsFragment() {
            // Built once per fragment. It delegates to the static handler with this fragment, so
            // the handler can reach rotationPreference and the dialog.
            rotationListener = (preference, newValue) -> onRotationChanged(this, preference, newValue);
        }

        /**
         * priorValue is the value from before the change. The change listener runs before the new
         * value is stored, so getValue() still returns the old one.
         */
        private final void showRotateDialog(String priorValue) {
            if (Loggable.debugLogging) {
                Log.d(companion.getTag(), "rotateDialog");
            }

            FragmentActivity owner = this.requireActivity();
            AlertDialog.Builder builder = new MessageDialogBuilder(owner);
            builder.setTitle(R.string.rotate_title)
                   .setMessage(R.string.rotate_warning)
                   .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss())
                   .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                       // Cancelling restores the previous rotation value
                       ListPreference rotation = this.rotationPreference;
                       if (rotation != null) {
                           // setValue stores the old value again, which undoes the accepted "lot"
                           // choice.
                           rotation.setValue(priorValue);
                       }
                       dialog.dismiss();
                   });
            builder.show();

            // Recorded as soon as the dialog is shown, whichever button is later pressed. Nothing
            // in this class reads it back.
            if (this.prefs != null) {
                this.prefs.edit().putBoolean("rotate_warning_shown", true).apply();
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            this.prefs = this.getPreferenceManager().getSharedPreferences();
            FragmentActivity owner = this.getActivity();
            // When the host is some other activity, the screen behaves as if it was not opened
            // from main settings.
            WallpaperSettings settings = owner instanceof WallpaperSettings ? (WallpaperSettings) owner : null;
            boolean isFromMainSettings = settings != null ? settings.isFromMainSettings() : false;
            Preference preference;

            if (isFromMainSettings) {
                // Removing "style" here also means onStart never creates StylePreferences, because
                // its findPreference("style") check then fails.
                preference = this.findPreference("style");
                if (preference != null) {
                    this.getPreferenceScreen().removePreference(preference);
                }

                owner = this.getActivity();
                if (owner != null) {
                    owner.setTitle(R.string.pref_wallpaper_settings_title);
                }
            } else {
                FragmentActivity activity = this.getActivity();
                if (activity != null) {
                    activity.setTitle(R.string.settings_title);
                }

            }

            PreferenceScreen preferenceScreen1 = this.getPreferenceScreen();
            PrefUtils.forEachPreference(preferenceScreen1, new PreferenceDisabler());
            // The cast throws ClassCastException if the key maps to a preference that is not a
            // ListPreference.
            this.rotationPreference = (ListPreference) this.findPreference("lwp_rotation");
            ListPreference rotation = this.rotationPreference;
            if (rotation != null) {
                rotation.setOnPreferenceChangeListener(this.rotationListener);
            }

        }

        @Override
        public void onStart() {
            if (Loggable.debugLogging) {
                Log.d(companion.getTag(), "onStart");
            }

            super.onStart();
            // The helper is created on the first start only and reused on later starts.
            // helper.onStart() runs on every start.
            if (this.findPreference("style") != null) {
                if (this.styleHelper == null) {
                    this.styleHelper = new StylePreferences(this);
                }

                StylePreferences helper = this.styleHelper;
                if (helper != null) {
                    helper.onStart();
                }
            }

            Preference homePanelPreference = (ListPreference) this.findPreference("home_panel");
            // The check looks at the stored preference file rather than the widget. setValue below
            // writes the key, so the seeding runs only until a value exists.
            boolean hasHomePanelValue = this.prefs != null && this.prefs.contains("home_panel");
            if (!hasHomePanelValue && homePanelPreference != null) {
                FragmentActivity owner = this.requireActivity();
                Object defaultPanel = PrefUtils.getPositionPref(owner, "home_panel");
                // Both the default and the current value come from PrefUtils.getPositionPref, so
                // the list shows the computed position rather than whatever the XML declares.
                homePanelPreference.setDefaultValue(defaultPanel);
                ((ListPreference) homePanelPreference).setValue(String.valueOf(defaultPanel));
            }


            Intent findHomeActivityIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
            PackageManager packageManager = this.requireActivity().getPackageManager();
            // Resolves which activity answers the HOME intent, which is the current launcher, and
            // then takes its package name.
            ComponentName homeActivity = findHomeActivityIntent.resolveActivity(packageManager);
            String homePackage = homeActivity.getPackageName();
            String[] blacklist = this.getResources().getStringArray(R.array.lwp_transition_blacklist);
            int count = blacklist.length;

            // Is the current home app on the transition blacklist?
            boolean isBlacklisted = false;
            // An exact, case-sensitive match against any entry is enough to count as blacklisted.
            for (int i = 0; i < count; ++i) {
                String entry = blacklist[i];
                if (homePackage.equals(entry)) {
                    isBlacklisted = true;
                    break;
                }
            }

            Preference wallpaperOffsetSettings = (PreferenceCategory) this.findPreference("wp_offset_settings");
            if (isBlacklisted) {
                if (homePanelPreference != null) {
                    homePanelPreference.setEnabled(false);
                }

                if (homePanelPreference != null) {
                    // The summary provider has to be cleared first, because androidx
                    // Preference.setSummary throws IllegalStateException while a SummaryProvider
                    // is set.
                    homePanelPreference.setSummaryProvider(null);
                    homePanelPreference.setSummary(R.string.not_supported_by_launcher);
                }

                if (wallpaperOffsetSettings != null) {
                    wallpaperOffsetSettings.setEnabled(false);
                }

                if (wallpaperOffsetSettings != null) {
                    wallpaperOffsetSettings.setSummary(R.string.not_supported_by_launcher);
                }
            } else {
                // onStart runs on every return to the screen, and the launcher may have changed
                // since the last visit, so this branch restores everything the other branch turned
                // off.
                if (homePanelPreference != null) {
                    homePanelPreference.setEnabled(true);
                }

                if (homePanelPreference != null) {
                    // Puts back the provider that shows the selected entry, which replaces the
                    // "not supported" text.
                    homePanelPreference.setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance());
                }

                if (wallpaperOffsetSettings != null) {
                    wallpaperOffsetSettings.setEnabled(true);
                }

                if (wallpaperOffsetSettings != null) {
                    wallpaperOffsetSettings.setSummary(null);
                }
            }

        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Inflates settings_wallpaper under rootKey. onCreate then edits the resulting screen,
            // so it depends on this having run first.
            this.setPreferencesFromResource(R.xml.settings_wallpaper, rootKey);
        }

        private static final boolean onRotationChanged(WallpaperPrefsFragment fragment, Preference preference, Object newValue) {
            // Only the value "lot" brings up the warning. Returning true accepts every value,
            // including "lot", and a cancel in the dialog later reverts it.
            if ("lot".equals(newValue)) {
                ListPreference rotation = fragment.rotationPreference;
                fragment.showRotateDialog(rotation != null ? rotation.getValue() : null);
            }

            return true;
        }
    }

    /**
     * Extends Loggable, which supplies getTag(). That tag is used for both log lines and the
     * fragment tag.
     */
    public static final class WallpaperSettingsCompanion extends Loggable {
        private WallpaperSettingsCompanion() {
            super();
        }
    }
}
