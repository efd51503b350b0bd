/*
 * Runs a dedicated render thread that owns an EGL surface and drives a GLSurfaceView.Renderer.
 * Callers on other threads (onPause, onResume, setSize, requestRender, setRenderMode,
 * surfaceCreated, requestExitAndWait) only change flags under the sGLThreadManager monitor and
 * call notifyAll. guardedRun waits on that monitor and re-reads the flags on each wakeup to decide
 * whether to release EGL, acquire it, run queued events or draw a frame. It then creates the
 * window surface, tells the renderer about creation and size changes, draws, swaps and sleeps, all
 * outside the lock. surfaceDestroyed also waits on the monitor, until the loop reports that it has
 * released EGL.
 */
package app.gl;

import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 * A generic GL Thread. Takes care of initializing EGL and GL. Delegates
 * to a Renderer instance to do the actual drawing. Can be configured to
 * render continuously or on request.
 *
 * All potentially blocking synchronization is done through the
 * sGLThreadManager object. This avoids multiple-lock ordering issues.
 *
 */
public class GLThread extends Thread {

    /**
     * Runnables to run on this thread between frames; dequeueEvent guards the queue with this
     * object's monitor, not with sGLThreadManager.
     */
    private ArrayList mEventQueue = new ArrayList();
    /**
     * Monitor for the state flags and for EGL ownership; each notifyAll on it wakes the wait in
     * guardedRun and the wait in surfaceDestroyed.
     */
    private final ThreadManager sGLThreadManager = new ThreadManager();
    /**
     * Starts true so that the first drawable frame counts as a size change; setSize sets it again
     * and the frame branch clears it.
     */
    private boolean mSizeChanged = true;
    private boolean mHasSurface;
    /**
     * Set by the loop once it has released EGL after losing the surface; surfaceDestroyed blocks
     * until this is true, and the next drawable frame clears it.
     */
    private boolean mWaitingForSurface;
    /**
     * True between mEglHelper.start() and stopEglLocked().
     */
    private boolean mHaveEgl;
    public boolean mShouldExit;
    private boolean mPaused;

    /**
     * Owner slot managed by ThreadManager; null while no thread holds it.
     */
    private GLThread sEglOwner;


    public GLThread(GLSurfaceView.Renderer renderer, ConfigChooser configChooser, GLSurfaceView.EGLContextFactory contextFactory, GLSurfaceView.EGLWindowSurfaceFactory windowSurfaceFactory, GLSurfaceView.GLWrapper wrapper) {
        super();
        mWidth = 0;
        mHeight = 0;
        mRequestRender = true;
        mRenderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
        mRenderer = renderer;
        mConfigChooser = configChooser;
        mContextFactory = contextFactory;
        mSurfaceFactory = windowSurfaceFactory;
        mGLWrapper = wrapper;
    }

    /**
     * Returns the oldest queued Runnable, or null when the queue is empty; the lock is released
     * before the caller runs the event.
     */
    private Runnable dequeueEvent() {
        synchronized (this) {
            if (mEventQueue.size() > 0) {
                return (Runnable) mEventQueue.remove(0);
            }
        }
        return null;
    }

    @Override
    public void run() {
        setName("GLThread " + getId());

        try {
            // An interrupt, for example during the frame sleep, ends the loop like a normal exit;
            // guardedRun's finally block has already released EGL.
            guardedRun();
        } catch (InterruptedException e) {
            // fall thru and exit normally
        } finally {
            // Marks the thread as exiting and frees ownership, so the notifyAll lets a waiting
            // surfaceDestroyed return.
            sGLThreadManager.threadExited(this);
        }
    }

    /*
     * This private method should only be called inside a
     * synchronized(sGLThreadManager) block.
     */
    private void stopEglLocked() {
        // Only the first call after EGL started destroys the surface and gives up ownership; later
        // calls do nothing.
        if (mHaveEgl) {
            mHaveEgl = false;
            mEglHelper.destroySurface();
            sGLThreadManager.releaseOwner(this);
        }
    }

