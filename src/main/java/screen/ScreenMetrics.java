/*
 * Reads the display's pixel size once from the resources' DisplayMetrics into final fields, so a
 * rotation after from() is not reflected; call from() again for the new orientation.
 */
package screen;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Size of the display in pixels, in the current orientation.
 */
public final class ScreenMetrics {
    private final int width;
    private final int height;

    private ScreenMetrics(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static ScreenMetrics from(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new ScreenMetrics(metrics.widthPixels, metrics.heightPixels);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
