/*
 * Wraps an inflated dialog_frame view so callers reach its title bar, button row and footer
 * through typed fields instead of their own lookups. inflate builds the view tree and passes it to
 * bind, which finds the three parts among the root's children and their descendants and wraps each
 * in its own binding. bind either returns a complete binding or throws, naming the first view it
 * could not find.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alrovik.moon.android.R;

/**
 * Binding for layout dialog_frame: title bar, content container, button row and footer. The
 * footer starts hidden.
 */
public final class DialogBinding implements ViewBinding {
    private final LinearLayout root;
    public final TitleBarBinding titleBar;
    public final DialogButtonsBinding buttons;
    public final DialogFooterBinding footer;

    private DialogBinding(LinearLayout root, TitleBarBinding titleBar,
                          DialogButtonsBinding buttons, DialogFooterBinding footer) {
        this.root = root;
        this.titleBar = titleBar;
        this.buttons = buttons;
        this.footer = footer;
    }

    @Override
    public LinearLayout getRoot() {
        return root;
    }

    /**
     * Inflates with a null parent and attachToParent false, so the root gets no layout params from
     * a container; the caller must attach getRoot() itself.
     */
    public static DialogBinding inflate(LayoutInflater inflater) {
        return bind(inflater.inflate(R.layout.dialog_frame, null, false));
    }

    public static DialogBinding bind(View rootView) {
        // id is reassigned before each lookup so the exception below names the view that was
        // missing; for example, a layout without buttons reports R.id.buttons, and the footer is
        // then never looked up.
        int id = R.id.title_bar;
        View titleBar = ViewBindings.findChildViewById(rootView, id);
        if (titleBar != null) {
            id = R.id.buttons;
            View buttons = ViewBindings.findChildViewById(rootView, id);
            if (buttons != null) {
                id = R.id.footer;
                View footer = ViewBindings.findChildViewById(rootView, id);
                if (footer != null) {
                    // Each child binding's bind throws in the same way if its own views are
                    // missing.
                    return new DialogBinding((LinearLayout) rootView, TitleBarBinding.bind(titleBar),
                            DialogButtonsBinding.bind(buttons), DialogFooterBinding.bind(footer));
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: "
                .concat(rootView.getResources().getResourceName(id)));
    }
}
