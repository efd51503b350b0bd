/*
 * Runs one permission request per launch. onAttachedToWindow may first show a location disclosure,
 * then doRequest picks a request path through the shared PermissionHelper. The outcome arrives
 * either in onRequestPermissionsResult or, after a trip to the app settings screen, in onStart,
 * and each path reports it through broadcastGrantState before finishing. Static state shared
 * across instances includes lastGrantResult and returnedFromSettings. A per-permission request
 * counter in preferences, stored under "permission_request_count_" plus the name, decides when the
 * user is sent to settings instead of being asked again.
 */
package dev.raltelio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import events.PermissionResultEvent;

import com.alrovik.moon.android.R;

import kotlin.text.StringsKt;

import org.greenrobot.eventbus.EventBus;

import kotlin.Lazy;
import kotlin.LazyKt;

import kotlin.collections.ArraysKt;

import app.bitmap.MiscUtils;
import app.bitmap.PrefUtils;
import app.bitmap.PrefsWrapper;

/**
 * Single-purpose activity that asks for the permission named in the "permission_name" extra, shows
 * any rationale or disclosure dialog, reports its result through broadcastGrantState and then
 * finishes.
 */
public final class PermissionRequestor extends Activity {
    /**
     * Lazy, so the intent is read on first use and the name stays cached for the activity's
     * lifetime.
     */
    private final Lazy permissionName = LazyKt.lazy(new PermissionNameLoader());

    /**
     * Shared stateless helper; the marker argument only selects the public constructor.
     */
    final public static PermissionHelper helper = new PermissionHelper(null);

    private static final BaseApplication.LoggingConfig logging = BaseApplication.debugState;
    /**
     * Uses the same 16-bit hash rule as getRequestCode, so it equals the code used when fine
     * location is requested first.
     */
    public static final int LOCATION_REQUEST_CODE = PermissionRequestor.helper.getRequestCode("android.permission.ACCESS_FINE_LOCATION");
    /**
     * Set when the app settings screen is launched, and cleared and acted on in the next onStart.
     */
    private static boolean returnedFromSettings;
    /**
     * Starts as denied, and is updated both by showRationaleAndRequest, before any dialog, and by
     * broadcastGrantState.
     */
    private static int lastGrantResult = PackageManager.PERMISSION_DENIED;
    /**
     * Optional intent from the "result_callback" extra, loaded in doRequest; null means only the
     * EventBus event is sent.
     */
    private Intent resultCallback;

    // Reads the requested permission from the launching intent, falling back to fine location
    private final class PermissionNameLoader extends Lambda implements Function0 {
        PermissionNameLoader() {
            super(0);
        }

        @Override
        public final String invoke() {
            Intent intent = PermissionRequestor.this.getIntent();
            if (intent != null) {
                String name = intent.getStringExtra("permission_name");
                if (name != null) {
                    return name;
                }
            }
            return "android.permission.ACCESS_FINE_LOCATION";
        }
    }

    public static final int getLastGrantResult() {
        return lastGrantResult;
    }

    public static final void setReturnedFromSettings(boolean returned) {
        returnedFromSettings = returned;
    }

    public static final void setLastGrantResult(int grantResult) {
        lastGrantResult = grantResult;
    }

    /**
     * Records the result in lastGrantResult and posts a PermissionResultEvent. If a callback
     * intent was supplied, it also broadcasts that intent with permission_name and grant_result
     * extras added; putExtra changes the stored intent itself.
     */
    private final void broadcastGrantState(int grantResult) {
        StringBuilder sb;
        if (PermissionRequestor.logging.enabled) {
            sb = new StringBuilder("broadcastNewState, ");
            sb.append(grantResult);
            sb.append(" for ");
            sb.append(this.getPermissionName());
            Log.d("PermissionRequestor", sb.toString());
        }
        lastGrantResult = grantResult;
        EventBus.getDefault().post(new PermissionResultEvent(this.getPermissionName(), grantResult));
        if (this.resultCallback != null) {
            Intent intent = this.resultCallback;
            this.sendBroadcast(intent.putExtra("permission_name", this.getPermissionName()).putExtra("grant_result", grantResult));
        }
    }

