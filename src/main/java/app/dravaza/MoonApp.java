/*
 * Application class holding the app's global hooks: it supplies the alarm and feature handlers and
 * WorkManager settings, tints toasts under the red filter, schedules the moon-phase notification
 * on a fresh install, and migrates preferences, cache files and channels on upgrade. onCreate sets
 * the HTTP timeout and the widget size cap, then registers the app with the process lifecycle, so
 * each ON_START reaches onEnterForeground to reload or clear the location. Static helpers format a
 * map's center, cap the map support level and broadcast refreshes to the wallpaper, widgets and
 * communication service.
 */
package app.dravaza;

import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.work.Configuration;

import app.dravaza.notif.EventNotification;
import app.dravaza.notif.MoonAlarmHandler;

import com.alrovik.moon.android.R;
import com.alrovik.moon.pro.android.LiveWallpaper;
import com.alrovik.moon.pro.android.ResizableWidgetProvider;

import java.util.Locale;

import dev.raltelio.alarm.AlarmHandler;
import dev.raltelio.feature.FeatureHandler;

import name.raltelio.common.AppSettings;
import name.raltelio.common.AsyncHelper;
import name.raltelio.common.CacheHelper;
import name.raltelio.common.ContextHolder;
import name.raltelio.common.NotificationUtils;
import name.raltelio.common.app.BaseApplication;
import name.raltelio.common.app.OkHttpClientSFH;
import name.raltelio.common.display.ScreenSize;
import name.raltelio.common.geo.DeviceLocation;

public class MoonApp extends BaseApplication implements Configuration.Provider, LifecycleObserver {
    public static byte[] keyBytes = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

    @Override
    public AlarmHandler createAlarmHandler(Context context) {
        return new MoonAlarmHandler(this);
    }

    @Override
    public Configuration getWorkManagerConfiguration() {
        // Default WorkManager settings, handed over because the app is a Configuration.Provider.
        return new Configuration.Builder()
                .build();
    }

    @Override
    protected FeatureHandler createFeatureHandler(int network) {
        return new MoonFeatureHandler(this);
    }

    @Override
    protected Toast createToast(CharSequence text, int duration) {

        Toast toast = super.createToast(text, duration);
        SharedPreferences prefs = AppSettings.prefs(this);
        // getView can return null, so the red background is set only when the preference is on and
        // a view exists.
        if (prefs.getBoolean("red_filter", false)) {
            View view = toast.getView();
            if (view != null) {
                view.setBackground(getResources().getDrawable(R.drawable.red_toast_background));
            }
        }
        return toast;
    }

    @Override
    protected void onFreshInstall() {
        super.onFreshInstall();

        // Runs after the base install work, so a first launch already has the phase notification
        // scheduled.
        showPhaseNotification();
    }

    private void showPhaseNotification() {
        // daily moon phase notification at the four principal phases
        EventNotification notification = new EventNotification(this, -1);
        notification.type = "mp";
        notification.events = "0|250|500|750";
        // -24 × 3600 × 1000 gives -86,400,000 ms, a negative offset of exactly one day.
        notification.countdown = -24 * 3600 * 1000L;
        notification.channel = "default";
        notification.sticky = true;
        notification.schedule(this);
    }

    public static CharSequence formatCenterOfView(Resources resources, double lat, double lon, float zoom) {
        String format;

        // Latitudes past ±90 fold back over the pole: 100° becomes 180 − 100 = 80°, and the
        // longitude shifts by 180° before going through wrapLongitude.
        if (Math.abs(lat) > 90.0)  {
            lon = AsyncHelper.wrapLongitude(lon + 180.0);
            lat = 180.0 * Math.signum(lat) - lat;
        }

        // Zoom 2 or less shows whole degrees, up to 4 one decimal, and above that two; at zoom 3 a
        // latitude of -33.8688 prints as 33.9° plus the south abbreviation, with the separator
        // following the default locale.
        if (zoom <= 2)
            format = "%1.0f°\u00A0";
        else if (zoom <= 4)
            format = "%1.1f°\u00A0";
        else
            format = "%1.2f°\u00A0";

        // Values print unsigned with a suffix chosen by sign; 0 is not positive, so a zero
        // latitude reads south and a zero longitude reads west.
        String centerText = resources.getString(
                R.string.center_of_view,
                String.format(Locale.getDefault(), format, Math.abs(lat)) + (lat > 0 ? resources.getString(R.string.north_abbrev) : resources.getString(R.string.south_abbrev)),
                String.format(Locale.getDefault(), format, Math.abs(lon)) + (lon > 0 ? resources.getString(R.string.east_abbrev) : resources.getString(R.string.west_abbrev)));

        // The template's newlines are kept only at zoom 1.1 or less on a layout that is not wide;
        // otherwise they become spaces.
        if (zoom <= 1.1 && !resources.getBoolean(R.bool.is_wide))
            return centerText;
        else
            return centerText.replace('\n', ' ');
    }

