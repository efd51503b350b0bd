/*
 * Renders moon images at the pixel diameters that app widget or tile instances need, saves them in
 * a bitmap file cache, and then asks those instances to redraw. Widget instance sizes are turned
 * into target diameters first. One MoonGraphics for the current time then renders each diameter
 * that has no cached file, retrying at a smaller size after OutOfMemoryError. The redraw request
 * goes out only after every diameter has been handled.
 */
package app.dravaza.widget2

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.util.Log
import androidx.core.os.bundleOf
import androidx.wear.tiles.TileService
import app.bitmap.BitmapFileCache
import app.bitmap.PrefsWrapper
import app.bitmap.WidgetSizeUtils
import app.dravaza.PagerBase
import app.moon.LocationSource
import app.moon.MoonGraphics
import app.time.LocationMath

object ImageryGenerator {
    private val debugFlags = PagerBase.getDebugFlags()

    /**
     * Returns false when a widget class has no instances, or when rendering still runs out of
     * memory after downscaling, and true otherwise. For a widget class, an empty targetDiameters
     * is filled in place with every instance's diameter. For any other class, an empty set renders
     * nothing but still triggers the update request.
     */
    suspend fun generateImagery(
        context: Context,
        cls: Class<*>,
        targetDiameters: MutableSet<Int>
    ): Boolean {
        // first iterate over any appwidget instances that may get redrawn in this update
        val instanceIds = ArrayList<Int>();
        val className = cls.simpleName;
        // Only classes whose simple name contains "Widget", ignoring case, are treated as app
        // widget providers; the same test chooses the broadcast at the end.
        if (className.contains("Widget", true)) {
            val appWidgetManager = AppWidgetManager.getInstance(context);
            val provider = ComponentName(context, cls)
            instanceIds.addAll(appWidgetManager.getAppWidgetIds(provider).toList());
            if (debugFlags.enabled) Log.v("widget.ImageryGenerator", "found ids "+instanceIds.joinToString(","));
            if (instanceIds.isEmpty()) return false;
            val density = context.getResources().getDisplayMetrics().density;
            val isTesting = targetDiameters.isEmpty();
            // The loop runs over a copy so that ids can be removed from instanceIds inside it. The
            // diameter is the smaller side times density: a 110 x 150 dp widget at density 2.0
            // gives 220 px. Ids whose diameter is not in a non-empty target set are dropped, so
            // they get no broadcast.
            for (instanceId in instanceIds.toList()) {
                val size = WidgetSizeUtils.getWidgetSize(context, appWidgetManager, instanceId);
                val diameter = (Math.min(size.x, size.y)*density).toInt()
                if (isTesting) {
                    targetDiameters.add(diameter);
                } else if (!targetDiameters.contains(diameter)) {
                    instanceIds.remove(instanceId);
                }
            }
        }
        if (debugFlags.enabled) Log.d("widget.ImageryGenerator", "running for diameters "+targetDiameters);

        val moonImagery = MoonGraphics(context, System.currentTimeMillis());
        // If the realistic surface fetch does not succeed, the "surface_shadows" preference is
        // switched off and rendering goes on anyway.
        if (!moonImagery.isSurfaceCached) {
            val fetchStatus = moonImagery.fetchRealisticImagery(context);
            if (fetchStatus != LocationMath.ResultStatus.SUCCESS) {
                PrefsWrapper(context).putValue("surface_shadows", false);
            }
        }

        // now work through the set of pending images
        val cache = BitmapFileCache(context, null);
        for (diameter in targetDiameters) {
            // downscale factor, raised after each OutOfMemoryError
            var downscale = 1f
            while (true) {
                try {
                    val fileName = WidgetViews.imageFileName(moonImagery, diameter)
                    // An image is redrawn when the cache has no file of that name, and also
                    // whenever LocationSource reports disabled, even if a file exists.
                    if (TextUtils.isEmpty(cache.findByName(fileName)) ||
                        !LocationSource.isEnabled()
                    ) {
                        if (debugFlags.enabled) Log.d("widget.ImageryGenerator", "creating new image " + fileName)
                        val renderSize = (diameter / downscale).toInt()
                        val moonBitmap = moonImagery.drawMoon(renderSize)
                        val fullPath = cache.saveBitmap(fileName, moonBitmap)
                        // clearNamed gets the prefix that starts every file name for this
                        // diameter, plus the path just saved; an empty path skips the call.
                        if (fullPath.length > 0)
                            cache.clearNamed(
                                "provider_image_" + diameter,
                                fullPath.toString()
                            )
                    } else {
                        if (debugFlags.enabled) Log.d("widget.ImageryGenerator", "found in cache " + fileName)
                    }
                    break
                } catch (e: OutOfMemoryError) {
                    Log.w(
                        "widget.ImageryGenerator",
                        "OutOfMemory for diameter " + diameter + ", downscaling"
                    )
                    // Each OutOfMemoryError divides the render size further: 1 → 1.5 → 2.25 →
                    // 3.375, which stops. For diameter = 300 the attempts are 300, 200 and 133 px.
                    downscale *= 1.5f
                    // Returning here leaves the remaining diameters unrendered and sends no redraw
                    // request.
                    if (downscale > 3f) return false
                }
            }
        }
        // Only the ids left after filtering are sent, and the "from_imagery_service" extra marks
        // the broadcast as coming from here.
        if (className.contains("Widget", true)) {
            context.sendBroadcast(
                Intent(context, cls)
                    .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                    .putExtras(
                        bundleOf(
                            AppWidgetManager.EXTRA_APPWIDGET_IDS to instanceIds.toIntArray(),
                            "from_imagery_service" to true
                        )
                    )
            )
        } else if (TileService::class.java.isAssignableFrom(cls)) {
            val tileUpdater =  TileService.getUpdater(context)
            tileUpdater.requestUpdate(cls as Class<out TileService?>);
        }
        return true;
    }
}
