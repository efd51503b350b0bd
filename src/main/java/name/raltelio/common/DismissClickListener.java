/*
 * Shared button handler that cancels its dialog rather than dismissing it, so the dialog's cancel
 * listener runs.
 */
package name.raltelio.common;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {
    public static final DismissClickListener instance = new DismissClickListener();

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
    }
}
