/*
 * Checks that a dialog_buttons view holds the positive, negative and neutral button containers and
 * their labels, and keeps all six as public fields. bind looks them up in a fixed order and throws
 * on the first one that is absent, so a binding never exists with a null field.
 */
package databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alrovik.moon.android.R;

/**
 * Binding for layout dialog_buttons: positive, negative and neutral buttons, each with its label.
 */
public final class DialogButtonsBinding implements ViewBinding {
    private final LinearLayout root;
    /**
     * Each button is a LinearLayout container; its label is a separate TextView inside the same
     * root.
     */
    public final LinearLayout positiveButton;
    public final TextView positiveText;
    public final LinearLayout negativeButton;
    public final TextView negativeText;
    public final LinearLayout neutralButton;
    public final TextView neutralText;

    private DialogButtonsBinding(LinearLayout root, LinearLayout positiveButton, TextView positiveText,
                                 LinearLayout negativeButton, TextView negativeText,
                                 LinearLayout neutralButton, TextView neutralText) {
        this.root = root;
        this.positiveButton = positiveButton;
        this.positiveText = positiveText;
        this.negativeButton = negativeButton;
        this.negativeText = negativeText;
        this.neutralButton = neutralButton;
        this.neutralText = neutralText;
    }

    @Override
    public LinearLayout getRoot() {
        return root;
    }

    /**
     * Lookups run positive, negative, then neutral, each container before its text; id always
     * holds the id currently being looked up, so the final exception names the first missing view.
     */
    public static DialogButtonsBinding bind(View rootView) {
        int id = R.id.positive_button;
        // findChildViewById searches the root's children and their descendants, not the root view
        // itself.
        LinearLayout positiveButton = ViewBindings.findChildViewById(rootView, id);
        if (positiveButton != null) {
            id = R.id.positive_text;
            TextView positiveText = ViewBindings.findChildViewById(rootView, id);
            if (positiveText != null) {
                id = R.id.negative_button;
                LinearLayout negativeButton = ViewBindings.findChildViewById(rootView, id);
                if (negativeButton != null) {
                    id = R.id.negative_text;
                    TextView negativeText = ViewBindings.findChildViewById(rootView, id);
                    if (negativeText != null) {
                        id = R.id.neutral_button;
                        LinearLayout neutralButton = ViewBindings.findChildViewById(rootView, id);
                        if (neutralButton != null) {
                            id = R.id.neutral_text;
                            TextView neutralText = ViewBindings.findChildViewById(rootView, id);
                            if (neutralText != null) {
                                // rootView is cast to LinearLayout; a root of another type fails
                                // here with ClassCastException rather than the
                                // NullPointerException below.
                                return new DialogButtonsBinding((LinearLayout) rootView,
                                        positiveButton, positiveText, negativeButton, negativeText,
                                        neutralButton, neutralText);
                            }
                        }
                    }
                }
            }
        }
        // Reached only when a lookup returned null; getResourceName turns the int id into its full
        // resource name for the message.
        throw new NullPointerException("Missing required view with ID: "
                .concat(rootView.getResources().getResourceName(id)));
    }
}