    /**
     * Uses the "rationale" extra, or else the default location text. For background location on
     * Android R or later it appends a second paragraph, explained below.
     */
    private final String buildRationale() {
        Intent intent = this.getIntent();
        String rationale = (intent != null) ? intent.getStringExtra("rationale") : null;
        if (rationale == null) {
            rationale = this.getString(R.string.locationRationale, this.getString(R.string.app_name));
        }
        Intrinsics.checkNotNull(rationale);
        String message = rationale;

        if (Intrinsics.areEqual(this.getPermissionName(), "android.permission.ACCESS_BACKGROUND_LOCATION") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            String suffix;
            // When the system would still show a rationale, the appended text names the system
            // background option label, or the app's own label if the system label is blank;
            // otherwise the settings hint is appended.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.ACCESS_BACKGROUND_LOCATION")) {
                int formatId = R.string.backgroundLocationRationale;
                Object[] formatArgs = new Object[1];
                CharSequence permissionOptionLabel = this.getPackageManager().getBackgroundPermissionOptionLabel();
                formatArgs[0] = StringsKt.isBlank(permissionOptionLabel) ? this.getString(R.string.backgroundOptionLabel) : permissionOptionLabel;
                suffix = this.getString(formatId, formatArgs);
            } else {
                suffix = this.getString(R.string.settingsHint);
            }
            message = message + "\n\n" + suffix;
        }

