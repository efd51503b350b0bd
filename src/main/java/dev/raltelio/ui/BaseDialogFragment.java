/*
 * Base dialog fragment whose view is an inflated DialogBinding layout and whose title text lives
 * in that layout's title bar. When made non-cancelable, it installs a key listener that cancels
 * the dialog when the back key is released. On dismissal it calls the hosting activity's public
 * onResume by reflection through the Companion helpers. Those helpers can also dismiss every such
 * dialog in the activity's fragment manager before calling a named method. Title calls made before
 * onCreateView do nothing, because the binding is still null.
 */
package dev.raltelio.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import databinding.DialogBinding;
import databinding.TitleBarBinding;
import dev.raltelio.BaseApplication;

public class BaseDialogFragment extends DialogFragment {
    public static final Companion Companion = new Companion();
    /**
     * Reference to BaseApplication.debugState; only its enabled flag is read, to decide whether
     * reflection failures are logged.
     */
    private static final BaseApplication.LoggingConfig debugFlags = BaseApplication.debugState;
    private DialogBinding binding;

    public static final BaseApplication.LoggingConfig getDebugFlags() {
        return debugFlags;
    }

    // Cancels the dialog when the back key is released
    private static final boolean handleBackKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
        // Only the release of the back key counts; the press and every other key return false,
        // which leaves them to the dialog's default handling.
        if (keyCode != KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_UP) {
            return false;
        }
        dialogInterface.cancel();
        return true;
    }

    @Override // androidx.fragment.app.DialogFragment
    public void setCancelable(boolean value) {
        super.setCancelable(value);
        // Both branches act only on an existing dialog; if this is called before onCreateDialog,
        // only the flag passed to super changes and no key listener is set or cleared.
        if (value) {
            Dialog dialog = getDialog();
            if (dialog != null) {
                dialog.setOnKeyListener(null);
                return;
            }
            return;
        }
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override // android.content.DialogInterface.OnKeyListener
                public final boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                    return handleBackKey(dialogInterface, keyCode, keyEvent);
                }
            });
        }
    }

    public final DialogBinding getBinding() {
        return this.binding;
    }

    public final void setTitleRes(int newTitleResId) {
        CharSequence text = getText(newTitleResId);
        setTitle(text);
    }

    public final void setTitle(CharSequence title) {
        DialogBinding dialogBinding = this.binding;
        TitleBarBinding titleBar;
        TextView textView;
        // Resolves to null when the view is not yet inflated or the layout has no title bar, which
        // makes the call a no-op.
        if (dialogBinding != null && (titleBar = dialogBinding.titleBar) != null) {
            textView = titleBar.titleText;
        } else {
            textView = null;
        }
        if (textView != null) {
            textView.setText(title);
        }
    }

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The container is not passed, so the layout is inflated without a parent; the binding is
        // kept for getBinding and setTitle.
        DialogBinding inflate = DialogBinding.inflate(inflater);
        this.binding = inflate;
        return inflate != null ? inflate.getRoot() : null;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Companion companion = Companion;
        // requireActivity throws IllegalStateException if the fragment is no longer attached when
        // the dismissal arrives.
        FragmentActivity activity = requireActivity();
        companion.invokeActivityMethod(activity, "onResume");
    }

    @Override // androidx.fragment.app.DialogFragment
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The layout supplies its own title bar.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Dismisses every dialog of this kind the activity shows, then calls the named activity
         * method, as a new dialog is about to cover the activity.
         */
        public final void dismissAll(FragmentActivity activity, String methodName) {
            // getFragments lists only fragments added directly to this manager, so dialogs held in
            // child fragment managers are not dismissed.
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof BaseDialogFragment) {
                    ((BaseDialogFragment) fragment).dismiss();
                }
            }
            invokeActivityMethod(activity, methodName);
        }

        public final void invokeActivityMethod(Activity activity, String methodName) {
            if (activity.isFinishing()) {
                return;
            }
            try {
                // getMethod finds only public methods, here with no arguments, so the activity
                // class must declare the named method public. A missing method, or one that
                // throws, ends in the catch below.
                activity.getClass().getMethod(methodName).invoke(activity);
            } catch (Exception e) {
                // Failures are otherwise swallowed; they are logged only when debug logging is on.
                if (BaseDialogFragment.getDebugFlags().enabled) {
                    Log.w("UEDialogFragment", "Failed to invoke activity." + methodName, e);
                }
            }
        }
    }
}
