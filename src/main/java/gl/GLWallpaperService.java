/*
 * Runs OpenGL ES drawing for live wallpaper engines. Each GLEngine owns one GLThread, built in
 * setRenderer from the EGL config chosen in setEglConfig plus the context and window-surface
 * factories declared below, and the engine then forwards its surface lifecycle, size and
 * pause/resume calls to that thread. The calls must come in this order: setEglConfig, then
 * setRenderer, then anything else that uses the thread. onDestroy asks the thread to exit and
 * waits for it.
 */
package gl;

import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

import app.gl.ConfigChooser;
import app.gl.GLThread;

/**
 * A wallpaper service whose engines draw with OpenGL ES through a GLSurfaceView.Renderer, each on
 * its own GLThread.
 */
public abstract class GLWallpaperService extends WallpaperService {

    public class GLEngine extends Engine {
        /**
         * Null until setRenderer runs; every forwarding method below uses it, so setRenderer must
         * come first, and only onDestroy allows it to be missing.
         */
        private GLThread mGLThread;
        /**
         * Stays null unless setEglConfig ran, and then null is what setRenderer hands to the
         * GLThread.
         */
        private ConfigChooser mConfigChooser;

        /**
         * Colour, depth and stencil sizes of the EGL config; call before setRenderer.
         */
        public void setEglConfig(int redSize, int greenSize, int blueSize, int alphaSize, int depthSize, int stencilSize) {
            // The chooser is handed to the GLThread only when setRenderer builds it, so a call
            // after that changes this field but not the running thread.
            mConfigChooser = new ConfigChooser(redSize, greenSize, blueSize, alphaSize, depthSize, stencilSize);
        }

        /**
         * Starts the GL thread that draws with this renderer; call once.
         */
        public void setRenderer(GLSurfaceView.Renderer renderer) {
            // A repeat call is refused before a second GLThread is built, which leaves the running
            // one in place.
            if (mGLThread != null) {
                throw new IllegalStateException("setRenderer has already been called for this engine");
            }
            mGLThread = new GLThread(renderer, mConfigChooser, new ContextFactory(), new WindowSurfaceFactory(), null);
            mGLThread.start();
        }

        public void setRenderMode(int renderMode) {
            mGLThread.setRenderMode(renderMode);
        }

        public void requestRender() {
            mGLThread.requestRender();
        }

        public void onPause() {
            mGLThread.onPause();
        }

        public void onResume() {
            mGLThread.onResume();
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            // The holder reaches the GL thread before the base engine handles the callback; the
            // size and destroy callbacks below keep the same order.
            mGLThread.surfaceCreated(holder);
            super.onSurfaceCreated(holder);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            mGLThread.setSize(width, height);
            super.onSurfaceChanged(holder, format, width, height);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            mGLThread.surfaceDestroyed();
            super.onSurfaceDestroyed(holder);
        }

        @Override
        public void onDestroy() {
            // super runs first, then requestExitAndWait blocks until the GL thread has stopped;
            // the null check lets an engine that never got a renderer still be destroyed.
            super.onDestroy();
            if (mGLThread != null) {
                mGLThread.requestExitAndWait();
            }
        }
    }

    /**
     * An OpenGL ES 1.x context.
     */
    private static class ContextFactory implements GLSurfaceView.EGLContextFactory {
        @Override
        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
            // EGL_NO_CONTEXT means this context shares objects with no other, and the null
            // attribute list takes EGL's defaults.
            return egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, null);
        }

        @Override
        public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
            egl.eglDestroyContext(display, context);
        }
    }

    /**
     * A window surface on the engine's SurfaceHolder.
     */
    private static class WindowSurfaceFactory implements GLSurfaceView.EGLWindowSurfaceFactory {
        @Override
        public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display, EGLConfig config, Object nativeWindow) {
            // The null attribute list gives a surface with EGL's default attributes on whatever
            // native window the GLThread passes in.
            return egl.eglCreateWindowSurface(display, config, nativeWindow, null);
        }

        @Override
        public void destroySurface(EGL10 egl, EGLDisplay display, EGLSurface surface) {
            egl.eglDestroySurface(display, surface);
        }
    }
}
