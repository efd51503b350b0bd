/*
 * Application base class that records device traits into static fields, then does first-run and
 * upgrade bookkeeping on a background thread. The static initializer sets the device flags from
 * Build values before any instance exists. onCreate sets instance, the TV and ARC flags and the
 * settings wrapper before it starts initialize, which reads that wrapper. Subclasses hook in
 * through onFirstRun, onVersionUpgrade and createToast, and the static helpers reach the running
 * subclass through from(). A one-time dialog warns when the package is installed on external
 * storage, and a preference flag records that it was shown.
 */
package dev.raltelio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import com.alrovik.moon.android.R;

import app.bitmap.BitmapFileCache;
import app.bitmap.LogSender;
import app.bitmap.MiscUtils;
import app.bitmap.PrefsWrapper;
import app.time.TimeFormatter;

public abstract class BaseApplication extends Application {
    /**
     * Set from the manifest debuggable flag in onCreate, and used as the default for the
     * enable_logging preference.
     */
    public static boolean loggingEnabled;
    /**
     * Shared mutable holder: initialize writes its enabled flag, and Loggable and
     * PermissionRequestor read it.
     */
    public static final LoggingConfig debugState = new LoggingConfig();

    /**
     * Holds the running application once onCreate has run, and is null before that.
     */
    public static Context instance = null;
    /**
     * This field and the two version fields are filled by initialize on a background thread, so
     * they read as 0 until that thread has run.
     */
    public static long firstRunTime;
    public static int appVersionCode = 0, previousAppVersion = 0;

    public static final int sdkVersion;
    public static final boolean isSdkEmulator;
    public static final boolean isNookDevice;
    public static final boolean isBnDevice;
    public static final boolean isAmazonDevice;
    public static final boolean isAmazonStore;
    public static final boolean isAmazonBuild;
    public static final boolean isBlackBerry;
    public static final boolean isGlass;

    public static boolean isTvMode = false;
    public static boolean isArcDevice = false;

    public static int preferencesMode;
    static {
        sdkVersion = Build.VERSION.SDK_INT;
        // Matches a product prefix or suffix; for example, a product of "sdk_gphone_x86" matches
        // on both the prefix and the suffix.
        isSdkEmulator = Build.PRODUCT.startsWith("sdk") || Build.PRODUCT.endsWith("sdk") || Build.PRODUCT.endsWith("x86");
        isNookDevice = isBnDevice = Build.MODEL.startsWith("NOOK") || Build.MODEL.startsWith("BNRV") || Build.MODEL.startsWith("BNTV");
        isAmazonDevice = isAmazonBuild = Build.MANUFACTURER.equals("Amazon");
        isAmazonStore = isAmazonDevice;
        isBlackBerry = Build.PRODUCT.startsWith("BlackBerry");
        isGlass = Build.PRODUCT.startsWith("glass");
        // World-readable mode is used only below Android N, because from N on that mode throws
        // SecurityException; newer versions use MODE_PRIVATE.
        preferencesMode = (sdkVersion < Build.VERSION_CODES.N) ? Context.MODE_WORLD_READABLE : Context.MODE_PRIVATE;
    }

    /**
     * Called at most once per stored state, on the background thread, when no previous_app_version
     * is stored.
     */
    protected void onFirstRun() {
    }

    /**
     * Called on the background thread only when the stored version is lower than the installed
     * one; equal versions and downgrades call nothing.
     */
    protected void onVersionUpgrade(int oldVersion, int newVersion) {
    }

    /**
     * Loads the application class named in the manifest and casts the application context to it;
     * if that class cannot be loaded, it casts directly to BaseApplication.
     */
    public static BaseApplication from(Context context) {
        try {

            String className = context.getApplicationInfo().className;
            Class<? extends BaseApplication> appClass = Class.forName(className).asSubclass(BaseApplication.class);
            return appClass.cast(context.getApplicationContext());
        } catch (ClassNotFoundException e) {
            return (BaseApplication) context.getApplicationContext();
        }
    }

    public static SharedPreferences getPreferences(Context context) {
        // The name is package name plus "_preferences", which is the same file that Android's
        // default shared preferences use.
        return context.getSharedPreferences(getPreferencesName(context), preferencesMode);
    }

    public static String getPreferencesName(Context context) {
        return context.getPackageName() + "_preferences";
    }

