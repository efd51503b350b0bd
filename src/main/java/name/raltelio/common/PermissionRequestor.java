/*
 * Runs a one-shot permission request as an activity and reports the outcome. The permission comes
 * from the permission_name extra and defaults to fine location. On Android Q and later, a location
 * request first shows a prominent disclosure when background location is declared and fine
 * location is not yet granted. requestPermissionFlow then picks a path, and PermissionHelper
 * chooses between a rationale dialog, a dialog leading to app settings and a direct system
 * request, keeping a per-permission request counter in ContextHolder. Results are reported through
 * broadcastNewState, after which the activity finishes.
 */
package name.raltelio.common;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.StringsKt;

import name.raltelio.common.app.StringRes;
import name.raltelio.common.app.TextStyleResIds;

import org.greenrobot.eventbus.EventBus;

public final class PermissionRequestor extends Activity {

    /**
     * Static, shared by all instances: set by OpenSettingsClickListener after opening settings and
     * cleared in the next onStart.
     */
    private static boolean awaitingSettingsReturn;
    /**
     * Declared before LOCATION_REQUEST_CODE because static fields initialize in order, and that
     * request code calls Companion, which would still be null otherwise.
     */
    public static final PermissionHelper Companion = new PermissionHelper(null);
    private static final AppSettings.DebugFlags debugLog = AppSettings.debugFlags;
    public static final int LOCATION_REQUEST_CODE = Companion.requestCodeFor(Manifest.permission.ACCESS_FINE_LOCATION);
    /**
     * Starts as denied and is overwritten by broadcastNewState and by requestPermissionsWithDialog
     * with the current check.
     */
    private static int lastGrantResult = PackageManager.PERMISSION_DENIED;

    /**
     * Only restarts requestPermissionFlow on the given activity; the disclosure's accept button
     * calls it.
     */
    public static void onSettingsReturn(PermissionRequestor requestor) {
        requestor.requestPermissionFlow();
    }

    private String permissionName = Manifest.permission.ACCESS_FINE_LOCATION;

    private Intent resultCallback;

    /**
     * Stores the result in the static lastGrantResult and, when a result_callback intent was
     * supplied, broadcasts that intent with permission_name and grant_result extras.
     */
    private void broadcastNewState(int interim) {
        if (debugLog.enabled)
            Log.d("PermissionRequestor", "broadcastNewState, " + interim + " for " + permissionName);

        lastGrantResult = interim;
        EventBus.getDefault().l(new PermissionEvent(permissionName, interim));

        if (null != resultCallback) {
            sendBroadcast(resultCallback
                    .putExtra("permission_name", permissionName)
                    .putExtra("grant_result", interim));
        }
    }

    private String buildRationale() {
        String rationaleStub;
        Intent intent = getIntent();
        // The rationale extra takes precedence; without it, the default location rationale naming
        // the app is used.
        if (null == intent || null == (rationaleStub = intent.getStringExtra("rationale")))
            rationaleStub = getString(StringRes.location_rationale, getString(StringRes.app_name));

        // For background location on API 30 and later, a second paragraph is added: the
        // option-label text when the system asks for a rationale, otherwise the settings hint.
        if (Manifest.permission.ACCESS_BACKGROUND_LOCATION.equals(permissionName) && Build.VERSION.SDK_INT >= 30) {
            rationaleStub += "\n\n" + (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) ?
                    getString(StringRes.background_option_rationale, getPackageManager().getBackgroundPermissionOptionLabel())
                    : getString(StringRes.permission_settings_extra));
        }

