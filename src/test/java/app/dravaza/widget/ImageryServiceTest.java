/*
 * Runs the widget imagery service once on the test thread against one placed resizable widget. It
 * then checks that the service went to the foreground and left a moon picture in the bitmap file
 * cache at that widget's size.
 */
package app.dravaza.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;

import app.bitmap.BitmapFileCache;
import app.dravaza.widget2.WidgetViews;
import app.moon.MoonGraphics;

import com.alrovik.moon.pro.android.ResizableWidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageryServiceTest {
    @Test
    public void drawsThePicturesOfEveryPlacedWidgetInTheForeground() {
        Context context = RuntimeEnvironment.getApplication();
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(context, ResizableWidgetProvider.class);
        // Binding widget 5 in the shadow manager gives the service exactly one placed widget of
        // this provider to draw for.
        shadowOf(AppWidgetManager.getInstance(context)).addBoundWidget(5, info);
        Bundle size = new Bundle();
        // Minimum width and maximum height are both 150 dp, so the expected diameter below holds
        // whichever of the two the service reads.
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 150);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 150);
        AppWidgetManager.getInstance(context).updateAppWidgetOptions(5, size);
        ImageryService service = Robolectric.buildService(ImageryService.class).create().get();

        // Calling onHandleIntent directly keeps the work synchronous on the test thread; no intent
        // is passed.
        service.onHandleIntent(null);

        // 1002 is the notification id the test expects the service to post while in the
        // foreground.
        assertEquals(1002, shadowOf(service).getLastForegroundNotificationId());
        // Pixels from dp, truncated: at density 1.0 this gives 150, and at 2.0 it gives 300.
        int diameter = (int) (150 * context.getResources().getDisplayMetrics().density);
        assertNotNull(new BitmapFileCache(context, null)
                .findByName(WidgetViews.INSTANCE.imageFileName(new MoonGraphics(context, 0L), diameter)));
    }
}
