/*
 * Hosts the eclipse notification settings inside a dialog that cannot be cancelled and has a
 * single Close button. Companion.show first dismisses other BaseDialogFragment dialogs. It then
 * shows this dialog synchronously and puts an EclipseNotifSettings fragment into the dialog's
 * content container. When the dialog goes away, onDismiss asks EclipseNotifier to refresh its
 * notification, so settings changed in the child fragment take effect.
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
 * A dialog for selecting eclipse notification types.<br></br>
 * (This kinda behaves like a separate activity, not a modal dialog. Bleh.)
 *
 */
public final class EclipseNotifDialog extends BaseDialogFragment {
    /**
     * Shared application logging settings; view creation is logged only while its enabled flag is
     * set.
     */
    @NonNull
    private static final BaseApplication.LoggingConfig debugFlags = BaseApplication.debugState;
    private static boolean visible;

    public EclipseNotifDialog() {
        super();
    }

    public static final void setVisible(final boolean visible) {
        EclipseNotifDialog.visible = visible;
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final var view = super.onCreateView(inflater, container, savedInstanceState);
        if (debugFlags.enabled) Log.d("EclipseNotifDialog", "onCreateView");

        // This has turned into an app-owned mini-activity.  We don't need or want the popup/dismiss
        // behavior very typical of dialogs.
        setCancelable(false);

        setTitleRes(R.string.eclipse_notif_options_title);
        final var binding = getBinding();
        // With a null binding the buttons keep the base class setup. Otherwise the negative button
        // is hidden and the positive button becomes Close, which only dismisses.
        if (binding != null) {
            binding.buttons.negativeButton.setVisibility(View.GONE);
            binding.buttons.positiveButton.setOnClickListener(v -> dismiss());
            binding.buttons.positiveText.setText(R.string.close);
        }
        return view;
    }

    /** Refresh all eclipse notifications when closing dialog */
    @Override
    public void onDismiss(@NonNull final DialogInterface dialog) {
        super.onDismiss(dialog);
        final var context = getContext();
        // getContext returns null once the fragment is detached, so the refresh is skipped in that
        // case instead of failing.
        if (context != null) {
            EclipseNotifier.Companion.refreshNotification(context);
        }
    }

    public static final class Companion {
        public static final void show(@NonNull final AppCompatActivity activity) {
            final var fragment = new EclipseNotifDialog();
            BaseDialogFragment.Companion.dismissAll(activity, "onPause");

            // showNow commits at once, so the dialog and its child fragment manager exist before
            // the settings fragment replaces the content container below.
            fragment.showNow(activity.getSupportFragmentManager(), "EclipseNotifDialog");

            var fragmentTransaction = fragment.getChildFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content, new EclipseNotifSettings()).commit();

            EclipseNotifDialog.setVisible(false);
        }
    }
    public final static Companion Companion = new Companion();
}