    private void guardedRun() throws InterruptedException {
        // Every EGL call (start, createSurface, swap, destroySurface, finish) is made from this
        // thread.
        mEglHelper = new EglHelper(mConfigChooser, mContextFactory, mSurfaceFactory, mGLWrapper);
        GL10 gl = null;
        // Both start true so the renderer gets onSurfaceCreated and onSurfaceChanged before the
        // first frame it draws.
        boolean tellRendererSurfaceCreated = true;
        boolean tellRendererSurfaceChanged = true;

        /*
         * This is our main activity thread's loop, we go until
         * asked to quit.
         */
        try {
            while (!shouldExit()) {

            /*
             * Update the asynchronous state (window size)
             */
                int w;
                int h;

                boolean changed;
                boolean needStart;
                boolean eventsWaiting;

                synchronized (sGLThreadManager) {
                    // Reset on each pass; it becomes true only in the iteration that newly
                    // acquires EGL.
                    needStart = false;
                    while (true) {
                        // Do we need to give up control of the EGL context?
                        if (mPaused) {
                            // Pausing gives up EGL at once, even while a surface is still present.
                            stopEglLocked();
                        }

                        if (!mHasSurface) {
                            // The surface is gone: release EGL and report that we wait for a new one
                            if (!mWaitingForSurface) {
                                // EGL is released before mWaitingForSurface is set, so
                                // surfaceDestroyed returns only after the surface is no longer in
                                // use.
                                stopEglLocked();
                                mWaitingForSurface = true;
                                sGLThreadManager.notifyAll();
                            }
                        } else if (!mPaused && !mHaveEgl && sGLThreadManager.acquire(this)) {
                            // we're now the EGL owner; try to start the display
                            mHaveEgl = true;
                            // After start, a render is forced, and needStart makes the code below
                            // create the window surface and notify the renderer.
                            mEglHelper.start();
                            mRequestRender = true;
                            needStart = true;
                        }

                        // Have we been asked to exit?
                        if (mShouldExit) {
                            // Returning here still runs the outer finally block, which releases
                            // EGL.
                            return;
                        }

                        // Queued events take priority over drawing; w, h and changed get
                        // placeholder values only to satisfy definite assignment, because this
                        // path continues before reading them.
                        if (mEventsWaiting) {
                            mEventsWaiting = false;
                            eventsWaiting = true;
                            w = 0;
                            h = 0;
                            changed = false;
                            break;
                        }

                        // Ready to draw a frame?
                        if (!mPaused && mHasSurface && mHaveEgl && mWidth > 0 && mHeight > 0
                                && (mRequestRender || mRenderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY)) {
                            // Frame case, for example an 800x480 size in continuous mode, or in
                            // RENDERMODE_WHEN_DIRTY only after requestRender; a zero width or
                            // height keeps the thread waiting.
                            w = mWidth;
                            h = mHeight;
                            changed = mSizeChanged;
                            mSizeChanged = false;
                            mRequestRender = false;
                            // First frame after a new surface: clears the flag, notifies, and
                            // forces changed so the window surface is rebuilt from the new holder.
                            if (mWaitingForSurface) {
                                mWaitingForSurface = false;
                                sGLThreadManager.notifyAll();
                                changed = true;
                            }
                            eventsWaiting = false;
                            break;
                        }

                        // By design, this is the only place we wait().
                        sGLThreadManager.wait();
                    }
                } // end of synchronized(sGLThreadManager)

                if (eventsWaiting) {
                    // Run queued events until the queue is empty or exit is requested
                    Runnable r;
                    // Drains the whole queue, checking for exit after each event.
                    while ((r = dequeueEvent()) != null) {
                        r.run();
                        if (shouldExit()) {
                            return;
                        }
                    }
                    // Skips drawing and goes back to the wait logic.
                    continue;
                }

                if (needStart) {
                    tellRendererSurfaceCreated = true;
                    // A freshly started EGL has no window surface yet, so a start also counts as a
                    // change.
                    changed = true;
                }

                if (changed) {
                    // Creates the surface from the holder stored by surfaceCreated; the returned
                    // GL is what the renderer receives.
                    gl = (GL10) mEglHelper.createSurface(mSurfaceHolder);
                    tellRendererSurfaceChanged = true;
                }

            /*
             * Get onSurfaceCreated called.
             */
                if (tellRendererSurfaceCreated) {
                    mRenderer.onSurfaceCreated(gl, mEglHelper.mEglConfig);
                    tellRendererSurfaceCreated = false;
                }

                if (tellRendererSurfaceChanged) {
                    mRenderer.onSurfaceChanged(gl, w, h);
                    tellRendererSurfaceChanged = false;
                }

                // On this path both values were checked as positive under the lock, so the guard
                // passes.
                if ((w > 0) && (h > 0)) {
                    mRenderer.onDrawFrame(gl);
                    mEglHelper.swap();
                    // Adds a 10 ms pause per frame, capping the loop at about 100 frames per
                    // second; an interrupt here ends the thread through run.
                    Thread.sleep(10);
                }
            }
        } finally {
            /*
             * clean-up everything...
             */
            synchronized (sGLThreadManager) {
                // Runs on normal exit, on exception and on interrupt, so EGL is torn down on this
                // thread.
                stopEglLocked();
                mEglHelper.finish();
            }
        }
    }

