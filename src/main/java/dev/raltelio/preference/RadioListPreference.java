package dev.raltelio.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceViewHolder;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import kotlin.jvm.internal.DefaultConstructorMarker;

import com.alrovik.moon.android.R;
import app.bitmap.ThemeUtils;

/**
 * Implement single-selection behavior.
 */
@SuppressWarnings("unused")
public class RadioListPreference extends MultiSelectListPreference {
    public static final Companion Companion = new Companion(null);

    private CompoundButton checkBox;
    /**
     * Last checked state set, restored whenever a view is bound.
     */
    private Boolean pendingChecked;
    private Preference.OnPreferenceClickListener clickListener;

    /**
     * Sibling RadioListPreferences in the same parent, linked both ways. The set ignores repeat
     * links.
     */
    private final Set linkedPreferences;

    // -- CONSTRUCTORS --

    /**
     * Constructor that is called when inflating a preference from XML. This is called
     * when a preference is being inflated and the default style attribute has not been specified.
     *
     * @param context The Context this is associated with, where the customized style exists.
     * @param attrs   The attributes of the XML tag that is inflating the preference.
     */
    public RadioListPreference(Context context, AttributeSet attrs) {
        // Mask bit 4 makes the style come from the theme rather than from defStyle.
        this(context, attrs, 0, 4, null);
    }

    public RadioListPreference(Context context, AttributeSet attrs, int defStyle, int defaultsMask, DefaultConstructorMarker marker) {
        // Uses radioPreferenceStyle from the theme, falling back to checkBoxPreferenceStyle.
        this(context, attrs, (defaultsMask & 4) != 0
                ? ThemeUtils.resolveThemeAttr(context, R.attr.radioPreferenceStyle, android.R.attr.checkBoxPreferenceStyle)
                : defStyle);
    }

    public RadioListPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.linkedPreferences = new HashSet();
    }

    // -- EVENT HANDLERS --

    /**
     * Remember a {@link Preference.OnPreferenceClickListener} to call instead of {@link #onClick()}.
     */
    @Override public void setOnPreferenceClickListener(Preference.OnPreferenceClickListener listener) {
        // Kept here instead of passed to super, so onClick decides whether the click is consumed.
        clickListener = listener;
    }

    /** Remember which {@link View} has the check state. */
    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        View widget = holder.findViewById(android.R.id.checkbox);
        checkBox = widget instanceof CompoundButton ? (CompoundButton) widget : null;

        if (checkBox != null) {
            checkBox.setButtonDrawable(R.drawable.radioButton);
        }

        // Restore checked state.
        if (pendingChecked != null && checkBox != null) {
            checkBox.setChecked(Boolean.TRUE.equals(pendingChecked));
        }

        // Intercept the click so we can keep the box checked.
        if (checkBox != null) {
            // After a tap on the button this either runs onClick (when no values are selected) or
            // checks it again, so a tap does not leave it cleared.
            checkBox.setOnClickListener((view) -> onCheckBoxClicked(this, view));
        }

        super.onBindViewHolder(holder);
    }

    private static final void onCheckBoxClicked(RadioListPreference radioPreference, View view) {
        if (radioPreference.getValues().isEmpty()) {
            radioPreference.onClick();
        } else {
            radioPreference.setChecked(true);
        }
    }

    /**
     * Unless the click listener consumes the click, check this preference.
     */
    @Override
    protected void onClick() {
        boolean consumed = false;
        // A consumed click skips both checking and the base handling.
        if (clickListener != null) consumed = clickListener.onPreferenceClick(this);
        if (!consumed) {
            setChecked(true);
            super.onClick();
        }
    }

    // -- LOGIC --

    /**
     * Remember which other {@link RadioListPreference}s are linked to this one.
     */
    @Override
    public void onParentChanged(Preference preference, boolean linked) {
        super.onParentChanged(preference, linked);

        // Link this preference with each sibling RadioListPreference in the parent group,
        // in both directions.
        if (preference instanceof PreferenceGroup) {
            PreferenceGroup parent = (PreferenceGroup) preference;
            // CPD-OFF
            for (int index = parent.getPreferenceCount() - 1; -1 < index; --index) {
                // CPD-ON
                Preference child = parent.getPreference(index);

                // Excluding itself matters: a self-link would uncheck this one as soon as it is
                // checked.
                if (child instanceof RadioListPreference && child != this) {
                    linkedPreferences.add(child);
                    ((RadioListPreference) child).linkedPreferences.add(this);
                }
            }
        }
    }

    /**
     * @return true if the widget is checked, false if it is not.
     */
    public final boolean isChecked() {
        if (checkBox != null) {
            return checkBox.isChecked();
        }

        // False when unbound and never set.
        return pendingChecked != null? pendingChecked : false;
    }

    /**
     * Update the checked state and notify listeners.
     *
     * @param checked {@code true} to check the checkbox, {@code false} to uncheck it
     */
    public final void setChecked(boolean checked) {
        // Remember the checked state until a View is bound.
        if (checkBox == null) {
            pendingChecked = checked;
        } else {
            if (checkBox != null) checkBox.setChecked(checked);

            pendingChecked = checked;
        }

        // Report the change to the listener.
        notifyChanged();

        // Update any associated radio buttons.  (If this switch is off and the user switches this one on,
        // the other switch should go off.  Otherwise, nothing should happen.)
        if (checked) {
            // Siblings are set to false, which does not walk links again, so the recursion stops
            // after one level.
            Iterator iterator = linkedPreferences.iterator();

            while (iterator.hasNext()) {
                Object linked = iterator.next();
                ((RadioListPreference) linked).setChecked(false);
            }
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