    public static int getMapSupportLevel(Resources resources) {
        // Takes the smaller of the resource value and 1 for pro or 2 otherwise: a resource value
        // of 2 gives 1 in pro and 2 in the free build.
        return Math.min(AppSettings.isPro ? 1 : 2,
                resources.getInteger(R.integer.map_support_level));
    }

    public static void refreshWallpaper(Context context) {
        if (AppSettings.debugFlags.enabled)
            Log.d("MoonApp", "refreshWallpaper");

        // No broadcast is sent unless the live wallpaper is active.
        if (!LiveWallpaper.isActive(context))
            return;

        context.sendBroadcast(new Intent(context, LiveWallpaper.class)
                .setAction("com.alrovik.moon.pro.android.action.MOON_UPDATE_ON_DEMAND"));
    }

    public static void refreshWidgets(Context context) {
        if (AppSettings.debugFlags.enabled)
            Log.d("MoonApp", "refreshWidgets");

        // A null context is ignored; otherwise the update goes explicitly to
        // ResizableWidgetProvider without a widget id list.
        if (context == null)
            return;

        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setClass(context, ResizableWidgetProvider.class));
    }

    @Override
    protected void onUpgrade(int oldVersion, int newVersion) {
        super.onUpgrade(oldVersion, newVersion);

        SharedPreferences.Editor editor;

        ContextHolder settings = this.settings;
        editor = DeviceLocation.getPrefs(this).edit();
        // The old coarse and fine flags collapse into location_auto, which is true if either is
        // true; an absent key reads as true, so coarse stored false with fine missing still gives
        // true.
        if (settings.contains("location_coarse") || settings.contains("location_fine")) {
            editor.putBoolean("location_auto",
                    settings.getBoolean("location_coarse", true)
                    || settings.getBoolean("location_fine", true));
        }
        if (settings.contains("location_manual")) {
            editor.putBoolean("location_manual", settings.getBoolean("location_manual", true));
        }
        editor.apply();
        // The old keys, location_auto included, are removed only after their values were copied
        // into the DeviceLocation preferences above.
        settings.edit()
                .remove("location_coarse")
                .remove("location_fine")
                .remove("location_auto")
                .remove("location_manual")
                .apply();

        // A stored widget_adaptive true maps to "auto"; the old key is then removed.
        if (settings.contains("widget_adaptive")) {
            if (settings.getBoolean("widget_adaptive", true)) {
                settings.put("widget_layout", "auto");
            } else {
                settings.put("widget_layout", "square");
            }
            settings.edit().remove("widget_adaptive").apply();
        }

        // Deletes cached share files whose names start with the moon string, an underscore, the
        // share string and another underscore; this runs on every upgrade.
        new CacheHelper(this, null)
                    .clearFiles(getString(R.string.moon) + "_" + getString(R.string.share) + "_", "");

        // The underscores only group digits: this block runs when oldVersion is below 110500.
        if (oldVersion < 11_05_00) {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

                // Before Android O there are no channels, so the notify preference, true when
                // absent, decides.
                if (settings.getBoolean("notify", true)) {
                    showPhaseNotification();
                }

            } else {

                // The old channel's state is read before the channel is deleted, since deleting it
                // first would lose the user's choice.
                if (NotificationUtils.isChannelEnabled(this, "notif_channel_phase"))
                    showPhaseNotification();

                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationManager.deleteNotificationChannel("notif_channel_phase");
                notificationManager.deleteNotificationChannel("notif_channel_imagery");
            }
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        b.n.a.l(this);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onEnterForeground() {
        if (AppSettings.debugFlags.enabled)
            Log.d("MoonApp", "onEnterForeground");

        // Without permission, an automatic location is cleared, while an existing manual one is
        // kept by marking its provider manual and saving it.
        if (DeviceLocation.hasLocationPermission(this, true)) {
            DeviceLocation.reload(this);
        } else {
            DeviceLocation location = DeviceLocation.getInstance(this);
            if (!DeviceLocation.getPrefs(this).getBoolean("location_manual", false)) {
                location.clear();
            } else if (location.hasLocation()) {
                location.setProvider("manual");
                location.saveLocation();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        OkHttpClientSFH.timeoutMillis = 16_000;

        // limit widget size to 80% of the smaller screen dimension
        ScreenSize metrics = ScreenSize.get(this);
        // On a 1080 × 2400 screen the cap is min(1080, 2400) × 0.8 = 864, truncated to int.
        ResizableWidgetProvider.Companion.setMaxSize((int) (Math.min(metrics.getWidth(), metrics.getHeight()) * 0.8));

        // From here on, each ON_START of the whole process, not of a single activity, calls
        // onEnterForeground.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    public interface ActivityHost {
        boolean isReady();
        Context getApplicationContext();
        void setTitle(CharSequence title);
        void setUpdateInterval(long updateTime);
    }

    public static void startCommService(Context context) {
        if (context == null) return;
        context.startService(new Intent(context, HandheldCommService.class));
    }
}
