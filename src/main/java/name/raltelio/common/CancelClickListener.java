/*
 * Shared button handler that cancels its dialog, so the dialog's cancel listener runs as well.
 */
package name.raltelio.common;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener {
    public static final CancelClickListener instance = new CancelClickListener();

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
    }
}