    public static boolean isInstalledOnSdCard(Context context) {
        String pkg = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo info = pm.getApplicationInfo(pkg, 0);
            // True only when FLAG_EXTERNAL_STORAGE is set; a failed package lookup falls through
            // and returns false.
            return (info.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }

    private boolean isDebuggable() {
        return (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
    }

    protected PrefsWrapper settings;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        loggingEnabled = isDebuggable();

        PackageManager pm = getPackageManager();

        isArcDevice = pm.hasSystemFeature("org.chromium.arc.device_management");

        Configuration configuration = getResources().getConfiguration();
        // Masking keeps only the UI type bits, so night-mode bits in uiMode do not affect the TV
        // check.
        isTvMode = (configuration.uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;

        // The settings must exist before the thread starts, because initialize reads and edits
        // them.
        settings = new PrefsWrapper(this);
        TimeFormatter.instance.applySettings(settings);

        // Because this work runs off the main thread, the version fields, firstRunTime and
        // debugState may still hold their defaults just after onCreate returns.
        new Thread(() -> initialize(pm)).start();
    }

    private void initialize(PackageManager pm) {
        // Both the shared flag and Loggable.debugLogging follow the enable_logging preference,
        // which defaults to whether the build is debuggable.
        debugState.enabled = Loggable.debugLogging = settings.getBoolean("enable_logging", loggingEnabled);
        if (debugState.enabled) Log.d("BaseApp", "onCreate");
        SharedPreferences.Editor editor = settings.edit();
        try {
            appVersionCode = pm.getPackageInfo(getPackageName(), 0).versionCode;
            previousAppVersion = settings.getInt("previous_app_version", 0);
            // A stored 0 means no earlier run was recorded. For example, stored 12 with installed
            // 15 calls onVersionUpgrade(12, 15), while stored 15 with installed 15 calls neither
            // hook.
            if (previousAppVersion == 0) {
                onFirstRun();
            } else if (previousAppVersion < appVersionCode) {
                onVersionUpgrade(previousAppVersion, appVersionCode);
            }
            // The installed version is written even after a downgrade, so the next start compares
            // against it.
            editor.putInt("previous_app_version", appVersionCode);
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }
        firstRunTime = settings.getLong("first_run", 0);
        // first_run is written only when it is absent, so it keeps the time of the earliest
        // recorded start.
        if (firstRunTime == 0) {
            firstRunTime = System.currentTimeMillis();
            editor.putLong("first_run", firstRunTime);
        }
        // One apply commits both the version and the first-run values asynchronously.
        editor.apply();

        BitmapFileCache cache = new BitmapFileCache(this, null);
        // Clears cache entries that match the log file prefix on each start.
        cache.clearNamed(LogSender.companion.getLogFilePrefix(this), "");
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    /**
     * Override point for toasts: makeToastText reaches it through from(), so a subclass can change
     * every toast made by the static helpers.
     */
    protected Toast createToast(CharSequence text, int length) {
        return Toast.makeText(this, text, length);
    }

    public static Toast makeToast(Context context, int res, int duration) {
        return makeToastText(context, context.getResources().getText(res), duration);
    }

    public static Toast makeToastText(Context context, CharSequence text, int duration) {
        BaseApplication app = from(context);
        Toast toast = app.createToast(text, duration);
        return toast;
    }

    /**
     * Returns true only when the dialog is shown, which needs the package on external storage and
     * either ignoreShownFlag set or sd_warning_shown false.
     */
    public static boolean showSdCardWarning(Activity activity, int theme,
                                            boolean ignoreShownFlag,
                                            final DialogInterface.OnClickListener onDismiss) {
        final String pkg = activity.getPackageName();
        final SharedPreferences prefs = getPreferences(activity);
        SharedPreferences.Editor editor = prefs.edit();

        boolean isSd = isInstalledOnSdCard(activity);

        if (!isSd) {
            // Resetting the flag while on internal storage makes the warning appear again after a
            // later move to external storage.
            editor.putBoolean("sd_warning_shown", false);
        } else {
            Log.i("BaseApp", activity.getString(R.string.app_name) + " installed to external storage");
            if (ignoreShownFlag || !prefs.getBoolean("sd_warning_shown", false)) {
                editor.putBoolean("sd_warning_shown", true);

                Resources res = activity.getResources();
                String text =
                        res.getString(R.string.sdWarningMessage,
                                MiscUtils.formatAppName(res.getString(R.string.app_name)), res.getString(R.string.sdWarningDetail));

                // A theme of 0 selects the default dialog theme.
                if (theme == 0) {
                    theme = R.style.dialogTheme;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(
                        new ContextThemeWrapper(activity, theme));

                builder.setTitle(R.string.sdWarningTitle).setMessage(text).setPositiveButton(
                        R.string.appDetailsButton,
                        (dialog, which) -> openAppDetails(pkg, activity, onDismiss, dialog, which)
                ).setNegativeButton(
                        R.string.sdWarningDismiss, (dialog, which) -> dismissAndNotify(onDismiss, dialog, which)
                );

                builder.show();

                // This path returns early, so it applies the editor itself instead of reaching the
                // apply at the end.
                editor.apply();
                return true;
            }
        }
        editor.apply();
        return false;
    }

    /**
     * Opens the system app details screen for this package, and shows a toast if starting it
     * fails. In both cases the dialog closes and onDismiss receives the same dialog and button
     * index.
     */
    private static void openAppDetails(String pkg, Activity activity, DialogInterface.OnClickListener onDismiss, DialogInterface dialog, int which) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + pkg));
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            BaseApplication.makeToast( activity, R.string.settingsUnavailable, Toast.LENGTH_LONG).show();
        }
        dialog.dismiss();
        if (onDismiss != null) {
            onDismiss.onClick(dialog, which);
        }
    }

    /**
     * Used by the negative button so that onDismiss is notified the same way as after the settings
     * button.
     */
    private static void dismissAndNotify(DialogInterface.OnClickListener onDismiss, DialogInterface dialog, int which) {
        dialog.dismiss();
        if (onDismiss != null) {
            onDismiss.onClick(dialog, which);
        }
    }

    public String[] getDefaultStrings() {
        return getResources().getStringArray(
                R.array.defaultStrings);
    }

    public static class LoggingConfig {
        public boolean enabled;
    }
}
