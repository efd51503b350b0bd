/*
 * Shows an EventNotificationFragment inside a dialog that cannot be cancelled, for creating or
 * editing one event notification. Companion.show stores the id under the "_id" argument, shows the
 * dialog synchronously, and adds the child fragment with a copy of those arguments.
 * onAttachFragment keeps a reference to that child, so onClick can read its event id and ask it to
 * save. An id of -1 gets Cancel and OK buttons; any other id, or no arguments at all, gets Delete
 * and Close. Every dismissal clears the pending notification kept on
 * EventNotificationFragment.Companion.
 */
package app.dravaza.notif;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.alrovik.moon.android.R;

import dev.raltelio.Loggable;
import dev.raltelio.ui.BaseDialogFragment;

import app.ui.MessageDialogBuilder;

/**
 * A dialog for configuring an event notification.
 *
 */
public final class EventNotifDialog extends BaseDialogFragment implements View.OnClickListener {
    /**
     * Null until the child fragment attaches; each use checks for null first.
     */
    @Nullable
    private EventNotificationFragment eventFragment;

    public EventNotifDialog() {
        super();
    }

    /**
     * Remember the child fragment that edits the event, for later reference.
     */
    @Override
    public void onAttachFragment(@NonNull final Fragment childFragment) {
        super.onAttachFragment(childFragment);
        // Other child fragment types are ignored, so only an EventNotificationFragment is stored
        // here.
        if (childFragment instanceof EventNotificationFragment) this.eventFragment = (EventNotificationFragment) childFragment;
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final var view = super.onCreateView(inflater, container, savedInstanceState);
        if (Loggable.debugLogging) Log.d(Companion.getTag(), "onCreateView");

        // This has turned into an app-owned mini-activity.  We don't need or want the popup/dismiss
        // behavior very typical of dialogs.
        setCancelable(false);

        setTitleRes(R.string.event_config_title);
        final var binding = this.getBinding();
        if (binding != null) {
            final var args = getArguments();
            // Only an explicit -1 counts as a new event; missing arguments fall into the edit
            // layout. For example, show(activity, -1) gives Cancel and OK, while show(activity, 5)
            // gives Delete and Close.
            if (args != null && args.getInt("_id", -1) == -1) {
                binding.buttons.neutralButton.setVisibility(View.GONE);
                binding.buttons.negativeButton.setOnClickListener(this);
                binding.buttons.negativeText.setText(R.string.cancel);
                binding.buttons.positiveText.setText(R.string.ok);
            } else {
                binding.buttons.neutralButton.setOnClickListener(this);
                binding.buttons.neutralText.setText(R.string.delete);
                binding.buttons.negativeButton.setVisibility(View.GONE);
                binding.buttons.positiveText.setText(R.string.close);
            }
            binding.buttons.positiveButton.setOnClickListener(this);
        }
        return view;
    }

    @Override
    public void onClick(final View view) {
        // Boxing the id lets a null view take the same path as the checks below. A null view or an
        // unknown id matches no branch and does nothing.
        final var id = view != null ? view.getId() : null;
        if (id == null || id != R.id.neutral_button) {
            if (id == null || id != R.id.negative_button) {
                if (id != null && id == R.id.positive_button) {
                    // A new event must be saved successfully before the dialog closes
                    final var fragment = this.eventFragment;
                    // Only a new event (id -1) is saved here, and a false result from
                    // saveNotification keeps the dialog open. An existing event just closes.
                    if (fragment != null && fragment.getEventId() == -1) {
                        if (!fragment.saveNotification()) return;
                    }
                    dismiss();
                }
            } else {
                // Cancel path: if the child already holds a row id other than -1, that row's alarm
                // channel is removed before closing.
                final var fragment = this.eventFragment;
                if (fragment != null) {
                    final var rowId = fragment.getEventId();
                    if (rowId != -1) {
                        EventNotification.Companion.removeAlarmChannel(this.requireContext(), rowId);
                    }
                }
                dismiss();
            }
        } else {
            // Neutral = delete
            final var activity = requireActivity();

            // Delete first asks for confirmation. Only the confirm button removes the channel and
            // closes; cancel leaves this dialog open.
            new MessageDialogBuilder(activity)
                    .setMessage(getString(R.string.delete_alarm_confirm))
                    .setPositiveButton(R.string.delete, (dialog, which) -> {
                        // delete requested
                        final var fragment = this.eventFragment;
                        if (fragment != null) {
                            final var rowId = fragment.getEventId();
                            EventNotification.Companion.removeAlarmChannel(this.requireContext(), rowId);
                        }
                        dismiss();
                    })
                    // cancel: do nothing
                    .setNegativeButton(R.string.cancel, null).show();
        }
    }

    @Override
    public void onDismiss(@NonNull final DialogInterface dialog) {
        super.onDismiss(dialog);
        // Resets the pending notification to null whichever button closed the dialog.
        EventNotificationFragment.Companion.setPendingNotification(null);
    }

    public static final class Companion extends Loggable {
        /**
         * @param id ID of the event to be edited, or -1 for a new one
         */
        public static final void show(@NonNull final FragmentActivity activity, final int id) {
            final var dialog = new EventNotifDialog();
            BaseDialogFragment.Companion.dismissAll(activity, "onPause");

            final var arguments = new Bundle(1);
            arguments.putInt("_id", id);
            dialog.setArguments(arguments);

            // showNow commits at once, so the dialog's child fragment manager and content
            // container exist before the child fragment is added below.
            dialog.showNow(activity.getSupportFragmentManager(), EventNotifDialog.Companion.getTag());

            Fragment fragment = new EventNotificationFragment();
            // The child gets its own copy of the arguments, so it sees the same "_id" value
            // without sharing the dialog's Bundle object.
            fragment.setArguments(new Bundle(dialog.getArguments()));
            var fragmentTransaction = dialog.getChildFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content, fragment).commit();
        }
    }
    public final static Companion Companion = new Companion();
}
