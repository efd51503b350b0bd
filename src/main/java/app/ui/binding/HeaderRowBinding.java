/*
 * Binds a header row by finding its one required label view under the given root and keeping it,
 * with the root cast to RelativeLayout; if the label is absent, it throws a NullPointerException
 * carrying the label id's resource name.
 */
package app.ui.binding;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import com.alrovik.moon.android.R;

public final class HeaderRowBinding
{
    private final RelativeLayout root;
    public final TextView label;

    private HeaderRowBinding(RelativeLayout root, TextView label) 
    {
      this.root = root;
      this.label = label;
    }

    public static HeaderRowBinding bind(View rootView)
    {
        int id;
        missingId: 
        {
            id = R.id.label;
            TextView label = ViewBindings.findChildViewById(rootView, id);
            if (label != null) 
            {
                return new HeaderRowBinding((RelativeLayout) rootView, label);
            }
            // Reached only when the label lookup returned null.
            break missingId;
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
