/*
 * Draws a phase shadow over a disc of the given radius and can composite it with a source bitmap.
 * drawShadow first paints a shaded half-disc plus a terminator ellipse chosen by phase. Unless
 * shadowSide is NONE, it then redraws mirrored pixel columns with per-point alpha to soften the
 * shadow. Finally it either returns the layer for DISC or draws it over, into or out of the source
 * according to RenderStage.
 */
package globe.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.Log;

import dev.raltelio.BaseApplication;

import app.bitmap.MiscUtils;

public abstract class ShadowRenderer {
    /**
     * Holds the object debugState referred to at class load; only its enabled flag is read, on
     * each call.
     */
    private static final BaseApplication.LoggingConfig loggingConfig = BaseApplication.debugState;

    public static Bitmap drawShadow(Bitmap bitmap, float radius, ShadowSide shadowSide, RenderStage renderStage, float rotation, double phase, float alpha) {
        Paint litPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        litPaint.setStyle(Paint.Style.FILL);
        litPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        shadowPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        // DISC, or TRANSPARENT without a source, gets a square layer of side ceil(2*radius), e.g.
        // radius 10.3 gives 21; every other case sizes the layer from bitmap, which must then be
        // non-null.
        Bitmap shadowLayer = (renderStage == RenderStage.DISC || (renderStage == RenderStage.TRANSPARENT && bitmap == null)) ? Bitmap.createBitmap((int) Math.ceil((double) (radius * 2.0f)), (int) Math.ceil((double) (radius * 2.0f)), Bitmap.Config.ARGB_8888) : Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shadowLayer);
        float center;
        if (renderStage == RenderStage.DISC) {
            // In DISC the lit paint is semi-opaque white, so the base disc and any lit oval show
            // as light; elsewhere it is fully transparent, and because it draws in SRC mode its
            // ovals erase shadow back to clear pixels.
            litPaint.setARGB(159, 255, 255, 255);
            canvas.drawARGB(0, 0, 0, 0);
            canvas.drawCircle(radius, radius, radius, litPaint);
            canvas.rotate(rotation, radius, radius);
            center = radius;
        } else {
            litPaint.setARGB(0, 255, 255, 255);
            // Only the height gives the center, and it is used for both axes, so the layer is
            // treated as square.
            center = shadowLayer.getHeight() / 2.0f;
        }
        int shadowAlpha = (int) alpha;
        shadowPaint.setARGB(shadowAlpha, 5, 10, 10);
        float discMin = center - radius;
        float discMax = center + radius;
        float outerMin = discMin - 0.25f;
        float outerMax = discMax + 0.25f;
        RectF rectF = new RectF(outerMin, outerMin, outerMax, outerMax);
        // The 0.001 nudge moves phases 0.25, 0.5 and 0.75 to offsets -0.251, -0.001 and 0.249,
        // just inside the branches below rather than on their bounds; phase 0 shades the whole
        // disc and phase 0.5 lights nearly all of it.
        float offset = (float) ((float) (phase - 0.5) - 0.001);
        double offsetValue = offset;
        float terminatorRadius;
        int gradientDirection;
        int terminatorDirection;
        // draw the shadowed half disc and the terminator ellipse for the current phase
        if (offsetValue < -0.25) {
            // (offset - 0.25) * 2*pi runs from about -1.5*pi at phase 0 to -pi at the branch
            // bound, so the shadow oval's half-height falls from radius to 0.
            terminatorRadius = (float) Math.sin((offset - 0.25f) * 1.5707964f / 0.25f) * radius;
            canvas.drawArc(rectF, 180.0f, 180.0f, true, shadowPaint);
            canvas.drawOval(new RectF(outerMin, center - terminatorRadius, outerMax, center + terminatorRadius), shadowPaint);
            terminatorDirection = 1;
            gradientDirection = 1;
        } else {
            gradientDirection = -1;
            // Between offsets -0.25 and 0.25 a lit oval of half-height cos(offset*2*pi)*radius is
            // cut out of the shaded half; from 0.25 up a growing shadow oval is added instead. The
            // two direction values record which way the terminator bulges and which way shading
            // runs.
            if (!(offset < 0.0f)) {
                if (offsetValue < 0.25) {
                    terminatorRadius = (float) Math.cos(offset * 1.5707964f / 0.25f) * radius;
                    canvas.drawArc(rectF, 0.0f, 180.0f, true, shadowPaint);
                    canvas.drawOval(new RectF(discMin, center - terminatorRadius, discMax, center + terminatorRadius), litPaint);
                    terminatorDirection = 1;
                } else {
                    terminatorRadius = (float) Math.sin((offset - 0.25f) * 1.5707964f / 0.25f) * radius;
                    canvas.drawArc(rectF, 0.0f, 180.0f, true, shadowPaint);
                    canvas.drawOval(new RectF(outerMin, center - terminatorRadius, outerMax, center + terminatorRadius), shadowPaint);
                    terminatorDirection = -1;
                }
            } else {
                terminatorRadius = (float) Math.cos(offset * 1.5707964f / 0.25f) * radius;
                canvas.drawArc(rectF, 180.0f, 180.0f, true, shadowPaint);
                canvas.drawOval(new RectF(discMin, center - terminatorRadius, discMax, center + terminatorRadius), litPaint);
                terminatorDirection = -1;
                gradientDirection = 1;
            }
        }
        if (shadowSide != ShadowSide.NONE) {
            double angle = (float) (offsetValue * 6.283185307179586);
            double brightnessFactor = 2.5 - Math.cos(angle);
            double gradientLength;
            double exponent;
            int radiusSquared;
            if (shadowSide == ShadowSide.LIGHT_SIDE) {
                radiusSquared = (int) (radius * radius);
                float roundedAlpha = shadowAlpha;
                // With a fractional alpha, the light-side alpha becomes integer part times
                // fraction, e.g. 100.5 gives 50; a whole alpha is kept.
                shadowAlpha = alpha != roundedAlpha ? (int) (roundedAlpha * (alpha - roundedAlpha)) : shadowAlpha;
                exponent = 1.1 - Math.abs(offset) * 1.5;
                gradientLength = 1.0;
            } else {
                // Every side other than LIGHT_SIDE, ALL included, takes this branch: a gradient
                // length scaled by |sin(2*pi*phase)|, which is zero at phases 0 and 0.5, and a
                // reversed step direction.
                gradientLength = radius * Math.asin(Math.abs(-0.09017534521965977)) * Math.abs(Math.sin(6.283185307179586 * phase));
                gradientDirection *= -1;
                radiusSquared = 1;
                exponent = 0.0;
            }
            shadowPaint.setAntiAlias(false);
            if (renderStage == RenderStage.DISC) {
                // In DISC, SRC_ATOP limits the points to pixels the disc already covers, and alpha
                // is fixed at 210, overriding the light-side value.
                shadowPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
                shadowAlpha = 210;
            }
            if (loggingConfig.enabled) {
                Log.d("ShadowGraphics", "drawSphericalShadow: applying gradient, radius = " + radius);
            }
            double columnFactor = 0.0;
            // shade the disc column by column, mirrored around the center
            for (float distance = 0.5f; distance <= radius + 1.0f; distance += 1.0f) {
                float edge;
                if (distance < radius) {
                    edge = center + terminatorDirection * terminatorRadius * (float) Math.sqrt(1.0 - Math.pow(distance / radius, 2.0));
                } else {
                    edge = (int) center;
                }
                int end;
                if (shadowSide == ShadowSide.LIGHT_SIDE) {
                    if (distance < radius) {
                        end = MiscUtils.truncate(gradientDirection, (float) gradientDirection * (float) Math.sqrt(Math.max(0.0f, radiusSquared - distance * distance)) + center);
                    } else {
                        end = (int) center;
                    }
                    gradientLength = Math.abs(radius - end);
                    // cos(asin(d/r)) equals sqrt(1 - (d/r)^2), so this factor fades to zero at the
                    // rim.
                    columnFactor = brightnessFactor * Math.cos(Math.asin(distance / radius));
                } else {
                    end = (int) (edge + gradientDirection * gradientLength);
                }
                // The inner loop stops only when position equals end exactly, so a column is
                // skipped when end equals edge or lies behind it in the step direction.
                if (Math.signum(end - edge) == gradientDirection) {
                    for (int position = MiscUtils.truncate(-gradientDirection, edge) - gradientDirection; position != end; position += gradientDirection) {
                        double pointAlpha;
                        if (shadowSide == ShadowSide.LIGHT_SIDE) {
                            // Points where the clamped cosine term nears 1 get alpha near 0, and
                            // points where it nears 0 get the full shadowAlpha; exponent stays
                            // positive, from 1.1 down to about 0.35.
                            pointAlpha = shadowAlpha * (1.0 - Math.pow(Math.max(0.0,
                                    Math.min(1.0, Math.cos(angle - Math.asin((radius - position) / gradientLength)) * columnFactor)), exponent));
                        } else {
                            // Alpha grows with distance from the terminator: halfway along the
                            // gradient it is 0.5^0.9, about 0.54 of shadowAlpha.
                            pointAlpha = shadowAlpha * Math.pow(Math.abs(edge - position) / gradientLength, 0.9);
                        }
                        shadowPaint.setAlpha((int) pointAlpha);
                        float y = position;
                        canvas.drawPoint(center + distance, y, shadowPaint);
                        canvas.drawPoint(center - distance, y, shadowPaint);
                    }
                }
            }
        }
        Bitmap result;
        if (renderStage == RenderStage.DISC) {
            // DISC returns the layer itself; its rotation was applied to the canvas before the
            // shadow shapes were drawn.
            result = shadowLayer;
        } else {
            Paint compositePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
            result = Bitmap.createBitmap(shadowLayer.getWidth(), shadowLayer.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas resultCanvas = new Canvas(result);
            resultCanvas.rotate(rotation, ((float) shadowLayer.getWidth()) / 2.0f, ((float) shadowLayer.getHeight()) / 2.0f);
            if (renderStage != RenderStage.TRANSPARENT) {
                resultCanvas.drawBitmap(bitmap, 0.0f, 0.0f, compositePaint);
                // Scaling by 1.01 about the center makes the shadow layer drawn next 1% larger
                // than the source.
                resultCanvas.scale(1.01f, 1.01f, ((float) shadowLayer.getWidth()) / 2.0f, ((float) shadowLayer.getHeight()) / 2.0f);
            }
            // FINAL draws the shadow only where the source has pixels, MASK uses the shadow's
            // alpha to cut pixels out of the source, and TRANSPARENT leaves just the rotated
            // shadow.
            if (renderStage == RenderStage.FINAL) {
                compositePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
            } else if (renderStage == RenderStage.MASK) {
                compositePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            } else {
                compositePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
            }
            resultCanvas.drawBitmap(shadowLayer, 0.0f, 0.0f, compositePaint);
        }
        return result;
    }

    /**
     * TRANSPARENT and DISC yield the shadow alone, while FINAL and MASK combine it with the source
     * bitmap.
     */
    public enum RenderStage {
        TRANSPARENT,
        DISC,
        FINAL,
        MASK
    }

    /**
     * NONE skips the column shading; LIGHT_SIDE uses the cosine-based alpha, and every other value
     * uses the edge-distance alpha.
     */
    public enum ShadowSide {
        DARK_SIDE,
        NONE,
        LIGHT_SIDE,
        ALL
    }
}
