/*
 * Binds the place details dialog layout, whose root is a GridLayout holding eight required
 * TextViews. bind checks those children under the given root in a fixed order and returns an
 * object holding them with the root cast; the first absent id becomes a resource name in a
 * NullPointerException. inflate builds the layout first and then calls bind on the result.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import com.alrovik.moon.android.R;

/**
 * Views of the place details dialog layout
 */
public final class PlaceDetailsDialogBinding
{
    private final GridLayout root;
    public final TextView center;
    public final TextView centerLabel;
    public final TextView diameter;
    public final TextView diameterLabel;
    public final TextView origin;
    public final TextView originLabel;
    public final TextView type;
    public final TextView typeLabel;

    private PlaceDetailsDialogBinding(GridLayout root, TextView center, TextView centerLabel, 
        TextView diameter, TextView diameterLabel, TextView origin, TextView originLabel, 
        TextView type, TextView typeLabel) 
    {
      this.root = root;
      this.center = center;
      this.centerLabel = centerLabel;
      this.diameter = diameter;
      this.diameterLabel = diameterLabel;
      this.origin = origin;
      this.originLabel = originLabel;
      this.type = type;
      this.typeLabel = typeLabel;
    }

    /**
     * Returns the view bind received, already typed as GridLayout by the cast in bind.
     */
    public GridLayout getRoot() 
    {
      return root;
    }

    /**
     * Example: if diameter_label is absent, then center, center_label and diameter have passed, id
     * holds R.id.diameter_label, and its resource name ends the error message.
     */
    public static PlaceDetailsDialogBinding bind(View rootView) 
    {
      int id;
      missingId: {
        id = R.id.center;
        TextView center = ViewBindings.findChildViewById(rootView, id);
        if (center != null) 
        {
          id = R.id.center_label;
          TextView centerLabel = ViewBindings.findChildViewById(rootView, id);
          if (centerLabel != null) 
          {
            id = R.id.diameter;
            TextView diameter = ViewBindings.findChildViewById(rootView, id);
            if (diameter != null) 
            {
              id = R.id.diameter_label;
              TextView diameterLabel = ViewBindings.findChildViewById(rootView, id);
              if (diameterLabel != null) 
              {
                id = R.id.origin;
                TextView origin = ViewBindings.findChildViewById(rootView, id);
                if (origin != null) 
                {
                  id = R.id.origin_label;
                  TextView originLabel = ViewBindings.findChildViewById(rootView, id);
                  if (originLabel != null) 
                  {
                    id = R.id.type;
                    TextView type = ViewBindings.findChildViewById(rootView, id);
                    if (type != null) 
                    {
                      id = R.id.type_label;
                      TextView typeLabel = ViewBindings.findChildViewById(rootView, id);
                      if (typeLabel != null) 
                      {
                        // A root that is not a GridLayout fails here with ClassCastException,
                        // after all eight lookups have succeeded.
                        return new PlaceDetailsDialogBinding((GridLayout) rootView, center, 
                            centerLabel, diameter, diameterLabel, origin, originLabel, type, 
                            typeLabel);
                      }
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

    public static PlaceDetailsDialogBinding inflate(LayoutInflater inflater) 
    {
      return inflate(inflater, null, false);
    }

    /**
     * Here root is the optional parent ViewGroup and the boolean parent decides whether to attach;
     * parent true with a null root throws NullPointerException at addView.
     */
    public static PlaceDetailsDialogBinding inflate(LayoutInflater inflater, ViewGroup root,
        boolean parent) 
    {
        // Inflating with attach set to false returns the inflated view itself, which bind needs,
        // while root still supplies layout params.
        View view = inflater.inflate(R.layout.place_details_dialog, root, false);
        if (parent) 
        {
            root.addView(view);
        }
        return bind(view);
    }
}
