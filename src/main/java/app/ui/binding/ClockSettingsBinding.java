/*
 * Binds a clock settings layout: bind takes an already inflated root view, finds nine required
 * child views under it and keeps them, with the root cast to RelativeLayout, in public final
 * fields with typed access. The lookups run in a fixed order, and the first view that is absent
 * stops the search; its id becomes a resource name in a NullPointerException message.
 */
package app.ui.binding;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBindings;

import com.alrovik.moon.android.R;

import dev.raltelio.ui.DigitalClock;

public final class ClockSettingsBinding
{
    /**
     * The same object as the view passed to bind, held as a RelativeLayout.
     */
    private final RelativeLayout root;
    public final SwitchCompat alarmEnabled;
    public final TextView amPm;
    public final DigitalClock digitalClock;
    public final View divider;
    public final TextView event;
    public final TextView next;
    public final TextView time;
    public final TextView zone;
    public final TextView zoneDisabled;

    private ClockSettingsBinding(RelativeLayout root, SwitchCompat alarmEnabled, TextView amPm, 
            DigitalClock digitalClock, View divider, TextView event, TextView next, TextView time, 
            TextView zone, TextView zoneDisabled) 
    {
        this.root = root;
        this.alarmEnabled = alarmEnabled;
        this.amPm = amPm;
        this.digitalClock = digitalClock;
        this.divider = divider;
        this.event = event;
        this.next = next;
        this.time = time;
        this.zone = zone;
        this.zoneDisabled = zoneDisabled;
    }

    /**
     * Each lookup sets id before calling findChildViewById, so when a check fails, id still names
     * the absent view. For example, if zone is missing, every earlier lookup succeeded and id
     * holds R.id.zone. A view of the wrong class fails with ClassCastException at its assignment
     * instead.
     */
    public static ClockSettingsBinding bind(View rootView) 
    {
        int id;
        // The labeled block lets a failure at any nesting depth leave through one exit and reach
        // the shared error code below.
        missingId: 
        {
            id = R.id.alarm_enabled;
            SwitchCompat alarmEnabled = ViewBindings.findChildViewById(rootView, id);
            if (alarmEnabled != null) 
            {
                id = R.id.am_pm;
                TextView amPm = ViewBindings.findChildViewById(rootView, id);
                if (amPm != null) 
                {
                    id = R.id.digital_clock;
                    DigitalClock digitalClock = ViewBindings.findChildViewById(rootView, id);
                    if (digitalClock != null) 
                    {
                        id = R.id.divider;
                        View divider = ViewBindings.findChildViewById(rootView, id);
                        if (divider != null) 
                        {
                            id = R.id.event;
                            TextView event = ViewBindings.findChildViewById(rootView, id);
                            if (event != null) 
                            {
                                id = R.id.next;
                                TextView next = ViewBindings.findChildViewById(rootView, id);
                                if (next != null) 
                                {
                                    id = R.id.time;
                                    TextView time = ViewBindings.findChildViewById(rootView, id);
                                    if (time != null) 
                                    {
                                        id = R.id.zone;
                                        TextView zone = ViewBindings.findChildViewById(rootView, id);
                                        if (zone != null) 
                                        {
                                            id = R.id.zone_disabled;
                                            TextView zoneDisabled = ViewBindings.findChildViewById(rootView, id);
                                            if (zoneDisabled != null) 
                                            {
                                                // Reached only when all nine views were found; the
                                                // cast throws ClassCastException if the root passed
                                                // in is not a RelativeLayout.
                                                return new ClockSettingsBinding((RelativeLayout) rootView, alarmEnabled, 
                                                        amPm, digitalClock, divider, event, next, 
                                                        time, zone, zoneDisabled);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Control arrives here only after some lookup returned null, because full success
            // returns from inside the block.
            break missingId;
        }
        // getResourceName turns the numeric id into its package:type/name form, so the message
        // names the missing view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
      }
}
