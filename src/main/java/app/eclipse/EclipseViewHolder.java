/*
 * Fills one eclipse row: the date range, a spanned description with the title, percentage, peak
 * time and a visibility window, and a preview image. The image comes from a per-eclipse LiveData
 * observed with the fragment's view lifecycle owner. Each bind removes the previous image observer
 * before adding a new one, so a recycled row shows only its current eclipse's image. Clicking a
 * row publishes that eclipse through the view model's current-eclipse value, and the theme's text
 * colors are read once, when the holder is created.
 */
package app.eclipse;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.text.style.BulletSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.RecyclerView;

import app.bitmap.MiscUtils;
import app.moonphase.Eclipse;

import com.alrovik.moon.android.R;

import java.util.Objects;

import kotlin.Function;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.FunctionAdapter;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.math.MathKt;

public final class EclipseViewHolder extends RecyclerView.ViewHolder {

  public static final Companion Companion = new Companion(null);

  @NonNull private final View itemView;
  @NonNull private final EclipseViewModel viewModel;
  @NonNull private final LifecycleOwner lifecycleOwner;
  @NonNull private final Resources resources;
  /**
   * The DateUtils flags are computed once per holder from the screen-size booleans.
   */
  private final int dateRangeFlags;
  private int primaryTextColor;
  private int secondaryTextColor;
  @Nullable private LiveData imageData;
  @Nullable private Observer imageObserver;

