/*
 * Lightens surface colours in proportion to elevation. The constructor reads the enable flag and
 * colours from theme attributes. applyElevation composites only when overlays are enabled and the
 * colour's opaque form equals the surface colour. The overlay is layered over an opaque copy of
 * the colour, with a faint tint added when a tint exists, and the original alpha is restored at
 * the end.
 */
package ui.elevation;

import android.content.Context;
import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

import com.alrovik.moon.android.R;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.resources.MaterialAttributes;

public class ElevationOverlay {

    /**
     * Works out to an alpha of 5 out of 255, used for the tint layer.
     */
    private static final int MIN_ALPHA = (int) Math.round(255 * 0.02);

    private final boolean enabled;
    private final int overlayColor;
    private final int tintColor;
    private final int surfaceColor;
    private final float density;

    public ElevationOverlay(Context context) {
        this(
                MaterialAttributes.resolveBoolean(context, R.attr.elevationOverlayEnabled, false),
                MaterialColors.getColor(context, R.attr.elevationOverlayColor, 0),
                MaterialColors.getColor(context, R.attr.elevationOverlayAccentColor, 0),
                MaterialColors.getColor(context, R.attr.colorSurface, 0),
                context.getResources().getDisplayMetrics().density);
    }

    public ElevationOverlay(
            boolean enabled,
            int overlayColor,
            int tintColor,
            int surfaceColor,
            float density) {
        this.enabled = enabled;
        this.overlayColor = overlayColor;
        this.tintColor = tintColor;
        this.surfaceColor = surfaceColor;
        this.density = density;
    }

    public int compositeOverlay(int color, float elevation) {

        float alphaFraction = calculateOverlayAlpha(elevation);
        int originalAlpha = Color.alpha(color);
        // Blending happens on an opaque copy so that the result's alpha can be set back to the
        // caller's.
        color = ColorUtils.setAlphaComponent(color, 255);

        int colorWithOverlay = MaterialColors.layer(color, overlayColor, alphaFraction);

        if (alphaFraction > 0 && tintColor != Color.TRANSPARENT) {
            colorWithOverlay = MaterialColors.layer(colorWithOverlay, ColorUtils.setAlphaComponent(tintColor, MIN_ALPHA));
        }

        return ColorUtils.setAlphaComponent(colorWithOverlay, originalAlpha);
    }

    public int applyElevation(int color, float elevation) {
        return (enabled && isSurfaceColor(color)) ? compositeOverlay(color, elevation) : color;
    }

    public float calculateOverlayAlpha(float elevation) {
        // Returns 0 for a non-positive density, so the overlay vanishes rather than dividing by
        // zero.
        if (density <= 0 || elevation <= 0) {
            return 0f;
        }

        // (4.5·ln(1 + dp) + 2) %, capped at 1. Example: elevation 8 px at density 2 gives dp 4, ln
        // 5 ≈ 1.609, and 9.24 %, or 0.0924.
        float alphaValue = 4.5f * (float) Math.log1p(elevation / density) + 2.0f;
        alphaValue = alphaValue / 100f;

        return Math.min(alphaValue, 1.0f);
    }

    private boolean isSurfaceColor(int color) {
        return ColorUtils.setAlphaComponent(color, 255) == surfaceColor;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
