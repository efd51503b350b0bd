/*
 * Cancel listener for the app-settings dialog: it reports the permission as denied with a -1
 * result through the host's permission-result handler, then finishes a PermissionRequestor host.
 */
package name.raltelio.common;

import android.app.Activity;
import android.content.DialogInterface;

final class CancelResultListener implements DialogInterface.OnCancelListener {

    final Activity host;
    final String permission;

    CancelResultListener(Activity host, String permission) {
        this.host = host;
        this.permission = permission;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        host.onRequestPermissionsResult(0, new String[]{permission}, new int[]{-1});
        if (host instanceof PermissionRequestor) {
            host.finish();
        }
    }
}
