package name.raltelio.common.astro;

import android.graphics.PointF;

/**
 * PointF that also keeps track of its distance from the origin
 */
public final class EclipseCoords extends PointF {
    public EclipseCoords(float x, float y) {
        super(x, y);
        length = (float) Math.hypot(x, y);
    }

    public final float getLength() {
        return length;
    }

    private float length;
    /**
     * Scales x and y by len / length, so direction holds; e.g. (3, 4) with length 5 set to 10
     * becomes (6, 8).
     */
    public final void setLength(float len) {
        // scale to the given length, keeping the direction unchanged
        if (length == 0) return;
        x *= len / length;
        y *= len / length;
        length = len;
    }
}
