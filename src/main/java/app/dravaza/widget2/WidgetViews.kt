/*
 * Builds the RemoteViews for the resizable moon widget: its text lines, a layout chosen from the
 * widget's dp size, a tinted logo, the moon image or a placeholder, and a refresh alarm during
 * eclipses. buildRemoteViews calls buildTextLines, which also stores the count of enabled text
 * options in enabledTextLines. The layout test reads that count afterwards, so the two must run in
 * that order. The moon image is either a content URI taken from imageUris or, when there is none
 * and no eclipse is found, a drawn translucent circle with a pending message. imageFileName and
 * roundedTimestamp define the cache file names that ImageryGenerator renders into.
 */
package app.dravaza.widget2

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.text.SpannableString
import android.text.TextUtils
import android.text.format.DateUtils
import android.text.style.BackgroundColorSpan
import android.text.style.StyleSpan
import android.util.Log
import android.util.SparseArray
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import androidx.core.content.res.ResourcesCompat
import app.bitmap.MiscUtils
import app.bitmap.PrefUtils
import app.bitmap.PrefsWrapper
import app.moon.MoonGraphics
import app.moon.MoonText
import app.moonphase.Eclipse
import app.moonphase.MoonPhase
import app.moonphase.MoonPhase2
import app.time.TimeFormatter
import com.alrovik.moon.android.R
import com.alrovik.moon.pro.android.ResizableWidgetProvider
import dev.raltelio.BaseApplication
import kotlin.math.roundToInt

object WidgetViews {
    private val debugFlags = BaseApplication.debugState
    /**
     * Count of enabled text options from the latest buildTextLines call; it is object-wide state,
     * read by the row-layout test in buildRemoteViews.
     */
    private var enabledTextLines = 0;

