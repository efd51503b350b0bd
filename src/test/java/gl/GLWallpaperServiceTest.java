/*
 * Runs a GLWallpaperService engine with a recording renderer. One test checks that sizing a
 * surface in when-dirty mode yields one frame. The other checks that a render requested while
 * paused waits for resume. JUnit builds a new instance per test, so each test has its own engine
 * and renderer, and stopThread destroys the engine afterwards.
 */
package gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.opengl.GLSurfaceView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GLWallpaperServiceTest {
    public static class Service extends GLWallpaperService {
        @Override
        public GLEngine onCreateEngine() {
            return new GLEngine();
        }
    }

    /** Records its calls; each frame releases one permit. */
    static class Renderer implements GLSurfaceView.Renderer {
        final List<String> calls = new ArrayList<>();
        /**
         * Starts with no permits, so tryAcquire waits until onDrawFrame has run; the release also
         * makes calls added before it visible to the test thread that acquires.
         */
        final Semaphore frames = new Semaphore(0);

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            calls.add("created");
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            calls.add("changed " + width + "x" + height);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            calls.add("draw");
            frames.release();
        }
    }

    private final Renderer renderer = new Renderer();
    /**
     * setupService runs the service through its creation before it is asked for an engine, once
     * per test instance.
     */
    private final GLWallpaperService.GLEngine engine =
            Robolectric.setupService(Service.class).onCreateEngine();

    private void showSurface() {
        engine.setEglConfig(8, 8, 8, 8, 0, 0);
        engine.setRenderer(renderer);
        // In when-dirty mode the renderer draws only after a surface change or an explicit
        // requestRender, which keeps frame counts predictable.
        engine.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        engine.onSurfaceCreated(engine.getSurfaceHolder());
        // Format 0, width 320 and height 480 produce the "changed 320x480" entry.
        engine.onSurfaceChanged(engine.getSurfaceHolder(), 0, 320, 480);
    }

    @After
    public void stopThread() {
        engine.onDestroy();
    }

    @Test
    public void drawsOneFrameThroughTheRendererOnceTheSurfaceIsSized() throws Exception {
        showSurface();

        assertTrue(renderer.frames.tryAcquire(5, TimeUnit.SECONDS));
        // After the one acquired frame, the list must hold exactly these three calls in this
        // order.
        assertEquals(List.of("created", "changed 320x480", "draw"), renderer.calls);
    }

    @Test
    public void aPausedEngineDrawsARequestedFrameOnlyAfterResume() throws Exception {
        showSurface();
        assertTrue(renderer.frames.tryAcquire(5, TimeUnit.SECONDS));

        engine.onPause();
        engine.requestRender();
        // No permit within 300 ms shows the paused engine held the request back; resume should
        // then deliver it.
        assertFalse(renderer.frames.tryAcquire(300, TimeUnit.MILLISECONDS));

        engine.onResume();
        assertTrue(renderer.frames.tryAcquire(5, TimeUnit.SECONDS));
    }
}