  public EclipseViewHolder(@NonNull View view,  @NonNull EclipseViewModel viewModel,  @NonNull LifecycleOwner lifecycleOwner) {
    super(view);
    this.itemView = view;
    this.viewModel = viewModel;
    this.lifecycleOwner = lifecycleOwner;
    this.resources = this.itemView.getContext().getResources();
    this.dateRangeFlags = Companion.paddingFor(this.resources);
    // These defaults, 0xFFFFFFFF and 0xFF808080, are kept when the theme does not resolve an
    // attribute.
    this.primaryTextColor = -1;
    this.secondaryTextColor = -8355712;
    TypedArray array = this.itemView.getContext().getTheme()
            .obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary, android.R.attr.textColorSecondary});
    try {
      // Indices 0 and 1 follow the order of the attributes in the requested array.
      this.primaryTextColor = array.getColor(0, this.primaryTextColor);
      this.secondaryTextColor = array.getColor(1, this.secondaryTextColor);
    } finally {
      // Recycling in finally returns the TypedArray even if getColor throws.
      array.recycle();
    }
  }

  private static void onItemClick(EclipseViewHolder holder, Eclipse eclipse, View view) {
    // Writes the clicked eclipse into the view model's current-eclipse value for its observers.
    holder.viewModel.getCurrentEclipse().setValue(eclipse);
  }

  private CharSequence buildDescription(Eclipse eclipse) {
    SpannableStringBuilder builder = new SpannableStringBuilder();
    int titleRes;
    // Total is checked before partial, so an eclipse that reports both is titled as total.
    if (eclipse.isTotal()) {
      titleRes = R.string.total_lunar_eclipse;
    } else if (eclipse.isPartial()) {
      titleRes = R.string.partial_lunar_eclipse;
    } else {
      titleRes = R.string.penumbral_eclipse;
    }

    builder.append(this.resources.getString(titleRes));
    // The primary color covers only the title, which is the text appended so far.
    builder.setSpan(new ForegroundColorSpan(this.primaryTextColor), 0, builder.length(), 0);
    if (titleRes == R.string.partial_lunar_eclipse) {
      builder.append(' ');
      // Rounding and then capping at 99 keeps a partial eclipse from reading 100%: an
      // umbraFraction of 0.996 rounds to 100 and is shown as 99.
      builder.append(this.resources.getString(R.string.parentheses, this.resources.getString(R.string.partial_percent, Math.min(99L, MathKt.roundToLong(eclipse.umbraFraction * 100)))));
    } else if (titleRes == R.string.penumbral_eclipse) {
      builder.append(' ');
      // The penumbral percentage is capped at 100 instead: 1.004 rounds to 100 and stays 100.
      builder.append(this.resources.getString(R.string.parentheses, this.resources.getString(R.string.penumbral_percent, Math.min(100L, MathKt.roundToLong(eclipse.penumbraFraction * 100)))));
    }

    builder.append('\n');
    int bulletPadding = this.resources.getDimensionPixelOffset(R.dimen.eclipse_list_bullet_padding);
    // peakStart marks where the peak line begins, so that a bullet span can cover just that line.
    int peakStart = builder.length();
    builder.append(this.resources.getString(R.string.eclipse_peak, this.resources.getString(R.string.maximum_eclipse), DateUtils.formatDateTime(itemView.getContext(), MiscUtils.roundToUnit(eclipse.timeMillis, 60L), DateUtils.FORMAT_SHOW_TIME)));
    Pair pair = viewModel.computeEclipseTimes(eclipse);
    // Without a time pair, the peak line gets no bullet and no visibility line is added.
    if (pair != null) {
      builder.setSpan(new BulletSpan(bulletPadding), peakStart, builder.length(), 0);
      builder.append('\n');
      int offStart = builder.length();
      // A window is shown only when the first time is before the second; equal or reversed times
      // show the not-visible text in the secondary color.
      if (((Number)pair.getFirst()).longValue() < ((Number)pair.getSecond()).longValue()) {
        builder.append(this.resources.getString(R.string.eclipse_visible
                , DateUtils.formatDateTime(this.itemView.getContext(), ((Number)pair.getFirst()).longValue(), DateUtils.FORMAT_SHOW_TIME)
                , DateUtils.formatDateTime(this.itemView.getContext(), ((Number)pair.getSecond()).longValue(), DateUtils.FORMAT_SHOW_TIME)));
      } else {
        builder.append(this.resources.getString(R.string.not_visible_long));
        builder.setSpan(new ForegroundColorSpan(this.secondaryTextColor), offStart, builder.length(), 0);
      }

      // Both visibility branches get the same bullet as the peak line.
      builder.setSpan(new BulletSpan(bulletPadding), offStart, builder.length(), 0);
    }

    return builder;
  }

  public final View bind(@Nullable Eclipse eclipse) {
    View root = this.itemView;
    if (eclipse == null) {
      // A null eclipse returns the row without changing it.
      return root;
    } else {
      // The tag is the Julian day that findPositionById searches for. The date line spans
      // timeMillis ± totalHalfWindow, with each end passed through roundToUnit, is formatted with
      // dateRangeFlags and is then capitalized.
      root.setTag(eclipse.getJulianDay());
      ((TextView)root.findViewById(R.id.date))
              .setText(MiscUtils.capitalize(DateUtils.formatDateRange(root.getContext()
                      , MiscUtils.roundToUnit(eclipse.timeMillis - eclipse.totalHalfWindow, 60L)
                      , MiscUtils.roundToUnit(eclipse.timeMillis + eclipse.totalHalfWindow, 60L)
                      , this.dateRangeFlags)));
      ((TextView)root.findViewById(R.id.description)).setText(this.buildDescription(eclipse));

      if (this.imageData != null) {
        // Detaching the previous observer stops an image loaded for an earlier eclipse from
        // landing on this recycled row.
        this.imageData.removeObserver(this.imageObserver);
      }
      this.imageData = this.viewModel.getEclipseImage(eclipse);
      this.imageObserver = new FunctionObserver(new PreviewImageBinder(root));
      // The observer is tied to the view lifecycle owner, so LiveData removes it when that owner
      // is destroyed; a value that is already set is delivered once the owner is started.
      this.imageData.observe(lifecycleOwner, this.imageObserver);
      // The listener captures this bind's eclipse and replaces the previous one.
      root.setOnClickListener(v-> onItemClick(this, eclipse, v));

      return root;
    }
  }

  public static final int paddingFor(Resources resources) {
    // A static entry point that forwards to Companion.
    return Companion.paddingFor(resources);
  }

  public static final class Companion {
      private Companion() {
      }

      // DateUtils format flags for the date range, chosen by screen size
      public final int paddingFor( Resources resources) {
          // Small screens get an abbreviated month, wide screens get the weekday, and others get
          // only date and year; is_small is checked first, so it wins when both are set.
          final int shown = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR;
          return resources.getBoolean(R.bool.is_small) ? shown | DateUtils.FORMAT_ABBREV_MONTH
                  : (resources.getBoolean(R.bool.is_wide) ? shown | DateUtils.FORMAT_SHOW_WEEKDAY : shown);
      }

      public Companion(DefaultConstructorMarker constructorMarker) {
          this();
      }
  }

  /**
   * Adapts a Function1 to a LiveData Observer, with equality and hashing taken from the wrapped
   * function.
   */
  private static final class FunctionObserver implements Observer, FunctionAdapter {
      @NonNull private final Function1 function;

      FunctionObserver( Function1 function) {
          Objects.requireNonNull(function);
          this.function = function;
      }

      @NonNull
      @Override
      public final Function getFunctionDelegate() {
          return this.function;
      }

      @Override
      public final void onChanged(Object value) {
          this.function.invoke(value);
      }

      @Override
      public final boolean equals(@Nullable Object other) {
          // The other object must be both an Observer and a FunctionAdapter, and then the
          // delegates are compared with null-safe equality.
          if (other instanceof Observer && other instanceof FunctionAdapter) {
              FunctionAdapter adapter = (FunctionAdapter) other;
              return Intrinsics.areEqual(this.getFunctionDelegate(), adapter.getFunctionDelegate());
          } else {
              return false;
          }
      }

      @Override
      public final int hashCode() {
          // The hash comes from the delegate, which keeps it consistent with equals.
          return getFunctionDelegate().hashCode();
      }
  }

  /**
   * Sets the emitted bitmap on the row's preview ImageView, where a null bitmap clears the image,
   * and returns Unit as Function1 requires.
   */
  private static final class PreviewImageBinder extends Lambda implements Function1 {
      final View view;

      PreviewImageBinder( View view) {
          super(1);
          this.view = view;
      }

      void setPreview( Bitmap bitmap) {
          ((ImageView)this.view.findViewById(R.id.preview)).setImageBitmap(bitmap);
      }

      @Override
      public Object invoke( Object bitmap) {
          this.setPreview((Bitmap) bitmap);
          return Unit.INSTANCE;
      }
  }
}
