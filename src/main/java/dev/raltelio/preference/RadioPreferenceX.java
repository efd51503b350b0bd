package dev.raltelio.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceViewHolder;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import com.alrovik.moon.android.R;

/*
 * Implement single-selection behavior.
 */
@SuppressWarnings("unused")
public class RadioPreferenceX extends CheckBoxPreference {

    /**
     * Links to siblings. The set keeps one entry each even if onParentChanged runs again.
     */
    private final Set linkedPreferences = new HashSet();

    public RadioPreferenceX(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public RadioPreferenceX(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RadioPreferenceX(Context context) {
        super(context);
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);

        // Also notify any associated radio buttons.  (If this switch is off and the user switches this one on,
        // the other switch should go off.  Otherwise, nothing should happen.)
        if (checked) {
            // Siblings receive false, which does not iterate, so this stops after one level.
            Iterator iterator = linkedPreferences.iterator();

            while (iterator.hasNext()) {
                Object linked = iterator.next();
                ((RadioPreferenceX) linked).setChecked(false);
            }
        }
    }


    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        View widget = holder.findViewById(android.R.id.checkbox);
        CompoundButton checkBox = widget instanceof CompoundButton ? (CompoundButton) widget : null;
        if (checkBox != null) {
            checkBox.setButtonDrawable(R.drawable.radioButton);
        }

        super.onBindViewHolder(holder);
    }

    @Override
    protected void onClick() {
        // Clicking never leaves a radio button unchecked; an unchecked one asks its change
        // listener first, as the base click handling does.
        if (!isChecked()) super.onClick();
    }

    @Override
    public void onParentChanged(Preference preference, boolean linked) {
        super.onParentChanged(preference, linked);

        // Link this preference with each sibling RadioPreferenceX in the parent group,
        // in both directions.
        if (preference instanceof PreferenceGroup) {
            PreferenceGroup parent = (PreferenceGroup) preference;
            // CPD-OFF
            for (int index = parent.getPreferenceCount() - 1; -1 < index; --index) {  // CPD-ON
                Preference child = parent.getPreference(index);
                // Skips itself, otherwise checking would immediately uncheck it.
                if ((child instanceof RadioPreferenceX) && child != this) {
                    linkedPreferences.add(child);
                    ((RadioPreferenceX) child).linkedPreferences.add(this);
                }
            }
        }

    }
}
