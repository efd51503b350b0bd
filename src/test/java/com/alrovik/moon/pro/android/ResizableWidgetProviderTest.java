/*
 * Binds one widget, id 7, to the resizable widget provider, sends that provider update broadcasts
 * and inspects the view the shadow widget manager then holds for id 7. setUp turns on the app
 * widget feature and makes the binding before each test. One test checks the pending-imagery text
 * and queued imagery work after a plain update. The other checks where the info button leads when
 * the intent carries a false check result.
 */
package com.alrovik.moon.pro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.work.WorkManager;

import com.alrovik.moon.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class ResizableWidgetProviderTest {
    private Context context;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_APP_WIDGETS, true);
        widgets = shadowOf(AppWidgetManager.getInstance(context));
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(context, ResizableWidgetProvider.class);
        // Every lookup in the helper and the tests uses this id, 7.
        widgets.addBoundWidget(7, info);
    }

    /**
     * Writes the update action and provider class into the caller's intent itself, runs the main
     * looper's queued work, then polls at most 200 times, 50 ms apart (about 10 seconds), until a
     * view for id 7 exists; it returns null if none appeared.
     */
    private View update(Intent intent) throws InterruptedException {
        context.sendBroadcast(intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setClass(context, ResizableWidgetProvider.class));
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 200 && widgets.getViewFor(7) == null; i++) Thread.sleep(50);
        return widgets.getViewFor(7);
    }

    private int imageryWork() throws Exception {
        // get() blocks on the WorkManager future, and the count covers every entry with the
        // imagery worker tag whatever its state.
        return WorkManager.getInstance(context).getWorkInfosByTag("widget.ImageryWorker").get().size();
    }

    @Test
    public void aWidgetWithoutItsPictureAsksTheWorkerAndShowsThePlaceholder() throws Exception {
        // Counting before the update makes the check relative, so work queued earlier in the
        // process doesn't matter; exactly one new entry is expected.
        int queued = imageryWork();
        View view = update(new Intent());

        assertNotNull(view);
        assertEquals(context.getString(R.string.imageryPending),
                ((TextView) view.findViewById(R.id.widgetText)).getText().toString());
        assertEquals(queued + 1, imageryWork());
    }

    @Test
    public void withoutAPassedCheckTheInfoButtonOpensTheMainScreen() throws Exception {
        // A false checkerResult selects the case where the info button should start MoonActivity.
        View view = update(new Intent().putExtra("checkerResult", false));

        view.findViewById(R.id.info_button).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MoonActivity.class.getName(), started.getComponent().getClassName());
    }
}
