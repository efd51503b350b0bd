/*
 * Holds the EGL objects of one GLThread, used in order: start, then createSurface for each window,
 * swap after each frame, destroySurface when the window goes away, and finish. The display, config
 * and context outlive surfaces and are made lazily, so start can run again after finish. The given
 * factories decide how contexts and surfaces are made, and the wrapper decides what GL is
 * returned.
 */
package app.gl;

import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

/**
 * The EGL display, context and window surface of one GLThread.
 */
class EglHelper {
    private EGL10 mEgl;
    private EGLDisplay mEglDisplay;
    private EGLSurface mEglSurface;
    private EGLContext mEglContext;
    /**
     * Package-visible, unlike the other EGL fields. finish clears it so that the next start
     * initializes the display and chooses a config again.
     */
    EGLConfig mEglConfig;

    private final ConfigChooser mConfigChooser;
    private final GLSurfaceView.EGLContextFactory mContextFactory;
    private final GLSurfaceView.EGLWindowSurfaceFactory mSurfaceFactory;
    private final GLSurfaceView.GLWrapper mGLWrapper;

    EglHelper(ConfigChooser chooser, GLSurfaceView.EGLContextFactory contextFactory,
              GLSurfaceView.EGLWindowSurfaceFactory surfaceFactory, GLSurfaceView.GLWrapper wrapper) {
        mConfigChooser = chooser;
        mContextFactory = contextFactory;
        mSurfaceFactory = surfaceFactory;
        mGLWrapper = wrapper;
    }

    /**
     * Opens the display, chooses the config and creates the context; each only once.
     */
    public void start() {
        if (mEgl == null) {
            mEgl = (EGL10) EGLContext.getEGL();
        }
        if (mEglDisplay == null) {
            mEglDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            if (mEglDisplay == EGL10.EGL_NO_DISPLAY) {
                throw new RuntimeException("eglGetDisplay failed");
            }
        }
        // eglInitialize runs only while no config is held: on the first start, and after finish
        // has terminated the display and cleared the config.
        if (mEglConfig == null) {
            if (!mEgl.eglInitialize(mEglDisplay, new int[2])) {
                throw new RuntimeException("eglInitialize failed");
            }
            mEglConfig = mConfigChooser.chooseConfig(mEgl, mEglDisplay);
        }
        if (mEglContext == null) {
            mEglContext = mContextFactory.createContext(mEgl, mEglDisplay, mEglConfig);
            if (mEglContext == null || mEglContext == EGL10.EGL_NO_CONTEXT) {
                throw new RuntimeException("createContext failed");
            }
        }
        // Any earlier surface handle is dropped here without being destroyed. createSurface has to
        // run before swap.
        mEglSurface = null;
    }

    /**
     * Creates the window surface on the holder (replacing any earlier one), makes it current and
     * returns the context's GL.
     */
    public GL createSurface(SurfaceHolder holder) {
        // The old surface is unbound and destroyed first, so re-creating on a new holder does not
        // leave a stale surface current.
        destroySurface();
        mEglSurface = mSurfaceFactory.createWindowSurface(mEgl, mEglDisplay, mEglConfig, holder);
        if (mEglSurface == null || mEglSurface == EGL10.EGL_NO_SURFACE) {
            throw new RuntimeException("createWindowSurface failed");
        }
        if (!mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
        GL gl = mEglContext.getGL();
        if (mGLWrapper != null) {
            gl = mGLWrapper.wrap(gl);
        }
        return gl;
    }

    /**
     * Shows the drawn frame; false when the context was lost.
     */
    public boolean swap() {
        mEgl.eglSwapBuffers(mEglDisplay, mEglSurface);
        // Only EGL_CONTEXT_LOST gives false. Any other error after the swap still returns true.
        return mEgl.eglGetError() != EGL11.EGL_CONTEXT_LOST;
    }

    public void destroySurface() {
        if (mEglSurface != null && mEglSurface != EGL10.EGL_NO_SURFACE) {
            // The surface is released from the context before it is destroyed, because EGL defers
            // freeing a surface that is still current.
            mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE,
                    EGL10.EGL_NO_CONTEXT);
            mSurfaceFactory.destroySurface(mEgl, mEglDisplay, mEglSurface);
            mEglSurface = null;
        }
    }

    /**
     * Destroys the context and closes the display.
     */
    public void finish() {
        // The context is destroyed first, while the display it belongs to is still initialized.
        if (mEglContext != null) {
            mContextFactory.destroyContext(mEgl, mEglDisplay, mEglContext);
            mEglContext = null;
        }
        if (mEglDisplay != null) {
            mEgl.eglTerminate(mEglDisplay);
            mEglDisplay = null;
        }
        mEglConfig = null;
    }
}
