/*
 * Looks up a dialog_footer view's close button, text and a third view and keeps them as public
 * fields. bind throws, naming the first absent view, so a binding always has all three.
 */
package databinding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alrovik.moon.android.R;

/**
 * Binding for layout dialog_footer: a text, an optional view and a close button.
 */
public final class DialogFooterBinding implements ViewBinding {
    private final LinearLayout root;
    public final Button closeButton;
    public final TextView footerText;
    /**
     * Typed as a plain View; bind still requires it to be present in the layout.
     */
    public final View optionalView;

    private DialogFooterBinding(LinearLayout root, Button closeButton, TextView footerText,
                                View optionalView) {
        this.root = root;
        this.closeButton = closeButton;
        this.footerText = footerText;
        this.optionalView = optionalView;
    }

    @Override
    public LinearLayout getRoot() {
        return root;
    }

    /**
     * Lookup order is close_button, footer_text, optional_view; id tracks the current lookup so
     * the exception names the first one missing.
     */
    public static DialogFooterBinding bind(View rootView) {
        int id = R.id.close_button;
        Button closeButton = ViewBindings.findChildViewById(rootView, id);
        if (closeButton != null) {
            id = R.id.footer_text;
            TextView footerText = ViewBindings.findChildViewById(rootView, id);
            if (footerText != null) {
                id = R.id.optional_view;
                View optionalView = ViewBindings.findChildViewById(rootView, id);
                if (optionalView != null) {
                    // The root must be a LinearLayout, or this cast throws.
                    return new DialogFooterBinding((LinearLayout) rootView, closeButton,
                            footerText, optionalView);
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: "
                .concat(rootView.getResources().getResourceName(id)));
    }
}
