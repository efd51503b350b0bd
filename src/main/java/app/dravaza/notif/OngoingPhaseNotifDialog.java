/*
 * Hosts a PhaseNotifSettings fragment for the ongoing phase notification, in a dialog that cannot
 * be cancelled and whose only button is Close. Companion.show dismisses other BaseDialogFragment
 * dialogs and shows this one synchronously. It then adds the settings fragment to the dialog's
 * content container. On dismissal, OngoingPhaseNotifier refreshes the notification, provided the
 * fragment still has a context.
 */
package app.dravaza.notif;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.alrovik.moon.android.R;

import dev.raltelio.BaseApplication;
import dev.raltelio.ui.BaseDialogFragment;

/**
 * Allow user to configure ongoing notifications.
 *
 */
public final class OngoingPhaseNotifDialog extends BaseDialogFragment {
    /**
     * Shared application logging settings; view creation is logged only while its enabled flag is
     * set.
     */
    @org.jetbrains.annotations.NotNull
    private static final BaseApplication.LoggingConfig debugFlags = BaseApplication.debugState;
    private static boolean visible;

    public OngoingPhaseNotifDialog() {
        super();
    }

    public static final void setVisible(final boolean visible) {
        OngoingPhaseNotifDialog.visible = visible;
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final var view = super.onCreateView(inflater, container, savedInstanceState);
        if (debugFlags.enabled) Log.d("OngoingNotifDialog", "onCreateView");

        // This has turned into an app-owned mini-activity.  We don't need or want the popup/dismiss
        // behavior very typical of dialogs.
        setCancelable(false);
        setTitleRes(R.string.phase_notif_options_title);
        final var binding = getBinding();
        // With a null binding the base buttons stay as they were; otherwise only a Close button
        // that dismisses remains.
        if (binding != null) {
            binding.buttons.negativeButton.setVisibility(View.GONE);
            binding.buttons.positiveButton.setOnClickListener(v -> dismiss());
            binding.buttons.positiveText.setText(R.string.close);
        }
        return view;
    }

    @Override
    public void onDismiss(@NonNull final DialogInterface dialog) {
        super.onDismiss(dialog);
        final var context = getContext();
        // getContext is null once the fragment is detached, so no refresh happens then.
        if (context != null) {
            OngoingPhaseNotifier.Companion.refreshNotification(context);
        }
    }

    public static final class Companion {
        public static final void show(@NonNull final AppCompatActivity activity) {
            final var fragment = new OngoingPhaseNotifDialog();
            BaseDialogFragment.Companion.dismissAll(activity, "onPause");

            // showNow is needed so that the child fragment manager and content view exist before
            // the replace below is committed.
            fragment.showNow(activity.getSupportFragmentManager(), "OngoingNotifDialog");

            var fragmentTransaction = fragment.getChildFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content, new PhaseNotifSettings()).commit();
            OngoingPhaseNotifDialog.setVisible(false);
        }
    }
    public final static Companion Companion = new Companion();
}
