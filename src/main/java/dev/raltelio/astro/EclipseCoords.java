/*
 * A 2D point whose distance from the origin can be read and rescaled without changing its
 * direction.
 */
package dev.raltelio.astro;

import android.graphics.PointF;

public final class EclipseCoords extends PointF {
    public EclipseCoords(float x, float y) {
        super(x, y);
    }

    public final float getRadius() {
        return (float) Math.hypot(x, y);
    }

    public final void setRadius(float radius) {
        float current = getRadius();
        // At the origin there is no direction to keep, so the point stays as it is instead of
        // dividing by zero.
        if (current == 0) return;
        x *= radius / current;
        y *= radius / current;
    }
}
