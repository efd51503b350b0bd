/*
 * Asks EGL for the configs that meet the requested sizes, then picks the first whose colour sizes
 * equal the request exactly and whose depth and stencil are at least as large. eglChooseConfig
 * treats every size as a minimum and may list deeper colour formats first. If no config passes
 * either stage, chooseConfig throws IllegalArgumentException. EglHelper.start calls chooseConfig
 * when it holds no config yet.
 */
package app.gl;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Chooses an EGL config with exactly the given colour sizes and at least the given depth and
 * stencil sizes.
 */
public class ConfigChooser implements GLSurfaceView.EGLConfigChooser {
    private final int redSize;
    private final int greenSize;
    private final int blueSize;
    private final int alphaSize;
    private final int depthSize;
    private final int stencilSize;

    public ConfigChooser(int redSize, int greenSize, int blueSize, int alphaSize, int depthSize, int stencilSize) {
        this.redSize = redSize;
        this.greenSize = greenSize;
        this.blueSize = blueSize;
        this.alphaSize = alphaSize;
        this.depthSize = depthSize;
        this.stencilSize = stencilSize;
    }

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        int[] spec = {
                EGL10.EGL_RED_SIZE, redSize,
                EGL10.EGL_GREEN_SIZE, greenSize,
                EGL10.EGL_BLUE_SIZE, blueSize,
                EGL10.EGL_ALPHA_SIZE, alphaSize,
                EGL10.EGL_DEPTH_SIZE, depthSize,
                EGL10.EGL_STENCIL_SIZE, stencilSize,
                EGL10.EGL_NONE};
        // The first call passes a null array only to learn how many configs match. The second call
        // fills an array of that size.
        int[] count = new int[1];
        if (!egl.eglChooseConfig(display, spec, null, 0, count) || count[0] <= 0) {
            throw new IllegalArgumentException("No EGL config matches the requested sizes");
        }
        EGLConfig[] configs = new EGLConfig[count[0]];
        if (!egl.eglChooseConfig(display, spec, configs, configs.length, count)) {
            throw new IllegalArgumentException("eglChooseConfig failed");
        }
        // One scratch array is reused for every attribute query, because attrib reads it straight
        // after each query.
        int[] value = new int[1];
        for (EGLConfig config : configs) {
            if (attrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, value) >= depthSize
                    && attrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, value) >= stencilSize
                    && attrib(egl, display, config, EGL10.EGL_RED_SIZE, value) == redSize
                    && attrib(egl, display, config, EGL10.EGL_GREEN_SIZE, value) == greenSize
                    && attrib(egl, display, config, EGL10.EGL_BLUE_SIZE, value) == blueSize
                    && attrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, value) == alphaSize) {
                return config;
            }
        }
        throw new IllegalArgumentException("No EGL config matches the requested sizes");
    }

    /**
     * A failed query counts as 0, so such a config matches only when the requested size for that
     * attribute is 0.
     */
    private static int attrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int[] value) {
        return egl.eglGetConfigAttrib(display, config, attribute, value) ? value[0] : 0;
    }
}