    private boolean shouldExit() {
        synchronized (sGLThreadManager) {
            return mShouldExit;
        }
    }

    /**
     * Only sets the flag; the loop releases EGL on its next wakeup, and this call does not wait
     * for that.
     */
    public void onPause() {
        synchronized (sGLThreadManager) {
            mPaused = true;
            sGLThreadManager.notifyAll();
        }
    }

    public void onResume() {
        synchronized (sGLThreadManager) {
            mPaused = false;
            // Forces one frame after resuming, even in RENDERMODE_WHEN_DIRTY.
            mRequestRender = true;
            sGLThreadManager.notifyAll();
        }
    }

    public void setSize(int w, int h) {
        synchronized (sGLThreadManager) {
            mWidth = w;
            mHeight = h;
            // The next frame recreates the surface and reports onSurfaceChanged; a width or height
            // of 0 suspends drawing.
            mSizeChanged = true;
            sGLThreadManager.notifyAll();
        }
    }

    public void requestExitAndWait() {
        // don't call this from GLThread thread or it is a guaranteed
        // deadlock!
        synchronized (sGLThreadManager) {
            mShouldExit = true;
            sGLThreadManager.notifyAll();
        }
        try {
            // Waits for run to finish; if the caller is interrupted, it restores the interrupt
            // status and returns without waiting further.
            join();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    public void requestRender() {
        synchronized (sGLThreadManager) {
            mRequestRender = true;
            sGLThreadManager.notifyAll();
        }
    }

    public void setRenderMode(int renderMode) {
        // Accepts only values from RENDERMODE_WHEN_DIRTY to RENDERMODE_CONTINUOUSLY inclusive.
        if (!((GLSurfaceView.RENDERMODE_WHEN_DIRTY <= renderMode) && (renderMode <= GLSurfaceView.RENDERMODE_CONTINUOUSLY))) {
            throw new IllegalArgumentException("renderMode");
        }
        synchronized(sGLThreadManager) {
            mRenderMode = renderMode;
            if (renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY) {
                // Only continuous mode can make a frame ready without any other change, so only it
                // needs a wakeup.
                sGLThreadManager.notifyAll();
            }
        }
    }

    public void surfaceCreated(SurfaceHolder holder) {
        this.mSurfaceHolder = holder;
        synchronized(sGLThreadManager) {
            mHasSurface = true;
            sGLThreadManager.notifyAll();
        }
    }

    public void surfaceDestroyed() {
        // Surface will be destroyed when we return
        synchronized(sGLThreadManager) {
            mHasSurface = false;
            sGLThreadManager.notifyAll();
            // Blocks the caller until the render thread has released EGL and set
            // mWaitingForSurface, or has died or is exiting; an interrupt is re-flagged and the
            // wait continues.
            while(!mWaitingForSurface && isAlive() && !mShouldExit) {
                try {
                    sGLThreadManager.wait();
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    // ------- geometry -------

    private int mWidth;
    private int mHeight;

    // ------- render -------
    private int mRenderMode;
    /**
     * One-shot request consumed by the next frame; in continuous mode frames are drawn without it.
     */
    private boolean mRequestRender;
    private boolean mEventsWaiting;

    private GLSurfaceView.Renderer mRenderer;
    public SurfaceHolder mSurfaceHolder;
    private EglHelper mEglHelper;
    private ConfigChooser mConfigChooser;
    private GLSurfaceView.GLWrapper mGLWrapper;
    private GLSurfaceView.EGLContextFactory mContextFactory;
    private GLSurfaceView.EGLWindowSurfaceFactory mSurfaceFactory;

    /**
     * Its methods synchronize on the same object that GLThread locks as sGLThreadManager, so they
     * can be called inside those blocks.
     */
    private class ThreadManager {

        public synchronized void releaseOwner(GLThread thread) {
            // Only the owner clears the slot; notifyAll wakes waiters in either case.
            if (sEglOwner == thread) {
                sEglOwner = null;
            }
            notifyAll();
        }

        public synchronized void threadExited(GLThread thread) {
            thread.mShouldExit = true;
            if (sEglOwner == thread) {
                sEglOwner = null;
            }
            notifyAll();
        }

        public synchronized boolean acquire(GLThread thread) {
            // Acquiring again while already the owner also succeeds.
            if (sEglOwner == thread || sEglOwner == null) {
                sEglOwner = thread;
                notifyAll();
                return true;
            }
            return false;
        }

    }
}
