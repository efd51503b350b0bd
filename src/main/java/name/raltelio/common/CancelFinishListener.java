/*
 * Cancel listener for the rationale dialog: it feeds -1, the denied value, for the permission
 * through the host's permission-result handler, then finishes a PermissionRequestor host.
 */
package name.raltelio.common;

import android.app.Activity;
import android.content.DialogInterface;

final class CancelFinishListener implements DialogInterface.OnCancelListener {

    final Activity host;
    final String permission;

    CancelFinishListener(Activity caller, String permission) {
        host = caller;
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
