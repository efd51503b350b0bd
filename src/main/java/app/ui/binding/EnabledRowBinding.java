/*
 * Binds a row that holds a divider, a SwitchCompat and two text views: bind finds the four
 * required children under the given root in order and throws a NullPointerException naming the
 * first id it cannot find. NotifMgmtFragmentBinding calls bind once per included row, so each
 * search covers only that row's subtree.
 */
package app.ui.binding;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBindings;

import com.alrovik.moon.android.R;

public final class EnabledRowBinding
{
    private final RelativeLayout root;
    public final View divider;
    public final SwitchCompat enabled;
    public final TextView label;
    public final TextView summary;

    private EnabledRowBinding(RelativeLayout root, View divider, SwitchCompat enabled, 
            TextView label, TextView summary) 
    {
        this.root = root;
        this.divider = divider;
        this.enabled = enabled;
        this.label = label;
        this.summary = summary;
    }

    /**
     * id is set before every lookup, so it names the view being sought at the moment a check
     * fails.
     */
    public static EnabledRowBinding bind(View rootView) 
    {
        int id;
        missingId: 
        {
            id = R.id.divider;
            View divider = ViewBindings.findChildViewById(rootView, id);
            if (divider != null) 
            {
                id = R.id.enabled;
                SwitchCompat enabled = ViewBindings.findChildViewById(rootView, id);
                if (enabled != null) 
                {
                    id = R.id.label;
                    TextView label = ViewBindings.findChildViewById(rootView, id);
                    if (label != null) 
                    {
                        id = R.id.summary;
                        TextView summary = ViewBindings.findChildViewById(rootView, id);
                        if (summary != null) 
                        {
                            // The root is cast to RelativeLayout, so a row whose top view has
                            // another type fails here with ClassCastException.
                            return new EnabledRowBinding((RelativeLayout) rootView, divider, enabled, label, summary);
                        }
                    }
                }
            }
            break missingId;
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