    // tints the given image and draws it over the base image
    private fun tintBitmap(r: Resources, resource: Int, tintColor: Int): Bitmap {
        val baseImage = BitmapFactory.decodeResource(r, R.drawable.logo_base);
        // If the tint resource cannot be decoded, the plain base image is returned untinted.
        val tintImage = BitmapFactory.decodeResource(r, resource) ?: return baseImage;
        val bm =
            Bitmap.createBitmap(baseImage.width, baseImage.height, Bitmap.Config.ARGB_8888);
        val canvas = Canvas(bm);
        canvas.drawBitmap(tintImage, 0f, 0f, null);
        // SRC_IN recolors only the pixels the tint image drew and keeps their alpha; DST_OVER then
        // draws the base image behind them. The result has the base image's size, so a larger tint
        // image is clipped.
        canvas.drawColor(tintColor, PorterDuff.Mode.SRC_IN);
        val paint = Paint();
        paint.setXfermode(PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
        canvas.drawBitmap(baseImage, 0f, 0f, paint);
        return bm;
    }

    private fun isHuaweiLauncher(context: Context):Boolean {
        // True only on API 26 and up with that launcher as home. On it, text keeps its line breaks
        // and the _v26 layouts are used.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                "com.huawei.android.launcher" == PrefUtils.getHomePackage(context))
    }
    fun roundedTimestamp(): Long {
        val realNow = System.currentTimeMillis();
        // The timestamp is floored with unit 3600, or with 60 while Eclipse.eclipseAt finds an
        // eclipse now. Because it is part of imageFileName, the smaller unit makes file names, and
        // so fresh renders, change more often during an eclipse.
        return if (Eclipse.eclipseAt(realNow, false) == null) MiscUtils.floorToUnit(realNow, 3600)
        else MiscUtils.floorToUnit(realNow, 60);
    }
    /**
     * Lines come in a fixed order: a highlighted special event, then percentage and description,
     * moon rise/set, sun rise/set and next phase, each gated by its preference. Empty rise/set
     * strings are skipped, so the list can be empty.
     */
    fun buildTextLines(context: Context, size: Point, phase: MoonPhase):ArrayList<CharSequence> {
        val textLines = ArrayList<CharSequence>();
        val prefs = PrefsWrapper(context)
        val r = context.resources;
        // When the smaller side is below 132, the percentage line uses JUST_PERCENTAGE instead of
        // FULL_PERCENTAGE.
        val smallMode = Math.min(size.x, size.y) < 132;

        val optPct =
            if (prefs.getBooleanOrResource("widget_text_phase_pct", R.bool.pref_widget_text_phase_pct_default)) 1 else 0
        val optDescr =
            if (prefs.getBooleanOrResource("widget_text_phase_descr", R.bool.pref_widget_text_phase_descr_default)) 1 else 0
        val optMoonRiset =
            if (prefs.getBooleanOrResource("widget_text_moon_riset", R.bool.pref_widget_text_moon_riset_default)) 1 else 0
        val optSunRiset =
            if (prefs.getBooleanOrResource("widget_text_sun_riset", R.bool.pref_widget_text_sun_riset_default)) 1 else 0
        val optNextPhase =
            if (prefs.getBooleanOrResource("widget_text_next_phase", R.bool.pref_widget_text_next_phase_default)) 1 else 0
        // Each option is 0 or 1, so the sum is how many of the five options are on, whether or not
        // those lines end up with text.
        enabledTextLines = optPct + optDescr + optMoonRiset + optSunRiset + optNextPhase;
        val events = phase.listEvents(context, 1);
        if (!events.isEmpty()) {
            val specialEvent = MoonText.specialName(context, events[0]);
            specialEvent.setSpan(
                BackgroundColorSpan(
                    ResourcesCompat.getColor(
                        context.resources,
                        R.color.specialEventBackground,
                        null
                    )
                ), 0, specialEvent.length, 0
            );
            textLines.add(specialEvent)
        }

        // When the current events carry a phase type, the percentage and description lines are
        // left out. The description also requires that there are no events at all.
        if (events.phaseType == null) {
            if (optPct != 0) {
                textLines.add(
                    phase.describe(
                        context,
                        if (smallMode) MoonPhase.DisplayMode.JUST_PERCENTAGE
                        else MoonPhase.DisplayMode.FULL_PERCENTAGE
                    )
                )
            }
            if (optDescr != 0 && events.isEmpty()) {
                val descr = MiscUtils.capitalize(phase.describe(context, MoonPhase.DisplayMode.TEXT_ONLY));
                // With both options on, the description follows the percentage in parentheses.
                if (optPct != 0) textLines.add("(" + descr + ")") else textLines.add(descr)
            }
        }

        if (optMoonRiset != 0) {
            val moonRiseSet = MoonText.moonRiset(context, phase, 0).toString()
            if (!TextUtils.isEmpty(moonRiseSet)) {
                if (isHuaweiLauncher(context)) {
                    textLines.add(moonRiseSet);
                } else {
                    textLines.add(moonRiseSet.replace('\n', ' '))
                }
            }
        }
        if (optSunRiset != 0) {
            val sunRiseSet = MoonText.sunRiset(context).toString()
            if (!TextUtils.isEmpty(sunRiseSet)) {
                if (isHuaweiLauncher(context)) textLines.add(sunRiseSet) else textLines.add(
                    sunRiseSet.replace(
                        '\n',
                        ' '
                    )
                )
            }
        }

        if (optNextPhase != 0) {
            val nextPhase = MoonPhase2(context, phase, 1);
            var nextName:String? = null;
            // nextName stays null, and no line is added, when the next phase's events equal the
            // current ones. Otherwise it is the first next event's string, or the phase label when
            // there are no next events.
            val nextEvents = MoonPhase(nextPhase.getTimeMillis()).listEvents(context, 3);
            if (nextEvents.isEmpty()) nextName = r.getString(nextPhase.phaseLabelRes)
            else if (nextEvents != events) nextName = r.getString(nextEvents[0])

            if (nextName != null) {
                val timeDiff = nextPhase.getTimeMillis() - phase.timeMillis
                val textTimeDiff: String
                // A gap under an hour shows "<" plus the one-hour plural. Longer gaps are rounded
                // with MiscUtils.roundToUnit and formatted fully abbreviated.
                if (timeDiff < DateUtils.HOUR_IN_MILLIS) {
                    textTimeDiff = "<" + r.getQuantityString(R.plurals.hours, 1, 1)
                } else {
                    val roundedTimeDiff = MiscUtils.roundToUnit(timeDiff, 3600)
                    textTimeDiff = TimeFormatter.formatDuration(
                        roundedTimeDiff,
                        r, TimeFormatter.AbbreviationLevel.ABBREV_ALL, false
                    )
                }
                textLines.add(
                    MiscUtils.capitalize(
                        r.getString(
                            R.string.nextPhaseIn,
                            nextName,
                            textTimeDiff
                        )
                    )
                )
            }
        }
        return textLines;
    }
    /**
     * size is in dp: it is compared with the dp font size and multiplied by density to get pixels,
     * while diameterInPx is already in pixels. Without text the square layout is used. Otherwise
     * the layout comes from the "widget_layout" preference and the estimated text height. An
     * imageUris entry for widgetId that is not a CharSequence makes the cast throw.
     */
    fun buildRemoteViews(
        context: Context,
        widgetId: Int,
        size: Point,
        diameterInPx: Int,
        checkForImagery: Boolean,
        shouldAddText: Boolean,
        imageUris: SparseArray<*>?
    ): RemoteViews {
        val r = context.resources;
        val density = r.getDisplayMetrics().density;
        val prefs = PrefsWrapper(context);
        var textLines: java.util.ArrayList<CharSequence>;
        var chosenLayout: Int;
        val phaseNow = MoonPhase();
        // knownEclipse decides both whether the placeholder is drawn and whether the three-minute
        // alarm is set.
        val knownEclipse = Eclipse.findEclipse(MoonPhase(), false);
        val textSizePx = r.getDimension(R.dimen.widgetTextSize);
        if (!shouldAddText) {
            chosenLayout = R.layout.widget_square // special mode for just rendering the picture
            textLines = java.util.ArrayList<CharSequence>();
        } else {
            if (debugFlags.enabled) Log.v("WidgetViews", "Widget data is ON for #" + widgetId);

            textLines = buildTextLines(context, size, phaseNow)
            // padding between the moon and the text region
            val layoutPaddingVert = 8;
            // Font size in dp, 10% above the text dimension; it serves as both the line height and
            // the base for character width.
            val fontSizeDpSP = textSizePx * 1.1f / r.getDimension(R.dimen.oneDp);
            val textRegion: android.graphics.Point;
            // Text goes below the moon in a portrait widget and beside it otherwise, with the moon
            // taking a square of the shorter side. For 110 x 250 dp: 250 - (110 + 8) = 132, then
            // both sides lose 8 more, giving 102 x 124.
            if (size.x < size.y) { // column
                textRegion =
                    Point(size.x, Math.max(1, size.y - (size.x + layoutPaddingVert)))
            } else { // row
                textRegion =
                    Point(Math.max(1, size.x - (size.y + layoutPaddingVert)), size.y)
            }
            textRegion.x = Math.max(1, textRegion.x - layoutPaddingVert)
            textRegion.y = Math.max(1, textRegion.y - layoutPaddingVert)

            val layoutPref = prefs.getStringOrResource("widget_layout", R.string.pref_widget_layout_default);
            if (layoutPref == "square") chosenLayout = R.layout.widget_square
            else {
                val totalLinesNeeded: Int;
                // A text region thinner than one line forces the estimate to 99 lines, so the
                // column test cannot be met.
                if (Math.min(textRegion.x, textRegion.y) < fontSizeDpSP) {
                    totalLinesNeeded = 99;
                } else {
                    // Each character is counted as 0.42 font sizes wide, and lines wrap by region
                    // width. With fontSizeDpSP 15.4 and width 102, a 30-character line needs
                    // ceil(30 × 15.4 × 0.42 / 102) = ceil(1.9) = 2 lines.
                    totalLinesNeeded = textLines.sumOf { text ->
                        Math.ceil((text.length * fontSizeDpSP * .42f / textRegion.x).toDouble())
                            .toInt()
                    }
                }
                if (debugFlags.enabled) Log.v(
                    "WidgetViews",
                    "Widget text lines estimated to be " + totalLinesNeeded + " at " + fontSizeDpSP + "dp"
                )
                val sqrScale = size.y.toDouble() - size.x.toDouble();
                // Column layout is used when height exceeds width by more than the estimated text
                // height plus 12 dp; "land" still forces a row here.
                if (sqrScale > Math.ceil((totalLinesNeeded * fontSizeDpSP + 12).toDouble())) { // non-square layout
                    chosenLayout = if (layoutPref == "land") horizLayout()
                    else if (isHuaweiLauncher(context)) R.layout.widget_column_v26
                    else R.layout.widget_column;
                } else if (size.x - size.y > Math.max(
                        5,
                        enabledTextLines
                    ) * fontSizeDpSP * 1.2f &&
                        (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1 || enabledTextLines == totalLinesNeeded ||
                                size.y > totalLinesNeeded * fontSizeDpSP)
                ) {
                    // Row layout needs the width's excess over the height to be greater than 1.2
                    // line heights per enabled option, counting at least 5. On API 25 and up, it
                    // also needs the estimate to equal the enabled count or the height to fit all
                    // estimated lines. "port" turns this into the plain column layout.
                    chosenLayout = if (layoutPref == "port") R.layout.widget_column
                    else if (isHuaweiLauncher(context)) R.layout.widget_row_v26
                    else R.layout.widget_row;
                } else {
                    // Fallback: "land" and "port" force their layouts, and anything else gets the
                    // square layout.
                    chosenLayout = if (layoutPref == "land") horizLayout()
                    else if (layoutPref == "port") (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) R.layout.widget_column_v26 else R.layout.widget_column)
                    else R.layout.widget_square; // don't need any special layout handling in this case
                }
            }
        }

        val views = RemoteViews(context.packageName, chosenLayout);
        // The text and logo color follow the current phase through MoonText.colorFor.
        val tintColor = MoonText.colorFor(phaseNow.phase, MoonGraphics.isCheeseEnabled(prefs))
        var scaledLogo: Bitmap
        if (shouldAddText) {
            views.setTextViewTextSize(R.id.widgetText, TypedValue.COMPLEX_UNIT_PX, textSizePx)
            scaledLogo = tintBitmap(r, R.drawable.logo_with_text, tintColor);
        } else {
            if (debugFlags.enabled) Log.v("WidgetViews", "Widget data is OFF for #$widgetId")
            scaledLogo = tintBitmap(r, R.drawable.logo_plain, tintColor);
        }

        // The logo needs width plus height of at least 220 dp, and also requires checkForImagery.
        val shouldShowLogo = ((size.x + size.y) >= 220)
        if (shouldShowLogo && checkForImagery) {
            views.setImageViewBitmap(R.id.logo, scaledLogo);
            views.setViewVisibility(R.id.logo, View.VISIBLE)
            var paddingLeft = 0;
            var paddingRight = 0;
            var paddingAll = 0;
            if (Math.max(size.x, size.y) < 110) {
                // When both sides are under 110 dp, the only padding is a 4 dp margin on the
                // logo's left and bottom.
                paddingAll = (4 * density).toInt()
            } else {
                if (chosenLayout == R.layout.widget_square) {
                    // setViewPadding takes left, top, right, bottom, so paddingRight becomes the
                    // frame's top padding and paddingLeft its right padding. For 150 x 150 dp at
                    // density 2 with a 280 px moon, both are (300 - 280) / 2 = 10 px.
                    paddingLeft = (size.x * density - diameterInPx).toInt() / 2
                    paddingRight = (size.y * density - diameterInPx).toInt() / 2
                } else if (shouldAddText) {
                    // no extra padding when text is shown
                } else {
                    // padding the top and right
                    paddingLeft = Math.max(
                        0.0,
                        Math.hypot(diameterInPx / 2.0, diameterInPx / 2.0) -
                                (diameterInPx / 2.0f + 2.0f * r.getDimension(R.dimen.widgetInset))
                    ).toInt()
                    // The computed value is the gap from the circle to the corner of its bounding
                    // square (half-diagonal minus radius), less two insets. A 200 px moon with an
                    // 8 px inset gives 141.4 - 116 = 25 px, and the result is clamped at zero.
                    paddingRight = paddingLeft
                }
            }
            views.setViewPadding(R.id.contentFrame, 0, paddingRight, paddingLeft, 0)
            views.setViewPadding(R.id.logo, paddingAll, 0, 0, paddingAll)
            // The square layout's text keeps clear of the logo below it.
            if (chosenLayout == R.layout.widget_square)
                views.setViewPadding(R.id.widgetText, 0, 0, 0, scaledLogo.height + paddingAll)
        } else {
            views.setViewVisibility(R.id.logo, View.GONE)
        }

        // The entry is appended directly after the ".imageprovider" authority; no separator is
        // added here.
        if (imageUris != null &&
            !TextUtils.isEmpty(imageUris.get(widgetId) as CharSequence?)
        ) { // just update the image to the Uri that was set
            val uri = Uri.parse("content://" + context.packageName + ".imageprovider" + imageUris.get(
                widgetId
            ))
            views.setUri(R.id.moonImage, "setImageURI", uri)
        } else if (knownEclipse == null) {
            // no image available: show a placeholder circle and message
            if (chosenLayout != R.layout.widget_square) textLines.clear()
            textLines.add(0, r.getString(R.string.imageryPending))
            val paint =
                android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
            // Int.MIN_VALUE read as ARGB is alpha 0x80 with zero color, a half-transparent black.
            // Bitmap.createBitmap throws when diameterInPx is not positive.
            paint.setColor(Int.MIN_VALUE)
            paint.setStyle(android.graphics.Paint.Style.FILL)
            val imageToContextBg = Bitmap.createBitmap(
                diameterInPx, diameterInPx,
                Bitmap.Config.ARGB_4444
            )
            val c = Canvas(imageToContextBg)
            val center = diameterInPx / 2f
            c.drawCircle(center, center, center, paint)
            views.setImageViewBitmap(R.id.moonImage, imageToContextBg)
        }
        if (textLines.isEmpty()) {
            views.setViewVisibility(R.id.textFrame, View.GONE)
        } else {
            views.setViewVisibility(R.id.textFrame, View.VISIBLE)
            var compactText: CharSequence
            // Without the logo only the first line is shown, which is the pending message or
            // special event when either is present.
            if (!shouldShowLogo) {
                compactText = textLines.get(0);
            } else {
                compactText = MiscUtils.joinIterable(textLines, "\n");
            }
            if (chosenLayout == R.layout.widget_square) {
                // In the square layout, text over a moon lit above 0.9 is made bold, and its width
                // is capped at the moon's diameter.
                if (phaseNow.illumination() > .9) {
                    val spannable = SpannableString(compactText)
                    spannable.setSpan(
                        StyleSpan(Typeface.BOLD),
                        0,
                        spannable.length,
                        0
                    )
                    compactText = spannable
                }
                views.setInt(R.id.widgetText, "setMaxWidth", diameterInPx)
            }
            views.setTextViewText(R.id.widgetText, compactText)
            views.setTextColor(R.id.widgetText, tintColor)
        }

        // While an eclipse is found, each build schedules the next one, so updates repeat about
        // every three minutes until findEclipse returns null. Every call passes the same intent
        // with request code 0, so a single alarm keeps being rescheduled rather than alarms piling
        // up.
        if (knownEclipse != null) {
            // schedule another update in three minutes
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // No ids: every widget shares this one alarm, so the update redraws them all.
            val intent = Intent(context, ResizableWidgetProvider::class.java)
                .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            // meaning - get a broadcast intent that overwrites anything that's there
            val pendingIntent =
                PendingIntent.getBroadcast(
                    context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                );
            // 180,000 ms is three minutes. RTC does not wake a sleeping device.
            // From S on, exact alarms need permission; without it the alarm is inexact.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms())
                am.setExact(AlarmManager.RTC, System.currentTimeMillis() + 180000, pendingIntent)
            else am.set(AlarmManager.RTC, System.currentTimeMillis() + 180000, pendingIntent)
        }

        return views
    }

    private fun horizLayout() : Int {
        // Picks the v26 row layout by API level alone, without checking the launcher.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) R.layout.widget_row_v26 else R.layout.widget_row;
    }
    /**
     * Two renders share a name only when diameter, whole-degree latitude and longitude, surface
     * mode and roundedTimestamp all match. Without a location, both cells are 999.
     * ImageryGenerator treats a matching name as already rendered.
     */
    fun imageFileName(graphics: MoonGraphics, diameterInPx: Int): CharSequence {
        val moonLoc = graphics.getLocation();
        val latCell = (if (moonLoc != null) moonLoc.getLatitude() else 999.0).roundToInt()
        val lonCell = (if (moonLoc != null) moonLoc.getLongitude() else 999.0).roundToInt()
        val roundedTimestamp = roundedTimestamp()
        return java.lang.StringBuilder("provider_image_")
            .append(diameterInPx).append("_").append(latCell).append("_").append(lonCell)
            .append("_").append(graphics.surfaceMode).append("_")
            .append(roundedTimestamp).append(".png")
    }
}
