/*
 * Checks the cleanup a resizable widget provider does when a widget is deleted. Cached pictures
 * are dropped for sizes that no remaining widget uses, and the deleted widget's own stored flag is
 * removed. Widget 1 stays bound at 110 dp, while widget 2, which was never bound, is the one
 * deleted.
 */
package app.dravaza.widget2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.bitmap.PrefsWrapper;

import com.alrovik.moon.pro.android.ResizableWidgetProvider;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseWidgetProviderTest {
    @Test
    public void deletingAWidgetDropsThePicturesOfASizeNoWidgetShowsAnyMore() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(context, ResizableWidgetProvider.class);
        shadowOf(manager).addBoundWidget(1, info);
        Bundle size = new Bundle();
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 110);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 110);
        manager.updateAppWidgetOptions(1, size);
        // Sizes in the file names are pixels, dp times density truncated: at density 1.5, 110 dp
        // gives 165 and 200 dp gives 300.
        float density = context.getResources().getDisplayMetrics().density;
        File kept = new File(context.getCacheDir(), "provider_image_" + (int) (110 * density) + "_52_13_h_1.png");
        File dropped = new File(context.getCacheDir(), "provider_image_" + (int) (200 * density) + "_52_13_h_1.png");
        assertTrue(kept.createNewFile() && dropped.createNewFile());
        // A per-widget entry keyed by the deleted id, which the delete is expected to remove.
        new PrefsWrapper(context).putValue("widget_data_2", true);

        // The deletion broadcast goes straight to onReceive, with id 2 in the ids extra.
        new ResizableWidgetProvider().onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {2}));

        // The 110 dp file must stay because widget 1 still shows that size.
        assertTrue(kept.exists());
        assertFalse(dropped.exists());
        assertFalse(new PrefsWrapper(context).contains("widget_data_2"));
    }
}
