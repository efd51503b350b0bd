/*
 * Binds the notification management screen: inflate creates the layout and hands its root to bind,
 * which finds the add button, empty-text view, list and four included rows under that root. The
 * two header rows and two enabled rows are each wrapped by their own binding's bind, so a child
 * missing inside a row raises that row binding's exception instead of this one's. divider and
 * scroller may be null; every other field is non-null once bind returns.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import com.alrovik.moon.android.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import dev.raltelio.ui.ScrollingOptionalListView;

public final class NotifMgmtFragmentBinding
{
    /**
     * Kept as a plain View, so bind accepts a root of any type without a cast.
     */
    private final View root;

    public final FloatingActionButton addButton;
    public final View divider;
    public final TextView emptyText;
    public final HeaderRowBinding eventHeader;
    public final ScrollingOptionalListView list;
    public final HeaderRowBinding ongoingHeader;
    public final EnabledRowBinding eclipseRow;
    public final EnabledRowBinding phaseRow;
    public final ScrollView scroller;

    private NotifMgmtFragmentBinding(View root, FloatingActionButton addButton, View divider, 
            TextView emptyText, HeaderRowBinding eventHeader, ScrollingOptionalListView list, 
            HeaderRowBinding ongoingHeader, EnabledRowBinding eclipseRow, 
            EnabledRowBinding phaseRow, ScrollView scroller) 
    {
      this.root = root;
      this.addButton = addButton;
      this.divider = divider;
      this.emptyText = emptyText;
      this.eventHeader = eventHeader;
      this.list = list;
      this.ongoingHeader = ongoingHeader;
      this.eclipseRow = eclipseRow;
      this.phaseRow = phaseRow;
      this.scroller = scroller;
    }

    public View getRoot() 
    {
      return root;
    }

    /**
     * The first required id not found ends the search and is reported by resource name;
     * android.R.id.empty and android.R.id.list are platform ids, not entries of the app's R class.
     */
    public static NotifMgmtFragmentBinding bind(View rootView) 
    {
      int id;
      missingId: 
      {
        id = R.id.add_btn;
        FloatingActionButton addButton = ViewBindings.findChildViewById(rootView, id);
        if (addButton != null) 
        {
          // divider and scroller are optional
          View divider = ViewBindings.findChildViewById(rootView, R.id.divider);
          // The optional lookups pass their id directly and leave id unchanged, so a failure
          // message can only name a required view.
          id = android.R.id.empty;
          TextView emptyText = ViewBindings.findChildViewById(rootView, id);
          if (emptyText != null) 
          {
            id = R.id.event_header;
            View eventHeader = ViewBindings.findChildViewById(rootView, id);
            if (eventHeader != null) 
            {
              // Binding the header here means a header without its label throws before the
              // remaining top-level views are checked.
              HeaderRowBinding binding_eventHeader = HeaderRowBinding.bind(eventHeader);
              id = android.R.id.list;
              ScrollingOptionalListView list = ViewBindings.findChildViewById(rootView, id);
              if (list != null) 
              {
                id = R.id.ongoing_header;
                View ongoingHeader = ViewBindings.findChildViewById(rootView, id);
                if (ongoingHeader != null) 
                {
                  HeaderRowBinding binding_ongoingHeader = HeaderRowBinding.bind(ongoingHeader);
                  id = R.id.row_eclipse;
                  View rowEclipse = ViewBindings.findChildViewById(rootView, id);
                  if (rowEclipse != null) 
                  {
                    EnabledRowBinding binding_rowEclipse = EnabledRowBinding.bind(rowEclipse);
                    id = R.id.row_phase;
                    View rowPhase = ViewBindings.findChildViewById(rootView, id);
                    if (rowPhase != null) 
                    {
                      EnabledRowBinding binding_rowPhase = EnabledRowBinding.bind(rowPhase);
                      ScrollView scroller = ViewBindings.findChildViewById(rootView, R.id.scroller);
                      return new NotifMgmtFragmentBinding(rootView, addButton, divider, 
                          emptyText, binding_eventHeader, list, binding_ongoingHeader, 
                          binding_rowEclipse, binding_rowPhase, scroller);
                    }
                  }
                }
              }
            }
          }
        }
        break missingId;
      }
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    public static NotifMgmtFragmentBinding inflate(LayoutInflater inflater) 
    {
      // Inflates without a parent, so the root gets no layout params from a container and is not
      // attached.
      return inflate(inflater, null, false);
    }

    public static NotifMgmtFragmentBinding inflate(LayoutInflater inflater, ViewGroup parent,
        boolean attachToParent) 
    {
      // Passing parent with attach set to false still lets the parent supply layout params, and
      // the inflated view itself comes back for bind; it is then added by hand. Passing
      // attachToParent as true with a null parent throws NullPointerException at addView.
      View root = inflater.inflate(R.layout.notif_mgmt_fragment, parent, false);
      if (attachToParent) 
      {
        parent.addView(root);
      }
      return bind(root);
    }
}