        return message;
    }

    /**
     * Chooses one of three request paths; the callback intent must be loaded first because every
     * path can end in broadcastGrantState.
     */
    private final void doRequest() {
        Intent intent = this.getIntent();
        this.resultCallback = intent != null ? (Intent)intent.getParcelableExtra("result_callback") : null;
        String rationale = this.buildRationale();

        if (PermissionRequestor.logging.enabled) {
            Log.d("PermissionRequestor", "doRequest " + this.getPermissionName());
        }

        if (Intrinsics.areEqual(this.getPermissionName(), "android.permission.ACCESS_FINE_LOCATION")) {
            // Mask 4 leaves the given rationale in place and replaces the background flag with
            // MiscUtils.needsBackgroundLocation.
            PermissionHelper.requestWithRationaleDefaults(PermissionRequestor.helper, this, rationale, false, 4, null);
        } else if (Intrinsics.areEqual(this.getPermissionName(), "android.permission.ACCESS_BACKGROUND_LOCATION") && !PermissionRequestor.helper.isPermissionGranted(this, "android.permission.ACCESS_FINE_LOCATION")) {
            // Background location needs fine location first
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                // Below R, background location is requested together with fine location, and that
                // only happens on Q inside requestWithRationale.
                PermissionRequestor.helper.requestWithRationale(this, rationale, true);
            } else {
                // Mask 2 replaces the null rationale with the default one, while includeBackground
                // stays false. Only fine location is requested, and onRequestPermissionsResult
                // then continues with the background request.
                PermissionHelper.requestWithRationaleDefaults(PermissionRequestor.helper, this, null, false, 2, null);
            }
        } else {
            // Used for any other permission, and for background location once fine location is
            // already granted.
            PermissionRequestor.helper.showRationaleAndRequest(this, rationale, this.getPermissionName());
        }

    }

    public static final boolean isRationaleNeeded(SharedPreferences settings, String permission) {
        return PermissionRequestor.helper.shouldShowRationale(settings, permission);
    }

    private final String getPermissionName() {
        return (String)permissionName.getValue();
    }

    final public static class PermissionHelper {
        private PermissionHelper() {
        }

        public  PermissionHelper(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        // Default-argument bridge: bit 2 means no rationale was given, bit 4 means no background flag was given
        public static void requestWithRationaleDefaults(PermissionHelper permissionHelper, Activity activity, String rationale, boolean includeBackground, int mask, Object unused) {
            if ((mask & 2) != 0) {
                rationale = activity.getString(R.string.locationRationale, activity.getString(R.string.app_name));
                Intrinsics.checkNotNullExpressionValue(rationale, "getString(...)");
            }
            includeBackground = ((mask & 4) != 0) ? MiscUtils.needsBackgroundLocation(activity) : includeBackground;
            permissionHelper.requestWithRationale(activity, rationale, includeBackground);
        }

        /**
         * The counter is incremented before the system dialog appears, so it counts attempts
         * rather than denials.
         */
        private static final void requestPermissionAndCount(PrefsWrapper prefsWrapper, Activity activity, String[] permissions, String permission) {
            String settingName = "permission_request_count_" + permission;
            prefsWrapper.increment(settingName);
            activity.requestPermissions(permissions, PermissionRequestor.helper.getRequestCode(permission));
        }

        // Request codes are limited to the lower 16 bits
        public final int getRequestCode(String permissionName) {
            Intrinsics.checkNotNullParameter(permissionName, "permissionName");
            // Keeps results in the range 0 to 65535, since the platform rejects larger request
            // codes.
            return permissionName.hashCode() & 0xFFFF;
        }

        public final boolean shouldShowRationaleForContext(Context context, String permissionName) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(permissionName, "permissionName");
            return shouldShowRationale(new PrefsWrapper(context), permissionName);
        }

        /**
         * The name notwithstanding, this returns true when the counter has passed the threshold,
         * and the threshold is higher on R and later. For example, on R a count of 1 gives false
         * and a count of 2 gives true, which is when showRationaleAndRequest sends the user to
         * settings.
         */
        public final boolean shouldShowRationale(SharedPreferences settings, String permissionName) {
            Intrinsics.checkNotNullParameter(settings, "settings");
            Intrinsics.checkNotNullParameter(permissionName, "permissionName");
            String settingName = "permission_request_count_" + permissionName;
            int requestCount = settings.getInt(settingName, 0);
            return (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) ? requestCount > 0 : requestCount > 1;
        }

        public final boolean isPermissionGranted(Context context, String permissionName) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(permissionName, "permissionName");
            return ContextCompat.checkSelfPermission(context, permissionName) == PackageManager.PERMISSION_GRANTED;
        }

        public final void requestWithRationale(Activity activity, String rationale, boolean includeBackground) {
            Intrinsics.checkNotNullParameter(activity, "activity");
            Intrinsics.checkNotNullParameter(rationale, "rationale");
            // Only on exactly Q are background and fine location requested together; on every
            // other version only fine location is asked for here.
            if (includeBackground && Build.VERSION.SDK_INT == Build.VERSION_CODES.Q)
                this.showRationaleAndRequest(activity, rationale, "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_BACKGROUND_LOCATION");
            else
                this.showRationaleAndRequest(activity, rationale, "android.permission.ACCESS_FINE_LOCATION");


        }

        /**
         * Only the first permission is checked and counted. If it is already granted, the method
         * returns with nothing requested, shown or broadcast.
         */
        public final void showRationaleAndRequest(Activity activity, String rationale, String... permissions) {
            Intrinsics.checkNotNullParameter(activity, "activity");
            Intrinsics.checkNotNullParameter(rationale, "rationale");
            Intrinsics.checkNotNullParameter(permissions, "permissions");
            String firstPermission = permissions[0];
            PermissionRequestor.setLastGrantResult(ContextCompat.checkSelfPermission(activity, firstPermission));

            if (PermissionRequestor.getLastGrantResult() == PackageManager.PERMISSION_GRANTED) return;

            PrefsWrapper prefsWrapper = new PrefsWrapper(activity);
            // The system asks for a rationale, so it is shown before requesting. The negative
            // button cancels the dialog, so both Cancel and back lead to the cancel listener.
            if (ActivityCompat.shouldShowRequestPermissionRationale((Activity)activity, firstPermission)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.dialogTheme));
                builder.setMessage(rationale)
                        .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel())
                        .setPositiveButton(R.string.rationaleContinue, (dialog, which) -> {
                            requestPermissionAndCount(prefsWrapper, activity, permissions, firstPermission);
                            dialog.dismiss();
                        })
                        .setOnCancelListener(dialog -> {
                            // The denial is reported through onRequestPermissionsResult with
                            // request code 0; only a PermissionRequestor finishes here, while
                            // other callers stay open.
                            activity.onRequestPermissionsResult(0, new String[]{firstPermission}, new int[]{PackageManager.PERMISSION_DENIED});
                            if (activity instanceof PermissionRequestor) {
                                activity.finish();
                            }
                        })
                        .show();
            } else if (this.shouldShowRationale(prefsWrapper, firstPermission)) {
                // Permission was denied permanently; only the app settings screen can grant it now
                String settingsHint = activity.getString(R.string.settingsHint);
                Intrinsics.checkNotNullExpressionValue(settingsHint, "getString(...)");
                // The hint is appended only when the rationale does not already contain it,
                // because buildRationale may have added it for background location.
                String message = rationale + (StringsKt.contains(rationale, settingsHint, false) ? "" : "\n\n" + settingsHint);
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.dialogTheme));
                builder.setMessage(message)
                        .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel())
                        .setPositiveButton(R.string.rationaleContinue, (dialog, which) -> {
                            // Opens this app's settings screen and sets returnedFromSettings, so
                            // the next onStart reports the permission state as it is then.
                            Intent intent = new Intent().setAction("android.settings.APPLICATION_DETAILS_SETTINGS")
                                    .setData(Uri.fromParts("package", activity.getPackageName(), null));
                            Intrinsics.checkNotNullExpressionValue(intent, "setData(...)");
                            try {
                                activity.startActivity(intent);
                                PermissionRequestor.setReturnedFromSettings(true);
                            } catch (ActivityNotFoundException e) {
                                // If no settings screen can be opened, a toast names the missing
                                // screen and a denial is reported so the caller still gets a
                                // result.
                                BaseApplication.makeToastText(activity, activity.getString(R.string.activityNotFoundFormat, activity.getString(R.string.appSettingsLabel)), Toast.LENGTH_LONG).show();
                                activity.onRequestPermissionsResult(0, new String[]{firstPermission}, new int[]{PackageManager.PERMISSION_DENIED});
                                if (activity instanceof PermissionRequestor) {
                                    activity.finish();
                                }
                            }
                            dialog.dismiss();
                        })
                        .setOnCancelListener(dialog -> {
                            activity.onRequestPermissionsResult(0, new String[]{firstPermission}, new int[]{PackageManager.PERMISSION_DENIED});
                            if (activity instanceof PermissionRequestor) {
                                activity.finish();
                            }
                        })
                        .show();
            } else {
                // Covers the first request and any request that is not yet past the counter
                // threshold: the system dialog is shown directly.
                requestPermissionAndCount(prefsWrapper, activity, permissions, firstPermission);
            }
        }

        /**
         * Checks the manifest's requested permissions for background location; a failed package
         * lookup gives false.
         */
        public final boolean hasBackgroundPermissionDeclared(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            boolean declared;
            try {
                String packageName = context.getPackageName();
                PackageManager packageManager = context.getPackageManager();
                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
                String[] requestedPermissions = packageInfo.requestedPermissions;
                Intrinsics.checkNotNullExpressionValue(requestedPermissions, "requestedPermissions");

                declared = ArraysKt.contains(requestedPermissions, "android.permission.ACCESS_BACKGROUND_LOCATION");
            } catch (PackageManager.NameNotFoundException e) {
                declared = false;
            }
            return declared;
        }
    }

    /**
     * Passing 0 and 0 removes the closing animation, since this activity has no visible content of
     * its own.
     */
    public final void finish() {
        super.finish();
        this.overridePendingTransition(0, 0);
    }

    /**
     * Requests start here rather than in onCreate. For location permissions, when background
     * location is declared, fine location is not granted and the device is not a watch, a
     * disclosure dialog comes first.
     */
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        StringBuilder sb;
        if (PermissionRequestor.logging.enabled) {
            sb = new StringBuilder();
            sb.append("onAttachedToWindow ");
            sb.append(this.getPermissionName());
            Log.d("PermissionRequestor", sb.toString());
        }

        if (ArraysKt.contains(new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_BACKGROUND_LOCATION"}, this.getPermissionName())) {

            if (PermissionRequestor.helper.hasBackgroundPermissionDeclared(this) && !PermissionRequestor.helper.isPermissionGranted(this, "android.permission.ACCESS_FINE_LOCATION") && !PrefUtils.isWatch(this)) {
                // A prominent disclosure must be shown before asking for location
                String disclosure = this.getString(R.string.prominentDisclosure);
                // A null or blank disclosure string stops the request with an exception instead of
                // asking without it.
                boolean missing = disclosure == null || StringsKt.isBlank(disclosure);
                if (missing) {
                    throw new IllegalArgumentException("Missing prominent disclosure");
                }

                Intrinsics.checkNotNullExpressionValue(disclosure, "apply(...)");
                new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.dialogTheme))
                        .setMessage(disclosure)
                        .setPositiveButton(R.string.disclosureAccept, (dialog, which) -> {
                            this.doRequest();
                            dialog.dismiss();
                        })
                        .setNegativeButton(R.string.disclosureDecline, (dialog, which) -> dialog.cancel())
                        .setOnCancelListener(dialog -> this.finish())
                        .show();
                return;
            }
        }
        // Reached when no disclosure is needed.
        this.doRequest();

    }

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (PermissionRequestor.logging.enabled) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("onCreate ");
            stringBuilder.append(this.getPermissionName());
            Log.d("PermissionRequestor", stringBuilder.toString());
        }

            // Finishes at once when the permission is already held; nothing is broadcast in that
            // case.
            if (PermissionRequestor.helper.isPermissionGranted(this, this.getPermissionName())) {
                this.finish();
            }


    }

    /**
     * Also called with request code 0 from the dialogs above, and the request code is not checked.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Intrinsics.checkNotNullParameter(permissions, "permissions");
        Intrinsics.checkNotNullParameter(grantResults, "grantResults");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (PermissionRequestor.logging.enabled) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("onRequestPermissionsResult ");
            stringBuilder.append(permissions);
            Log.d("PermissionRequestor", stringBuilder.toString());
        }
        int count = permissions.length;

        // Only the result for the requested permission is broadcast; without one, its current state is.
        boolean reported = false;
        // Walks the results in parallel with permissions, so grantResults must be at least as long
        // as permissions.
        for (int i = 0; i < count; i++) {
            int grantResult = grantResults[i];
            if (Intrinsics.areEqual(permissions[i], this.getPermissionName())) {
                this.broadcastGrantState(grantResult);
                reported = true;
            }

            // Fine location was just granted; go on with the background request
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Intrinsics.areEqual(this.getPermissionName(), "android.permission.ACCESS_BACKGROUND_LOCATION") && Intrinsics.areEqual(permissions[i], "android.permission.ACCESS_FINE_LOCATION") && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                // On R and later, a granted fine location starts the background request. Returning
                // here skips the broadcast and finish, so the activity waits for the second
                // result.
                PermissionHelper permissionHelper = PermissionRequestor.helper;
                String rationale = this.buildRationale();
                permissionHelper.showRationaleAndRequest(this, rationale, this.getPermissionName());
                return;
            }
        }

        // Without a matching entry, for example when only fine location came back, the current
        // state of the requested permission is reported.
        if (!reported) {
            this.broadcastGrantState(ContextCompat.checkSelfPermission(this, this.getPermissionName()));
        }

        // A granted first result resets the requested permission's counter to 0, so later denials
        // start the threshold over; an empty result array resets nothing.
        Integer firstGrantResult = ArraysKt.firstOrNull(grantResults);
        if (firstGrantResult != null && firstGrantResult.intValue() == PackageManager.PERMISSION_GRANTED) {
            new PrefsWrapper(this).putValue("permission_request_count_" + this.getPermissionName(), 0);
        }
        this.finish();


    }

    protected void onStart() {
        super.onStart();
        StringBuilder stringBuilder;
        if (PermissionRequestor.logging.enabled) {
            stringBuilder = new StringBuilder();
            stringBuilder.append("onStart ");
            stringBuilder.append(this.getPermissionName());
            Log.d("PermissionRequestor", stringBuilder.toString());
        }
        // The flag is static, so this reports the state read after returning from settings, and
        // then clears the flag so a later start does not report again.
        if (returnedFromSettings) {
            returnedFromSettings = false;
            this.broadcastGrantState(ContextCompat.checkSelfPermission(this, this.getPermissionName()));
            this.finish();
        }

    }

}