        return rationaleStub;
    }

    private void requestPermissionFlow() {
        // Extras are read here as well as in onCreate, because the disclosure path reaches this
        // method later through onSettingsReturn.
        resultCallback = getIntent() == null ? null
                : (Intent) getIntent().getParcelableExtra("result_callback");

        String requested = getIntent() == null ? null
                : getIntent().getStringExtra("permission_name");
        if (requested != null)
            permissionName = requested;

        final String rationale = buildRationale();

        if (debugLog.enabled)
            Log.d("PermissionRequestor", "onCreate " + permissionName);

        if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permissionName)) {

            // Mask 4 keeps the given rationale and takes the background choice from
            // AsyncHelper.wantsBackgroundLocation.
            PermissionHelper.requestLocationPermissionsWithDefaults(Companion, this, rationale, false, 4, null);

        } else if (Manifest.permission.ACCESS_BACKGROUND_LOCATION.equals(permissionName)
                && !Companion.isPermissionGranted(this, Manifest.permission.ACCESS_FINE_LOCATION)) {

            // Background needs fine location first. Below API 30, both are requested together only
            // on API 29, and fine alone otherwise. From API 30 on, mask 2 requests fine with the
            // default rationale, and background follows in onRequestPermissionsResult.
            if (Build.VERSION.SDK_INT < 30)
                Companion.requestLocationPermissions(this, rationale, true);
            else
                PermissionHelper.requestLocationPermissionsWithDefaults(Companion, this, null, false, 2, null);
        } else if (Companion.isPermissionGranted(this, permissionName)) {
            // Already granted: this is reported and the activity finishes without any dialog.
            broadcastNewState(PackageManager.PERMISSION_GRANTED);
            finish();
        } else {
            Companion.requestPermissionsWithDialog(this, rationale, permissionName);
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String requested = getIntent() == null ? null
                : getIntent().getStringExtra("permission_name");
        if (requested != null)
            permissionName = requested;

        // The disclosure shows only on Q and later, for fine or background location, when the
        // manifest declares background location and fine location is still missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && ArraysKt.contains(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION}, permissionName)
                && Companion.hasBackgroundPermissionDeclared(this)
                && !Companion.isPermissionGranted(this, Manifest.permission.ACCESS_FINE_LOCATION)) {

            final String prominentDisclosure = getString(StringRes.prominent_disclosure);
            // A blank or missing disclosure string throws instead of going on without it.
            if (prominentDisclosure == null || StringsKt.isBlank(prominentDisclosure)) {
                throw new IllegalArgumentException("Missing prominent disclosure");
            } else {
                new AlertDialog.Builder(new ContextThemeWrapper(this, TextStyleResIds.dialog_theme))
                        .setMessage(prominentDisclosure)
                        .setPositiveButton(StringRes.disclosure_accept, (dialog, which) -> {
                            // Accept runs the normal flow and closes the dialog; decline or back
                            // finishes with no result broadcast.
                            onSettingsReturn(this);
                            dialog.dismiss();
                        })
                        .setNegativeButton(StringRes.disclosure_decline, (dialog, which) -> finish())
                        .setOnCancelListener(dialog -> finish())
                        .show();
            }
        } else {
            requestPermissionFlow();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        for (int i = 0, n = permissions.length; i < n; ++i) {

            // API 30+ background flow: once fine location is granted, background is requested
            // through a dialog and the method returns, so nothing is broadcast and the activity
            // stays open for the second request.
            if (Build.VERSION.SDK_INT >= 30
                    && Manifest.permission.ACCESS_BACKGROUND_LOCATION.equals(permissionName)
                    && Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[i])
                    && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                Companion.requestPermissionsWithDialog(this, buildRationale(), permissionName);
                return;
            }

            broadcastNewState(grantResults[i]);
        }

        // An empty result array, as from an interrupted request, gives null here and leaves the
        // counter alone; only the first result decides the reset.
        Integer testResult = ArraysKt.firstOrNull(grantResults);
        if (testResult != null && testResult == PackageManager.PERMISSION_GRANTED) {
            ContextHolder settings = new ContextHolder(this);
            // Resetting to 0 puts the next request back below the limit checked by
            // isRequestCountExceeded.
            settings.put("permission_request_count_" + permissionName, 0);
        }

        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // On return from app settings, the flag is cleared first, then whatever
        // checkSelfPermission now says is reported and the activity finishes.
        if (awaitingSettingsReturn) {
            awaitingSettingsReturn = false;
            broadcastNewState(ContextCompat.checkSelfPermission(this, permissionName));
            finish();
        }
    }

    /**
     * Returns whether the stored request count is over the limit for this API level.
     */
    public static boolean shouldShowRationale(SharedPreferences settings, String permission) {
        return Companion.isRequestCountExceeded(settings, permission);
    }

    public static final class PermissionHelper {
        private PermissionHelper() {
        }

        public static void requestLocationPermissionsWithDefaults(PermissionHelper helper, Activity activity, String rationale, boolean okBackground, int mask, Object marker) {
            // Bit 2 replaces rationale with the default location text, and bit 4 replaces
            // okBackground with AsyncHelper's choice; with mask 4 the caller's rationale stays.
            if ((mask & 2) != 0) {
                rationale = activity.getString(StringRes.location_rationale, activity.getString(StringRes.app_name));
            }
            if ((mask & 4) != 0)
                okBackground = AsyncHelper.wantsBackgroundLocation(activity);

            helper.requestLocationPermissions(activity, rationale, okBackground);
        }

        public int requestCodeFor(String permissionName) {
            // Masking with 65535 keeps the code in 0..65535, so it is never negative; a hash of -1
            // becomes 65535.
            return permissionName.hashCode() & 65535;
        }

        public boolean shouldShowRationaleFor(Context context, String permissionName) {
            ContextHolder holder = new ContextHolder(context);
            return isRequestCountExceeded(holder, permissionName);
        }

        public boolean isRequestCountExceeded(SharedPreferences settings, String permissionName) {
            int requestCount = settings.getInt("permission_request_count_" + permissionName, 0);
            // The limit is more than one request on API above 29 or below 23, and more than zero
            // on 23 to 29: a count of 1 is over the limit on API 29 but not on API 31.
            return (Build.VERSION_CODES.Q < Build.VERSION.SDK_INT || Build.VERSION_CODES.M > Build.VERSION.SDK_INT)
                    ? requestCount > 1 : requestCount > 0;
        }

        public boolean isPermissionGranted(Context context, String permissionName) {
            return ContextCompat.checkSelfPermission(context, permissionName) == PackageManager.PERMISSION_GRANTED;
        }

        public void requestLocationPermissions(Activity activity, String rationale, boolean wantBackground) {
            // Fine and background are requested together only on API 29 exactly; everywhere else
            // only fine is requested.
            if (wantBackground && Build.VERSION_CODES.Q == Build.VERSION.SDK_INT)
                requestPermissionsWithDialog(activity, rationale, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            else
                requestPermissionsWithDialog(activity, rationale, Manifest.permission.ACCESS_FINE_LOCATION);
        }

        public void requestPermissionsWithDialog(Activity activity, String rationale, final String... permissions) {
            // Only the first permission drives the checks and the request code; an empty array
            // throws here.
            String permission = permissions[0];
            int lastGrantResult = ContextCompat.checkSelfPermission(activity, permission);
            // The current state is stored before any dialog; when the permission is already
            // granted, nothing more happens.
            PermissionRequestor.setLastGrantResult(lastGrantResult);

            if (lastGrantResult != PackageManager.PERMISSION_GRANTED) {

                ContextHolder settings = new ContextHolder(activity);
                PermissionRetryCallback retryCallback = new PermissionRetryCallback(settings, activity, permissions);

                // When the system wants a rationale, proceed counts and requests, while cancel
                // cancels the dialog, reporting a denial through CancelFinishListener.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {

                    new AlertDialog.Builder(new ContextThemeWrapper(activity, TextStyleResIds.dialog_theme))
                            .setMessage(rationale)
                            .setNegativeButton(StringRes.cancel, CancelClickListener.instance)
                            .setPositiveButton(StringRes.proceed, new RetryClickListener(retryCallback, permission))
                            .setOnCancelListener(new CancelFinishListener(activity, permission))
                            .show();

                } else if (isRequestCountExceeded(settings, permission)) {

                    // Past the request limit, the dialog offers app settings instead; the settings
                    // hint is appended only if the rationale lacks it, so repeated calls don't
                    // stack it.
                    String extra = activity.getString(StringRes.permission_settings_extra);

                    if (!StringsKt.contains(rationale, extra, false))
                        rationale += "\n\n" + extra;

                    new AlertDialog.Builder(new ContextThemeWrapper(activity, TextStyleResIds.dialog_theme))
                            .setMessage(rationale)
                            .setNegativeButton(StringRes.cancel, DismissClickListener.instance)
                            .setPositiveButton(StringRes.proceed, new OpenSettingsClickListener(activity))
                            .setOnCancelListener(new CancelResultListener(activity, permission))
                            .show();
                } else
                    retryCallback.recordAndRequest(permission);
            }
        }

        public boolean hasBackgroundPermissionDeclared(Context context) {
            boolean hasPermission = false;

            try {
                PackageManager packageManager = context.getPackageManager();
                // Reads the permissions requested in the app's manifest; a missing package leaves
                // the result false.
                PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
                String[] requestedPermissions = packageInfo.requestedPermissions;
                hasPermission = ArraysKt.contains(requestedPermissions, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            } catch (PackageManager.NameNotFoundException ignore) {
            }
            return hasPermission;
        }

        /**
         * Lets Companion be built with a null marker; it only delegates to the private
         * constructor.
         */
        public PermissionHelper(DefaultConstructorMarker marker) {
            this();
        }
    }

    public static int getLastGrantResult() {
        return lastGrantResult;
    }

    public static void setAwaitingSettingsReturn(boolean value) {
        awaitingSettingsReturn = value;
    }

    public static void setLastGrantResult(int value) {
        lastGrantResult = value;
    }
}
