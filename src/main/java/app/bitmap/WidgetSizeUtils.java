/*
 * Reports an app widget's size from the options AppWidgetManager holds for it. The
 * getAppWidgetOptions method is looked up once by reflection in the static block. When that method
 * is absent, or a dimension is zero or negative, defaultSize is used for that dimension. Landscape
 * pairs the maximum width with the minimum height, and portrait pairs the minimum width with the
 * maximum height.
 */
package app.bitmap;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;

import dev.raltelio.BaseApplication;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class WidgetSizeUtils {
    private static final String TAG = "WidgetSize";
    private static final BaseApplication.LoggingConfig log = BaseApplication.debugState;
    /**
     * Public and mutable; it is read at each call, so changes affect later results.
     */
    public static int defaultSize = 240;
    private static Method appWidgetOptionsMethod;

    static {
        try {
            appWidgetOptionsMethod =
                    AppWidgetManager.class.getMethod("getAppWidgetOptions", int.class);
        } catch (NoSuchMethodException e) { }
    }

    public static Point getWidgetSize(Context context, AppWidgetManager mgr, int id) {
        Configuration config = context.getResources().getConfiguration();

        Point result = new Point(defaultSize, defaultSize);
        if (appWidgetOptionsMethod == null) {
            android.util.Log.w(TAG, "no AWM options");
            return result;
        }

        try {
            Bundle options = (Bundle) appWidgetOptionsMethod.invoke(mgr, id);

            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                result.x = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
                result.y = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
            } else {
                result.x = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
                result.y = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
            }

            if (result.x <= 0) result.x = defaultSize;
            if (result.y <= 0) result.y = defaultSize;
            if (log.enabled) android.util.Log.v(TAG, "getSize returning " + result);
        } catch (InvocationTargetException | IllegalAccessException e) {
            // An invocation failure leaves both dimensions at defaultSize, since the fields are
            // set only after invoke returns.
            android.util.Log.e(TAG, "unexpected " + e);
        }

        return result;
    }
}
