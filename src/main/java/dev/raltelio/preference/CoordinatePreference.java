/*
 * Edits one latitude or longitude as a preference, storing the signed value as text while the user
 * types only its magnitude. The dialog gets the absolute value from getText; callChangeListener
 * clamps the typed number, gives it the sign of the stored or default coordinate, and stores it
 * through setCoordinate. onBindViewHolder shows the magnitude as the summary and builds a
 * hemisphere label in the widget frame. While the preference is enabled and holds a valid value,
 * it shows both labels, and a click on them flips the sign.
 */
package dev.raltelio.preference;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;
import androidx.core.view.GravityCompat;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceViewHolder;

import dev.raltelio.BaseApplication;

import constants.LocationConstants;

import com.alrovik.moon.android.R;

public class CoordinatePreference extends EditTextPreference {

    private static final String TAG = "CoordinatePreference";

    private static final BaseApplication.LoggingConfig debugSettings = BaseApplication.debugState;

    /**
     * Fixed-point pattern with LocationConstants.DECIMAL_PLACES digits after the point; stored
     * strings are formatted with Locale.ROOT, and display calls use the default locale.
     */
    public static final String valueFormat = "%1." + LocationConstants.DECIMAL_PLACES + "f";

    /**
     * 0 selects latitude (north/south, limit 90); any other value selects longitude (east/west,
     * limit 180). It stays 0 when no attributes are given.
     */
    public int hemisphere;

    private Resources resources;

    @SuppressWarnings("unused")
    public CoordinatePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    @SuppressWarnings("unused")
    public CoordinatePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @SuppressWarnings("unused")
    public CoordinatePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    @SuppressWarnings("unused")
    public CoordinatePreference(Context context) {
        super(context);
        init(context, null);
    }

    private void init(Context context, AttributeSet attrs) {
        resources = context.getResources();

        setDialogMessage(R.string.coordinateDialogText);

        if (attrs != null) {
            final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CoordinatePreference, 0, 0);
            hemisphere = array.getInteger(R.styleable.CoordinatePreference_hemisphere, 0);
            array.recycle();
        }

