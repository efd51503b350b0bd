/*
 * Wraps a dialog_title_bar view and its single title TextView, found among the root's descendants.
 */
package databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alrovik.moon.android.R;

/**
 * Binding for layout dialog_title_bar.
 */
public final class TitleBarBinding implements ViewBinding {
    private final LinearLayout root;
    public final TextView titleText;

    private TitleBarBinding(LinearLayout root, TextView titleText) {
        this.root = root;
        this.titleText = titleText;
    }

    @Override
    public LinearLayout getRoot() {
        return root;
    }

    /**
     * With one required view no id tracking is needed; a missing title_text throws with its
     * resource name, and a root that is not a LinearLayout fails the cast at the return.
     */
    public static TitleBarBinding bind(View rootView) {
        TextView titleText = ViewBindings.findChildViewById(rootView, R.id.title_text);
        if (titleText == null) {
            throw new NullPointerException("Missing required view with ID: "
                    .concat(rootView.getResources().getResourceName(R.id.title_text)));
        }
        return new TitleBarBinding((LinearLayout) rootView, titleText);
    }
}
