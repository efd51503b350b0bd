/*
 * Helpers for Android bitmaps: a usability check, resolving a theme color attribute to a color
 * int, and copying a GL framebuffer region into an ARGB bitmap. readPixels works synchronously on
 * the calling thread, which needs a current GL context. It hands its result to the callback once,
 * or null when memory runs out.
 */
package globe.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.TypedValue;

import kotlin.jvm.internal.Intrinsics;

import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public final class BitmapUtils {
    public static final BitmapUtils INSTANCE = new BitmapUtils();

    private BitmapUtils() {
    }

    public static final boolean isUsable(Bitmap bitmap) {
        return bitmap != null && !bitmap.isRecycled();
    }

    public final int resolveColor(Context context, int attr) {
        Intrinsics.checkNotNullParameter(context, "context");
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(attr, typedValue, true);
        // A resourceId of 0 means the attribute held an inline value such as a literal color, so
        // its data is returned as is; otherwise the referenced color resource is looked up, with
        // the theme passed only above API level M.
        if (typedValue.resourceId == 0) {
            return typedValue.data;
        }
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.M ? context.getResources().getColor(typedValue.resourceId, context.getTheme()) : context.getResources().getColor(typedValue.resourceId);
    }

    public abstract static class BitmapCallback {
        public abstract void onBitmap(Bitmap bitmap);
    }

    public final void readPixels(GL10 gl, int width, int height, BitmapCallback listener) {
        Intrinsics.checkNotNullParameter(gl, "gl");
        Intrinsics.checkNotNullParameter(listener, "listener");
        // width and height shrink on each retry while sourceWidth keeps the row stride of the
        // original full-size read.
        int pixelCount = width * height;
        int sourceWidth = width;
        Bitmap bitmap = null;
        int[] pixels;
        int step;
        try {
            pixels = new int[pixelCount];
            IntBuffer buffer = IntBuffer.wrap(pixels);
            buffer.position(0);
            gl.glReadPixels(0, 0, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buffer);
            step = 1;
        } catch (OutOfMemoryError e) {
            listener.onBitmap(null);
            return;
        }
        // on low memory, retry at half the resolution each time
        while (step <= 8) {
            try {
                int[] converted = new int[width * height];
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        int pixel = pixels[row * step * sourceWidth + col * step];
                        // flip vertically and swap the red and blue channels
                        converted[(height - row - 1) * width + col] = (pixel & -16711936) | ((pixel << 16) & 16711680) | ((pixel >> 16) & 255);
                    }
                }
                bitmap = Bitmap.createBitmap(converted, width, height, Bitmap.Config.ARGB_8888);
                break;
            } catch (OutOfMemoryError e) {
                step *= 2;
                width /= 2;
                height /= 2;
            }
        }
        listener.onBitmap(bitmap);
    }
}