        // The listener runs each time the dialog's EditText is bound, so the input type and the
        // full selection are reapplied on every open.
        setOnBindEditTextListener(CoordinatePreference::selectAllText);
    }

    private static void selectAllText(@NonNull EditText editText) {
        // There is no signed flag, so the keyboard offers no minus key; the sign comes from the
        // stored value or the hemisphere label instead.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        editText.selectAll();
    }

    @SuppressWarnings("unused")
    private void onHemisphereClicked(View hemisphereView) {
        if (debugSettings.enabled) Log.d(TAG, "hemisphereView.onClicked");
        // Negating zero gives -0.0, which compares equal to 0 in setCoordinate, so a zero
        // coordinate stays unchanged.
        float coordinate = -getCoordinate();
        // This calls the base listener check directly, skipping the override's clamping and sign
        // logic, because the value is already signed.
        if (super.callChangeListener(Float.toString(coordinate))) {
            setCoordinate(coordinate);
        }
    }

    @Override
    protected float getPersistedFloat(float defaultReturnValue) {
        try {
            return super.getPersistedFloat(defaultReturnValue);
        } catch (ClassCastException e) {
            String value = getPersistedString(Float.toString(defaultReturnValue));
            try {
                return Float.parseFloat(value);
            } catch (Exception e2) {
                return defaultReturnValue;
            }
        }
    }

    @Override
    @SuppressWarnings("SwitchIntDef")
    public void onBindViewHolder(@NonNull PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        if (debugSettings.enabled) Log.v(TAG, "onBindViewHolder");
        final TextView summary = (TextView) holder.findViewById(android.R.id.summary);
        float coordinate = getCoordinate();

        // True only for a valid coordinate on an enabled preference; it chooses between two
        // clickable labels and a single passive one.
        boolean isEstimate;
        if (Float.isNaN(coordinate)) {
            summary.setVisibility(View.GONE);
            isEstimate = false;
        } else {
            summary.setText(String.format(valueFormat, Math.abs(coordinate)));
            summary.setVisibility(View.VISIBLE);
            isEstimate = isEnabled();
        }

        final TextView extras = new TextView(getContext());
        final SpannableStringBuilder labels = new SpannableStringBuilder();
        // With isEstimate, both labels appear: for latitude -33.5 that is N styled unselected,
        // then " | ", then S styled selected. Otherwise only the label matching the sign appears,
        // and none for zero or NaN, since both comparisons are false.
        if (coordinate > 0 | isEstimate) {
            if (hemisphere == 0) {
                labels.append(resources.getString(R.string.north));
            } else {
                labels.append(resources.getString(R.string.east));
            }
        }
        if (isEstimate) {
            // Color the hemisphere label based on sign.
            @StyleRes int color = coordinate > 0 ? R.style.selectedLabel : R.style.unselectedLabel;
            labels.setSpan(new TextAppearanceSpan(getContext(), color), 0, labels.length(), 0);
            labels.append(" | ");
        }
        // This marks the start of the negative label, so its span covers only that text.
        final int indexBeforeAbs = labels.length();
        if (isEstimate | (coordinate < 0)) {
            if (hemisphere == 0) {
                labels.append(resources.getString(R.string.south));
            } else {
                labels.append(resources.getString(R.string.west));
            }
        }
        if (isEstimate) {
            // Color the negative hemisphere label based on sign.
            @StyleRes int color = coordinate >= 0 ? R.style.unselectedLabel : R.style.selectedLabel;
            labels.setSpan(new TextAppearanceSpan(getContext(), color), indexBeforeAbs, labels.length(), 0);
            extras.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
            extras.setPadding(0, 0, 0, resources.getDimensionPixelSize(R.dimen.labelPaddingBottom));
        } else {
            labels.setSpan(new TextAppearanceSpan(getContext(), R.style.unselectedLabel), 0, labels.length(), 0);
            extras.setGravity(Gravity.BOTTOM|GravityCompat.END);
            extras.setPadding(resources.getDimensionPixelSize(R.dimen.labelPaddingSide), 0,
                    resources.getDimensionPixelSize(R.dimen.labelPaddingSide),
                    resources.getDimensionPixelSize(R.dimen.labelPaddingBottom));
        }
        extras.setText(labels);
        if (isEstimate) {
            extras.setOnClickListener(this::onHemisphereClicked);
        } else {
            extras.setOnClickListener(null);
        }

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                resources.getDimensionPixelSize(R.dimen.labelWidth), ViewGroup.LayoutParams.MATCH_PARENT);
        final LinearLayout widgetFrame = (LinearLayout) holder.findViewById(android.R.id.widget_frame);
        // Clearing first keeps repeated binds from stacking label views in the recycled frame.
        widgetFrame.removeAllViews();
        widgetFrame.addView(extras, layoutParams);
        widgetFrame.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean callChangeListener(@Nullable Object newValue) {
        if (debugSettings.enabled) Log.d(TAG, "callChangeListener " + newValue);
        // The edited text came from getText and has no sign, so the parsed value is a magnitude.
        String value = (String) newValue;
        float coordinate;
        try {
            float editValue = Float.valueOf(value);
            // Only the upper bound is applied: latitude 95 becomes 90, and longitude 200 becomes
            // 180.
            coordinate = hemisphere == 0
                    ? Math.min(90, editValue)
                    : Math.min(180, editValue);
            float preferenceDefault = getPersistedFloat(0);
            // A stored 0, which is also the result when nothing is stored, carries no sign, so the
            // resource default decides it. For example, stored -33.5 with typed 95 yields -90.
            if (preferenceDefault == 0) {
                preferenceDefault = hemisphere == 0
                        ? resources.getInteger(R.integer.defaultLatitude)
                        : resources.getInteger(R.integer.defaultLongitude);
            }
            if (preferenceDefault < 0) coordinate *= -1;
            newValue = Float.toString(coordinate);
        } catch (Exception invalidInput) {
            BaseApplication.makeToast(getContext(), R.string.invalid_coordinate,
                    Toast.LENGTH_LONG).show();
            // After a parse failure, the coordinate falls back to the currently stored value,
            // after a toast.
            coordinate = getPersistedFloat(0);
        }
        // Sets the signed coordinate only when the listener agrees, persisting it when isPersistent(), never the
        // raw edited text.
        if (super.callChangeListener(newValue)) {
            setCoordinate(coordinate);
        }
        return false;  // Don't do any more processing in DialogPreference.
    }

    @Nullable
    @Override
    public String getText() {
        // Reformat the stored value with a fixed number of decimal places.
        float coordinate = getCoordinate();
        // Returning null leaves the dialog field empty when the stored text does not parse.
        if (Float.isNaN(coordinate)) return null;

        return String.format(valueFormat, Math.abs(coordinate));
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        // The XML default is ignored: the stored float, or 0 when none exists, is reformatted with
        // Locale.ROOT and passed to the base class as its fallback text.
        super.onSetInitialValue(String.format(Locale.ROOT, valueFormat, getPersistedFloat(0)));
    }

    /**
     * Instead of getText(), get the coordinate as a float.
     * Return NaN if no valid coordinate exists.
     */
    public float getCoordinate() {
        try {
            // This reads the base class's stored text, not the unsigned text from the getText
            // override, so the sign is kept.
            return Float.parseFloat(super.getText());
        } catch (Exception e) {
            return Float.NaN;
        }
    }

    protected boolean persistCoordinate(float coordinate) {
        // Float.toString keeps the sign and is read back by getCoordinate and by the string
        // fallback in getPersistedFloat.
        return persistString(Float.toString(coordinate));
    }

    /**
     * Convenience method to set the widget with a double-precision value.
     */
    @SuppressWarnings("unused")
    public void setCoordinateFromDouble(double coordinate) {
        // Narrowing to float keeps only about seven significant digits.
        setCoordinate((float) coordinate);
    }

    /** Set the widget to a new value. Does not trigger onPreferenceChanged. */
    public void setCoordinate(float newValue) {
        // Equal values skip both the write and the refresh.
        if (newValue != getCoordinate()) {
            setText(String.format(Locale.ROOT, valueFormat, newValue));
            // This rebinds the row, so the summary and the hemisphere labels show the new value.
            notifyChanged();
        }
    }
}
