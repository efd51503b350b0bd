/*
 * Edits one signed coordinate as an unsigned number with a hemisphere label beside it. It is a
 * latitude when hemisphere is 0 and a longitude otherwise. The value is kept as signed text in the
 * parent and persisted as a string, while getText gives the edit dialog only the magnitude and
 * callChangeListener restores the sign from the stored value before saving. In the bound row the
 * summary shows the magnitude. When c0() is true, the label becomes a tappable two-way selector
 * whose click negates the value through the parent's change listener, bypassing this class's sign
 * restore.
 */
package name.raltelio.common.preference;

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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceViewHolder;

import name.raltelio.common.AppSettings;
import name.raltelio.common.res.DimenResIds;
import name.raltelio.common.res.FormatResIds;
import name.raltelio.common.res.IntegerResIds;
import name.raltelio.common.res.StringRes;
import name.raltelio.common.res.StyleableResIds;
import name.raltelio.common.res.TextStyleResIds;

public class CoordinatePreference extends EditTextPreference {

  static private final AppSettings.DebugFlags debugFlags = AppSettings.debugFlags;

  private Resources resources;

  /**
   * Width 1 adds no padding; the precision is FormatResIds.coordinateDecimals, so every value
   * written or shown with this format has that fixed number of decimals.
   */
  public static final String coordinateFormat = "%1." + FormatResIds.coordinateDecimals + "f";

  /**
   * Read from the coordinatePreferenceType attribute, defaulting to 0; 0 selects the 90 limit and
   * north/south labels, any other value the 180 limit and east/west labels.
   */
  public int hemisphere;

  private void init(Context context, AttributeSet attrs) {
    resources = context.getResources();
    n1(StringRes.coordinatePrompt);
    if (attrs != null) {
      TypedArray a = context.obtainStyledAttributes(attrs, StyleableResIds.coordinatePreference, 0, 0);
      hemisphere = a.getInteger(StyleableResIds.coordinatePreferenceType, 0);
      a.recycle();
    }

    // Unsigned decimal input; the sign comes from the hemisphere selector
    setOnBindEditTextListener(editText -> {
      // No signed flag is set, so the keyboard offers no minus key.
      editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
      // Select all to make editing easier
      editText.selectAll();
    });
  }

  public void setDoubleValue(double x) {
    setFloatValue((float)x);
  }

  public void setFloatValue(float x) {
    // A NaN current coordinate never compares equal, so unparsable stored text is always replaced;
    // an equal value skips both the rewrite and the g0 call.
    if (x != getCoordinate()) {
      // Locale.ROOT keeps '.' as the decimal separator so getCoordinate's Float.parseFloat can
      // read the text back.
      setText(String.format(Locale.ROOT, coordinateFormat, x));
      g0();
    }
  }

  @Override
  protected float getPersistedFloat(float defaultValue) {
    try {
      // persistCoordinate stores a string, so the parent's float read throws ClassCastException
      // for those values; the fallback parses the string, e.g. "-33.9" gives -33.9, and returns
      // defaultValue when it won't parse.
      return super.getPersistedFloat(defaultValue);
    }
    catch (ClassCastException e) {
      String val = getPersistedString(Float.toString(defaultValue));
      try {
        return Float.parseFloat(val);
      }
      catch (Exception ignore) {
        return defaultValue;
      }
    }
  }

  @Override
  public boolean callChangeListener(Object newValue) {
    if (debugFlags.enabled)
      Log.d("CoordinatePreference", "callChangeListener "+newValue);

    String stringValue = (String) newValue;

    float f;
    try {
      f = Float.valueOf(stringValue);
      // Clamp to the maximum for latitude or longitude.
      f = Math.min(hemisphere == 0 ? 90f : 180f, f);

      // Keep the sign of the current value.
      float currentValue = getPersistedFloat(0);
      // A stored 0 carries no sign, so the sign comes from the integer default latitude or
      // longitude resource instead.
      if (currentValue == 0) {
        currentValue = hemisphere == 0 ?
            resources.getInteger(IntegerResIds.defaultLatitude) :
            resources.getInteger(IntegerResIds.defaultLongitude);
      }
      // Example: stored -74.0 for a longitude and input "12.5" give f = -12.5 and newValue
      // "-12.5".
      if (currentValue < 0)
        f *= -1;

      newValue = Float.toString(f);
    }
    catch (Exception e) {
      AppSettings.makeToast(getContext(), StringRes.invalidCoordinate , Toast.LENGTH_LONG).show();
      // An unparsable entry shows the toast and falls back to the stored value, and the listener
      // below is still asked.
      f = getPersistedFloat(0);
    }

    // A veto from the parent's listener leaves both the stored and shown values unchanged.
    if (!super.callChangeListener(newValue))
      return false;

    // The value is saved as a string only when d0() is true, while setFloatValue updates the shown
    // text either way.
    if (d0())
      persistCoordinate(f);
    setFloatValue(f);

    return false; // The value is persisted here, not by the caller
  }

