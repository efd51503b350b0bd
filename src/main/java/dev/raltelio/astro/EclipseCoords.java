package dev.raltelio.astro;

import android.graphics.PointF;

public final class EclipseCoords extends PointF {
    private float radius;

    public EclipseCoords(float x, float y) {
        super(x, y);
        radius = (float) Math.hypot(x, y);
    }

    public final float getRadius() {
        return radius;
    }

    public final void setRadius(float radius) {
        // Scales both coordinates by new/old radius and keeps the direction, e.g. (3,4) with
        // radius 10 becomes (6,8).
        x *= radius / this.radius;
        y *= radius / this.radius;
        this.radius = radius;
    }
}
