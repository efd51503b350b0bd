/*
 * Deletes all the given texture names in one GL call, after Kotlin null checks on both arguments.
 */
package app.gl;

import kotlin.jvm.internal.Intrinsics;

import javax.microedition.khronos.opengles.GL10;

public abstract class TextureUtils {

    public static final void deleteTextures(GL10 gl, int... textures) {
        Intrinsics.checkNotNullParameter(gl, "gl");
        Intrinsics.checkNotNullParameter(textures, "textures");
        gl.glDeleteTextures(textures.length, textures, 0);
    }
}
