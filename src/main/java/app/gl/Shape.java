/*
 * Holds per-slice GL vertex, texture-coordinate and normal buffers, plus one shared index buffer,
 * and draws one slice with GL10 calls. A ShapeBuilder subclass supplies radius, slice count,
 * offsets and scale, and in the constructor the scale decides whether the shape is lit and
 * textured. triangleCount must be set before allocateBuffers, which sizes every buffer from it.
 */
package app.gl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

public abstract class Shape {

    public final float radius;
    public FloatBuffer[] vertexBuffers;
    public FloatBuffer[] texCoordBuffers;
    protected FloatBuffer[] normalBuffers;
    public int groupId=0;
    public int triangleCount;
    public ShortBuffer indexBuffer;
    public int frontFace = GL10.GL_CCW;
    boolean lit;
    final boolean textured;
    int drawMode = GL10.GL_TRIANGLE_STRIP;
    private final int slices;
    float outlineScale=1f;
    float outlineOffset=1f;
    private float wireRed=.5f;
    private float wireGreen=1f;
    private float wireBlue=1f;
    protected final float offsetX;
    protected final float offsetY;
    protected final float offsetZ;

    Shape(ShapeBuilder builder) {
        radius = builder.radius;
        slices = builder.slices;
        offsetX = builder.offsetX;
        offsetY = builder.offsetY;
        offsetZ = builder.offsetZ;
        // A scale of zero or below gives an unlit, untextured shape; for example, scale 0.5 gives
        // a textured, lit shape with outlineScale 1 and outlineOffset 0.5, while scale 1 leaves
        // both at 1.
        if (ShapeBuilder.getScale(builder) <= 0) {
            lit = false;
            textured = false;
        } else {
            textured = true;
            if (ShapeBuilder.getScale(builder) != 1) {
                outlineScale = ShapeBuilder.getScale(builder) * 2;
                outlineOffset =  ShapeBuilder.getScale(builder);
            }
           lit = true;
        }
    }

    /**
     * slice indexes the per-slice buffers, so it must be below the count passed to
     * allocateBuffers; a null textureId falls back to the untextured path.
     */
    protected synchronized void drawFrame(GL10 gl, int slice, Integer textureId) {
        gl.glFrontFace(frontFace);

        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffers[slice]);

        if (lit) {
            gl.glNormalPointer(GL10.GL_FLOAT, 0, normalBuffers[slice]);
        }

        if (textured && textureId != null) {
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffers[slice]);
            // Index count is three per triangle.
            gl.glDrawElements(drawMode, triangleCount * 3, GL10.GL_UNSIGNED_SHORT, indexBuffer);
        } else {
            // The untextured path draws the same elements twice, first in black and then in the
            // wire colour; the line width only affects line draw modes.
            gl.glDisable(GL10.GL_TEXTURE_2D);
            gl.glLineWidth(2);
                gl.glColor4f(0, 0, 0, 1);
                gl.glDrawElements(drawMode, triangleCount * 3, GL10.GL_UNSIGNED_SHORT, indexBuffer);
                gl.glColor4f(wireRed, wireGreen, wireBlue, 1);
                gl.glDrawElements(drawMode, triangleCount * 3, GL10.GL_UNSIGNED_SHORT, indexBuffer);
        }
    }

    public int getSlices() {
        return slices;
    }

    protected void allocateBuffers(int count) {
        ByteBuffer tbb;
        vertexBuffers = new FloatBuffer[count];
        texCoordBuffers = new FloatBuffer[count];

        if (lit) {
            normalBuffers = new FloatBuffer[count];
        }

        for (int i = 0; i < count; i++) {
            // Bytes = triangles × 3 vertices × 3 floats × 4 bytes, so 10 triangles give 360 bytes;
            // direct buffers in native order can be handed to GL pointers.
            tbb = ByteBuffer.allocateDirect(triangleCount * 3 * 3 * Float.SIZE / Byte.SIZE);
            tbb.order(ByteOrder.nativeOrder());
            vertexBuffers[i] = tbb.asFloatBuffer();

            // Texture-coordinate and normal buffers are filled only for textured shapes; for
            // untextured shapes those slots stay null.
            if (textured) {
                tbb = ByteBuffer.allocateDirect(triangleCount * 3 * 2 * Float.SIZE / Byte.SIZE);
                tbb.order(ByteOrder.nativeOrder());
                texCoordBuffers[i] = tbb.asFloatBuffer();

                if (lit) {
                    tbb = ByteBuffer.allocateDirect(triangleCount * 3 * 3 * Float.SIZE / Byte.SIZE);
                    tbb.order(ByteOrder.nativeOrder());
                    normalBuffers[i] = tbb.asFloatBuffer();
                }
            }
        }
        // All slices share one index buffer of 3 shorts per triangle, so 10 triangles give 60
        // bytes.
        tbb = ByteBuffer.allocateDirect(triangleCount * 3 * Short.SIZE / Byte.SIZE);
        tbb.order(ByteOrder.nativeOrder());
        indexBuffer = tbb.asShortBuffer();
    }

    public static abstract class ShapeBuilder {
        protected float offsetX=0;
        protected float offsetY=0;
        protected float offsetZ=0;
        protected final float radius;
        protected final int slices;
        private float scale = 1f;

        public ShapeBuilder(float radius, int slices) {
            this.radius = radius;
            this.slices = slices;
        }

        static float getScale(ShapeBuilder builder) {
            return builder.scale;
        }

        public ShapeBuilder withScale(float scale) {
            this.scale = scale;
            // Each scale change returns whatever the subclass's build produces.
            return build();
        }
        protected abstract ShapeBuilder build();
    }
}
