/*
 * Positive-button handler that counts and requests the permission, then dismisses the dialog;
 * unlike cancel, dismiss does not fire the dialog's cancel listener, so no denial is reported.
 */
package name.raltelio.common;

import android.content.DialogInterface;

final class RetryClickListener implements DialogInterface.OnClickListener {

    final PermissionRetryCallback retryCallback;
    final String permissionName;

    RetryClickListener(PermissionRetryCallback retryCallback, final String permissionName) {
        this.retryCallback = retryCallback;
        this.permissionName = permissionName;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.retryCallback.recordAndRequest(permissionName);
        dialog.dismiss();
    }
}
