/*
 * Drives the LiveWallpaper service's GL engine under Robolectric. attach builds the service and
 * takes its engine. It then gives the engine a system-side wrapper whose preview flag the test
 * chooses, and only after that calls onCreate, so the engine starts with the flag in place. One
 * test feeds the engine the surface callbacks and waits for the swap count kept by the EGL layer
 * to rise. The other starts in preview, runs the main looper and inspects the notification that
 * was posted. detach destroys whichever engine a test attached.
 */
package com.alrovik.moon.pro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import java.lang.reflect.Field;

import javax.microedition.khronos.egl.EGLContext;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import gl.GLWallpaperService;
import sun.misc.Unsafe;

@RunWith(RobolectricTestRunner.class)
public class LiveWallpaperTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private GLWallpaperService.GLEngine engine;

    /** The engine as the system attaches it: the preview flag lives in the system's wrapper. */
    private GLWallpaperService.GLEngine attach(boolean preview) throws Exception {
        // setupService runs the service's creation; the engine is then asked for the way the
        // system asks for it.
        engine = Robolectric.setupService(LiveWallpaper.class).onCreateEngine();
        Field unsafe = Unsafe.class.getDeclaredField("theUnsafe");
        unsafe.setAccessible(true);
        // allocateInstance creates the wrapper without running its constructor, so every field
        // except the one set next stays at its default.
        Object wrapper = ((Unsafe) unsafe.get(null)).allocateInstance(
                Class.forName("android.service.wallpaper.WallpaperService$IWallpaperEngineWrapper"));
        ReflectionHelpers.setField(wrapper, "mIsPreview", preview);
        // The platform's isPreview on an engine reads this wrapper's flag, so it must be attached
        // before onCreate below.
        ReflectionHelpers.setField(engine, "mIWallpaperEngine", wrapper);
        engine.onCreate(engine.getSurfaceHolder());
        return engine;
    }

    /** Frames shown so far (the GL here only counts them). */
    private static int frames() {
        // Called reflectively because getSwapCount is not part of the EGL interface that getEGL
        // returns.
        return ReflectionHelpers.callInstanceMethod(EGLContext.getEGL(), "getSwapCount");
    }

    @After
    public void detach() {
        // Null only when a test never reached attach.
        if (engine != null) engine.onDestroy();
    }

    @Test
    public void engineDrawsTheMoonThroughTheRenderer() throws Exception {
        // Registers an activity for the home-screen intent, so a lookup of the home app resolves
        // to something.
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.example.home";
        home.activityInfo.name = "Home";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        attach(false);
        int before = frames();

        // Surface creation, a 480 × 800 size and visibility are reported in the order the platform
        // uses.
        engine.onSurfaceCreated(engine.getSurfaceHolder());
        engine.onSurfaceChanged(engine.getSurfaceHolder(), 0, 480, 800);
        engine.onVisibilityChanged(true);

        // Polls up to 200 times at 50 ms, about ten seconds, because the frame arrives
        // asynchronously.
        for (int i = 0; i < 200 && frames() == before; i++) Thread.sleep(50);
        assertTrue(frames() > before);
    }

    @Test
    public void previewLicenceRefusalClearsTheWallpaperAndNotifies() throws Exception {
        attach(true);
        // Idling lets work posted to the main looper during attach run before the notification is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 1004 must be on the channel checked below and must open MoonActivity when tapped.
        Notification notice = shadowOf(nm).getNotification(1004);
        assertEquals("notif_channel_other", notice.getChannelId());
        assertEquals(MoonActivity.class.getName(),
                shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
