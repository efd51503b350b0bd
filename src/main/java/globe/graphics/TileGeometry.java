/*
 * Describes one tile of a plain latitude/longitude grid at a zoom level: its key, center, bounds
 * in degrees and pixel size. The constructor computes the grid spacing and center eagerly. size,
 * halfSize, scale and the four bounds are Kotlin lazies, computed on first read and then cached,
 * with top and right built from bottom and left.
 */
package globe.graphics;

import android.graphics.RectF;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;

import kotlin.ranges.RangesKt;

import java.util.Arrays;
import java.util.Locale;

import kotlin.Lazy;
import kotlin.LazyKt;

public class TileGeometry {
    private final float centerLat;
    private final float centerLon;
    private final Lazy halfSize;
    private final float latStep;
    private final Lazy left;
    private final float lonStep;
    private final String key;
    private final Lazy scale;
    private final Lazy size;
    private final int tileCount;
    private final int tileX;
    private final int tileY;
    private final int zoom;
    private final Lazy bottom;
    private final Lazy right;
    private final Lazy top;

    public TileGeometry(final int zoom, final int tileX, final int tileY) {
        this.zoom = zoom;
        this.tileX = tileX;
        this.tileY = tileY;
        this.key = zoom + "_" + tileX + "_" + tileY;
        // number of tiles along each axis at this zoom level
        this.tileCount = (int) (float) Math.pow(2.0f, RangesKt.coerceAtMost(zoom, 7));
        this.lonStep = 360.0f / this.tileCount;
        this.latStep = 180.0f / this.tileCount;
        // Tile y counts down from the north edge and tile x counts east from -180: at zoom 1 (2
        // tiles, 90 and 180 degree steps) tile (0,0) centers on latitude 45, longitude -90.
        this.centerLat = (this.tileCount / 2.0f - (tileY + 0.5f)) * this.latStep;
        this.centerLon = (this.tileCount / 2.0f - (tileX + 0.5f)) * -this.lonStep;
        // Kotlin's default lazy is synchronized, so each value is computed once even when read
        // from several threads.
        this.size = LazyKt.lazy(new kotlin.jvm.functions.Function0() {
            @Override
            public Integer invoke() {
                // Tile size in pixels is 2048 at zoom 0 and 1024 up to zoom 7, then doubles per
                // level (2048 at zoom 8) while the tile count stays fixed.
                return TileGeometry.this.getZoom() == 0 ? 2048 : TileGeometry.this.getZoom() <= 7 ? 1024 : (int) (float) Math.pow(2.0f, TileGeometry.this.getZoom() + 3);
            }
        });
        this.halfSize = LazyKt.lazy(new kotlin.jvm.functions.Function0() {
            @Override
            public Integer invoke() {
                return TileGeometry.this.getSize() / 2;
            }
        });
        this.scale = LazyKt.lazy(new kotlin.jvm.functions.Function0() {
            @Override
            public Float invoke() {
                // Pixels per degree of longitude, e.g. 1024/2.8125, about 364, at zoom 7, and
                // about 728 at zoom 8.
                return TileGeometry.this.getSize() / TileGeometry.this.getLonStep();
            }
        });
        this.top = LazyKt.lazy(new kotlin.jvm.functions.Function0() {
            @Override
            public Float invoke() {
                return TileGeometry.this.getBottom() + TileGeometry.this.getLatStep();
            }
        });
        this.bottom = LazyKt.lazy(new kotlin.jvm.functions.Function0() {
            @Override
            public Float invoke() {
                // Bounds span one step around the center; top and right derive from bottom and
                // left, so reading them forces those lazies first.
                return TileGeometry.this.getCenterLat() - (TileGeometry.this.getLatStep() / 2.0f);
            }
        });
        this.left = LazyKt.lazy(new kotlin.jvm.functions.Function0() {
            @Override
            public final Float invoke() {
                return TileGeometry.this.getCenterLon() - (TileGeometry.this.getLonStep() / 2.0f);
            }
        });
        this.right = LazyKt.lazy(new kotlin.jvm.functions.Function0() {
            @Override
            public final Float invoke() {
                return TileGeometry.this.getLeft() + TileGeometry.this.getLonStep();
            }
        });
    }

    public final float getCenterLat() {
        return this.centerLat;
    }

    public final float getCenterLon() {
        return this.centerLon;
    }

    public final float getLatStep() {
        return this.latStep;
    }

    public final int getHalfSize() {
        return ((Number) this.halfSize.getValue()).intValue();
    }

    public final float getTop() {
        return ((Number) this.top.getValue()).floatValue();
    }

    public final float getRight() {
        return ((Number) this.right.getValue()).floatValue();
    }

    public final float getBottom() {
        return ((Number) this.bottom.getValue()).floatValue();
    }

    public final float getLeft() {
        return ((Number) this.left.getValue()).floatValue();
    }

    public final int getTileCount() {
        return this.tileCount;
    }

    public final String getKey() {
        return this.key;
    }

    public String toString() {
        String str = this.key;
        StringCompanionObject stringCompanionObject = StringCompanionObject.INSTANCE;
        // Locale.US keeps the decimal point independent of the device locale.
        String format = String.format(Locale.US, " (center lat/lon = %1.2f, %1.2f) ", Arrays.copyOf(new Object[]{Float.valueOf(this.centerLat), Float.valueOf(this.centerLon)}, 2));
        Intrinsics.checkNotNullExpressionValue(format, "format(locale, format, *args)");
        // The RectF is built as (left, bottom, right, top), so its top field holds the southern
        // latitude.
        return str + format + (Object) new RectF(getLeft(), getBottom(), getRight(), getTop());
    }

    public final float getScale() {
        return ((Number) this.scale.getValue()).floatValue();
    }

    public final float getLonStep() {
        return this.lonStep;
    }

    public final int getSize() {
        return ((Number) this.size.getValue()).intValue();
    }

    public final int getTileX() {
        return this.tileX;
    }

    public final int getTileY() {
        return this.tileY;
    }

    public final int getZoom() {
        return this.zoom;
    }
}
