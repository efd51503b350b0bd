/*
 * Drives the two-level picker shown by WidgetPickerActivity. show(null) lists the activity's
 * package groups. A tap dismisses the current dialog and calls show with the tapped entry, which
 * then either opens that group's list, returns the group's sole entry, or returns a non-group
 * entry through returnResult. Cancelling the top list finishes the activity with result 0, while
 * cancelling a group list reopens the top list.
 */
package dev.raltelio.widgets.picker;

import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import adapters.ItemListAdapter;
import dev.raltelio.BaseApplication;
import app.ui.MessageDialogBuilder;
import resources.StringResources;

class PickerDialog {
    /**
     * Replaced on every show, so the click listener always reads the adapter of the dialog
     * currently showing.
     */
    private ItemListAdapter adapter;
    private final WidgetPickerActivity activity;
    private Dialog dialog;

    PickerDialog(WidgetPickerActivity anActivity) {
        this.activity = anActivity;
    }

    private class CancelListener implements DialogInterface.OnCancelListener {
        private final boolean finishOnCancel;

        CancelListener(boolean finishOnCancel) {
            this.finishOnCancel = finishOnCancel;
        }

        @Override // android.content.DialogInterface.OnCancelListener
        public void onCancel(DialogInterface unused) {
            if (this.finishOnCancel) {
                PickerDialog.this.activity.setResult(0);
                PickerDialog.this.activity.finish();
                return;
            }
            PickerDialog.this.show(null);
        }
    }

    private class ItemClickListener implements DialogInterface.OnClickListener {
        private ItemClickListener() {
        }

        @Override // android.content.DialogInterface.OnClickListener
        public void onClick(DialogInterface dialog, int which) {
            WidgetInfo item = (WidgetInfo) PickerDialog.this.adapter.getItem(which);
            PickerDialog.this.dialog.dismiss();
            PickerDialog.this.show(item);
        }
    }

    // A null item shows the top-level list; a group with one entry is picked directly
    public void show(WidgetInfo item) {
        if (item != null && !(item instanceof PackageGroup)) {
            this.activity.returnResult(item);
        } else {
            AlertDialog.Builder builder = new MessageDialogBuilder(this.activity);
            if (item == null) {
                String title = this.activity.getString(StringResources.pick_widget_title);
                // With a device key, the text passed on gets " for " and the name saved under
                // "<key>_name" in preferences, falling back to the key itself. For key "k1" with
                // no saved name, the text is title + " for k1".
                builder.u(!TextUtils.isEmpty(this.activity.deviceKey)
                        ? title + " for " + BaseApplication.getPrefs(this.activity).getString(String.format("%s_name", this.activity.deviceKey), this.activity.deviceKey) : title);
                this.adapter = new ItemListAdapter(this.activity, 0, this.activity.getWidgets());
            } else {
                PackageGroup group = (PackageGroup) item;
                // A one-entry group skips its own list and returns that entry at once.
                if (group.getItems().size() == 1) {
                    this.activity.returnResult((WidgetInfo) group.getItems().get(0));
                    return;
                }
                builder.u(item.getLabel());
                this.adapter = new ItemListAdapter(this.activity, 0, group.getItems());
            }
            builder.setAdapter(this.adapter, new ItemClickListener());
            // Only the top list passes true, which is what makes its cancel finish the activity.
            builder.setOnCancelListener(new CancelListener(item == null));
            (this.dialog = builder.a()).show();
        }
    }
}