  @Override
  public void onBindViewHolder(PreferenceViewHolder holder) {
    super.onBindViewHolder(holder);

    if (debugFlags.enabled)
      Log.v("CoordinatePreference", "onBindViewHolder");

    TextView summary = (TextView)holder.findViewById(android.R.id.summary);

    boolean showHemisphere = false;
    float c = getCoordinate();
    // NaN means the text is missing or unparsable; the summary is hidden then.
    if (Float.isNaN(c)) {
      summary.setVisibility(View.GONE);
    }
    else {
      summary.setText(String.format(coordinateFormat, Math.abs(c)));
      summary.setVisibility(View.VISIBLE);
      showHemisphere = c0();
    }

    TextView widget = new TextView(getContext());

    SpannableStringBuilder sb = new SpannableStringBuilder();
    // Without the selector only the label matching the sign is added; zero and NaN make neither
    // comparison true, so they get an empty label.
    if ((c > 0) | showHemisphere) {
      if (this.hemisphere == 0) // Latitude
        sb.append(resources.getString(StringRes.north));
      else
        sb.append(resources.getString(StringRes.east));
    }
    if (showHemisphere) {
      // This span is set before " | " is appended, so it covers only the first label and the
      // separator keeps the default style.
      int textStyleResId = c > 0 ? TextStyleResIds.highlighted : TextStyleResIds.normal;
      sb.setSpan(
          new TextAppearanceSpan(getContext(), textStyleResId),
          0, sb.length(), 0);
      sb.append(" | ");
    }
    // Start of the second label, so its span covers just that text.
    int start = sb.length();
    if ((c < 0) | showHemisphere) {
      if (this.hemisphere == 0)
        sb.append(resources.getString(StringRes.south));
      else
        sb.append(resources.getString(StringRes.west));
    }
    if (showHemisphere) {
      // Example: latitude -12.5 in selector mode reads "N | S" with S highlighted; at 0 both
      // labels use the normal style.
      int textStyleResId = c >= 0 ? TextStyleResIds.normal : TextStyleResIds.highlighted;
      sb.setSpan(new TextAppearanceSpan(getContext(), textStyleResId),
          start, sb.length(), 0);
      // Show the selector at bottom center
      widget.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
      widget.setPadding(0, 0, 0, resources.getDimensionPixelSize(DimenResIds.hemisphereBottomPadding));
    }
    else {
      sb.setSpan(
          new TextAppearanceSpan(getContext(), TextStyleResIds.normal),
          0, sb.length(), 0);
      // Show the label at bottom and end
      widget.setGravity(Gravity.BOTTOM | Gravity.END);
      widget.setPadding(
          resources.getDimensionPixelSize(DimenResIds.hemisphereSidePadding),
          0,
          resources.getDimensionPixelSize(DimenResIds.hemisphereSidePadding),
          resources.getDimensionPixelSize(DimenResIds.hemisphereBottomPadding));
    }
    widget.setText(sb);
    if (showHemisphere) {
      // Only the two-way selector reacts to taps; a plain label clears any listener left from an
      // earlier bind.
      widget.setOnClickListener(view -> onHemisphereClicked(view));
    }
    else {
      widget.setOnClickListener(null);
    }

    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        resources.getDimensionPixelSize(DimenResIds.hemisphereWidth),
        LinearLayout.LayoutParams.MATCH_PARENT);
    LinearLayout layout = (LinearLayout)holder.findViewById(android.R.id.widget_frame);
    // Removing earlier children keeps a re-bound row from stacking a second label.
    layout.removeAllViews();
    layout.addView(widget, lp);
    layout.setVisibility(View.VISIBLE);
  }

  private void onHemisphereClicked(View hemisphereView) {
    if (debugFlags.enabled)
      Log.d("CoordinatePreference", "hemisphereView.onClicked");

    // Example: 45.0 becomes -45.0 and the string "-45.0" goes to the listener.
    float f = -getCoordinate();
    String s = Float.toString(f);
    // The parent's listener is called directly because this class's override would take the sign
    // from the stored value and undo the flip.
    if (super.callChangeListener(s))
      setFloatValue(f);
  }

  @Override
  public String getText() {
    float c = getCoordinate();
    // Gives the edit dialog the unsigned magnitude, or null when no number is held; the signed
    // text stays in the parent.
    return Float.isNaN(c) ? null : String.format(coordinateFormat, Math.abs(c));
  }

  public float getCoordinate() {
    try {
      // Reads the parent's signed text, not the overridden getText, which drops the sign.
      return Float.parseFloat(super.getText());
    }
    catch (Exception ignore) {
      return Float.NaN;
    }
  }

  @Override
  public void onSetInitialValue(Object defaultValue) {
    // The XML default is ignored; the stored value, or 0 when none, seeds the text in the same
    // fixed format that setFloatValue uses.
    super.onSetInitialValue(String.format(Locale.ROOT, coordinateFormat, getPersistedFloat(0f)));
  }

  protected boolean persistCoordinate(float value) {
    // Stored as a string, which is why getPersistedFloat carries a string fallback.
    return persistString(Float.toString(value));
  }

  public CoordinatePreference(Context context) {
    super(context);
    // Each constructor runs init after the parent, so resources and hemisphere are set before any
    // binding.
    init(context, null);
  }

  public CoordinatePreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs);
  }

  public CoordinatePreference(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context, attrs);
  }

  public CoordinatePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    init(context, attrs);
  }

}
