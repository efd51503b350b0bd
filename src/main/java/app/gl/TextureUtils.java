package app.gl;

import d9.l_2;

import javax.microedition.khronos.opengles.GL10;

public abstract class TextureUtils {

    /**
     * Deletes every texture name in the array; call it with the GL context current.
     */
    public static final void deleteTextures(GL10 gl, int[] textures) {
        l_2.e(gl, "gl");
        l_2.e(textures, "textures");
        gl.glDeleteTextures(textures.length, textures, 0);
    }
}
