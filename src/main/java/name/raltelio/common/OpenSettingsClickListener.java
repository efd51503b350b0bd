/*
 * Opens this app's details screen in system settings and marks PermissionRequestor as waiting for
 * the return, so its next onStart reports the permission.
 */
package name.raltelio.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import name.raltelio.common.app.StringRes;

final class OpenSettingsClickListener implements DialogInterface.OnClickListener {

    final Activity host;

    OpenSettingsClickListener(Activity host) {
        this.host = host;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent()
                .setAction("android.settings.APPLICATION_DETAILS_SETTINGS")
                .setData(Uri.fromParts("package", host.getPackageName(), null));

        try {
            host.startActivity(intent);
            // The flag is set only after the screen opened; dismiss then closes the dialog without
            // firing its cancel listener.
            PermissionRequestor.setAwaitingSettingsReturn(true);
        } catch (ActivityNotFoundException ignore) {
            // With no settings screen available, a toast explains this, and cancel fires the
            // cancel listener, which reports a denial.
            AppSettings.makeText(host
                            , host.getString(StringRes.activity_not_found, host.getString(StringRes.app_details_settings))
                            , Toast.LENGTH_LONG)
                            .show();
            dialog.cancel();
            return;
        }
        dialog.dismiss();
    }
}
