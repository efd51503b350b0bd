/*
 * Builds and posts one persistent moon-phase notification each time the worker runs, provided the
 * feature is enabled. doWork computes a MoonPhase for the current time and device location. It
 * assembles a title, a line with the next event's label and date, and optionally the rise and set
 * times. It then picks an icon and a layout by API level and posts everything under id 1001. From
 * API 24 the small icon is a bitmap from createTintedIcon or createShadedIcon, chosen by the
 * "notif_icon_style" pref. From API 26 createChannel runs before the channel id is set on the
 * builder, and each repost under the same id replaces the previous notification.
 */
package app.dravaza.notif

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.drawable.Icon
import android.os.Build
import android.util.Log
import android.widget.RemoteViews
import androidx.work.WorkerParameters
import androidx.work.Worker
import app.dravaza.HandheldApp
import app.moon.MoonGraphics
import app.moon.MoonText
import app.moonphase.MoonPhase
import app.moonphase.MoonPhase2
import app.bitmap.MiscUtils
import app.bitmap.PrefsWrapper
import app.ui.TimeFormatter
import com.alrovik.moon.android.R
import com.alrovik.moon.pro.android.MoonActivity
import dev.raltelio.BaseApplication
import dev.raltelio.geo.DeviceLocation
import app.zone.DefaultTimeZoneProvider
import org.joda.time.DateTime
import kotlin.math.sign

class OngoingPhaseWorker(private val context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {
    override fun doWork(): Result {
        if (debugLog.enabled) Log.d("OngoingPhaseWorker", "doWork")
        // When the feature is off, the work still reports success, so nothing is posted and no
        // retry is requested.
        if (!OngoingPhaseNotifier.isOngoingPhaseEnabled(context)) return Result.success()

        val deviceLocation = DeviceLocation.getInstance(context)
        val data = MoonPhase(System.currentTimeMillis(), deviceLocation.location)
        val res = context.resources
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val intent = Intent(context, MoonActivity::class.java).setAction(Intent.ACTION_MAIN)
        // This single pending intent serves both as the custom layout's root click target and as
        // the standard content intent in the other branches.
        val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)

        val title = MoonPhase.formatIllumination(context, data.phase, MoonPhase.DisplayMode.TEXT_AND_PERCENTAGE)
        val prefs = PrefsWrapper(context)

        // model MoonPhase2 to find any upcoming event
        val nextPhase = MoonPhase2(context, data, 1)
        // Events are listed for the moment of the next modeled phase, not for now, and only the
        // first one is read, as a string resource id.
        val events = MoonPhase(nextPhase.timeMillis).listEvents(context, 3)

        // the label; if no upcoming event, use the phase name instead
        val eventLabel = if (events.isEmpty()) {
            res.getString(nextPhase.getPhaseLabelRes())
        } else {
            res.getString(events[0])
        }

        // the upcoming event with the date
        val eventDate = TimeFormatter(context).formatTime(DateTime(nextPhase.timeMillis)) + " " +
                (app.time.TimeFormatter.formatRelativeDate(context, nextPhase.timeMillis, DefaultTimeZoneProvider.current(), res.getBoolean(R.bool.useIsoDate)) ?: res.getString(R.string.today))

        // multi-line notif text
        val textArray: MutableList<CharSequence> = ArrayList(2)
        // This line is always added first, so textArray.first() below cannot fail, and the
        // rise/set line can only be a second entry.
        textArray.add(MiscUtils.capitalize(res.getString(R.string.colon, eventLabel, eventDate)))

        // current rise and set times, if location is enabled and available
        if (prefs.getBooleanOrResource(
                "notif_text_riset",
                R.bool.notif_text_riset_default
            ) && deviceLocation.canUseLocation(false) && deviceLocation.hasLocation()
        ) {
            // Before Android 12 the rise/set text is flattened to one line by turning newlines
            // into spaces. From 12 on, MoonText is called with 2 instead of 0, and the result is
            // kept as a CharSequence without toString.
            val riseSet: CharSequence =
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    MoonText.moonRiset(context, data, 0).toString()
                        .replace('\n', ' ')
                } else {
                    MoonText.moonRiset(context, data, 2)
                }
            textArray.add(riseSet)
        }

        // Setting only-alert-once keeps each repost under the same id from alerting again, and
        // public visibility shows the full content on the lock screen.
        val builder = Notification.Builder(context)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setVisibility(Notification.VISIBILITY_PUBLIC)

        // This stays null below API 24, but it is only read in the pre-Android-12 custom view,
        // which itself requires API 24.
        val bitmap: Bitmap?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val style = prefs.getStringOrResource("notif_icon_style", R.string.notif_icon_style_default)
            if (debugLog.enabled) Log.v("OngoingPhaseWorker", "notif_icon_style: $style")
            // A style of "tex" selects the texture icon and "2tone" selects the shaded icon. Any
            // other value also goes to createShadedIcon, but unshaded.
            bitmap = if (style == "tex") {
                createTintedIcon(context, data, prefs.getBooleanOrResource("notif_tilt_icon", R.bool.notif_tilt_icon_default))
            } else {
                createShadedIcon(
                    context, data,
                    prefs.getBooleanOrResource("notif_tilt_icon", R.bool.notif_tilt_icon_default),
                    style == "2tone"
                )
            }
            builder.setSmallIcon(Icon.createWithBitmap(bitmap))
        } else {
            bitmap = null
            builder.setSmallIcon(R.drawable.ic_notif_generic)
        }

        // from API 24 on, use custom content views
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Between API 24 and 30 a custom collapsed view carries the small-icon bitmap, the
            // text and a moon image, with a separate layout on Arc devices.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                val remoteViews = RemoteViews(
                    context.getPackageName(),
                    if (BaseApplication.isArcDevice) {
                        R.layout.notification_small_image_cros
                    } else {
                        R.layout.notification_small_image
                    }
                )

                remoteViews.setTextViewText(R.id.title, res.getString(R.string.app_title) + " • " + title)
                remoteViews.setTextViewText(R.id.primary_text, MiscUtils.joinIterable(textArray, "\n"))
                remoteViews.setOnClickPendingIntent(R.id.layout_root, pendingIntent)
                remoteViews.setImageViewBitmap(R.id.icon, bitmap)

                val width = res.getDimensionPixelSize(R.dimen.notif_image_size)
                val margin = res.getDimensionPixelSize(R.dimen.notif_image_margin)

                // The moon is drawn smaller than its square canvas by both margins; for example,
                // width 64 and margin 4 give a 56 px moon on a 64 by 64 image.
                val custom = MoonGraphics(context, data.timeMillis)
                    .drawMoonWithBackground(width - (margin * 2), width, width)
                remoteViews.setImageViewBitmap(R.id.moon_image, custom)

                builder.setCustomContentView(remoteViews)
            } else {
                // From Android 12 the collapsed view uses the standard title and text fields with
                // a full-sentence title, and only the expanded view is custom.
                builder.setContentText(textArray.first())
                    .setContentIntent(pendingIntent)
                    .setContentTitle(MoonPhase.formatIllumination(context, data.phase, MoonPhase.DisplayMode.FULL_SENTENCE))

                val remoteViews = RemoteViews(context.getPackageName(), R.layout.notification_big_content)

                remoteViews.setTextViewText(R.id.title, title)
                remoteViews.setTextViewText(R.id.primary_text, MiscUtils.joinIterable(textArray, "\n"))
                remoteViews.setOnClickPendingIntent(R.id.layout_root, pendingIntent)

                val custom = MoonGraphics(context, data.timeMillis)
                    .drawMoon(res.getDimensionPixelSize(R.dimen.notif_image_size))
                remoteViews.setImageViewBitmap(R.id.moon_image, custom)

                builder.setCustomBigContentView(remoteViews)
            }

            // The channel is created on every run, so it exists before its id is set; creating an
            // existing channel id does not add a second one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createChannel(context)
                builder.setChannelId("notif_channel_ongoing_phase")
            }
        } else {
            // before API 24, use the standard notification layout
            builder.setContentTitle(title)
                .setContentText(textArray.first())
                .setContentIntent(pendingIntent)

            // Below API 24 the standard layout is used, expanded either with a moon picture or,
            // when the rise/set line was added, with all lines as big text.
            if (prefs.getBooleanOrResource("notif_style_image", R.bool.notif_style_image_default)) {
                // big picture
                val bigPicture = MoonGraphics(context, data.timeMillis)
                    .drawMoonWithBackground(180, 560, 200)
                builder.setStyle(Notification.BigPictureStyle().bigPicture(bigPicture))
            } else if (textArray.size > 1) {
                builder.setStyle(Notification.BigTextStyle().bigText(MiscUtils.joinIterable(textArray, "\n")))
            }
        }
        // Using a fixed id of 1001 means each run updates the single ongoing notification.
        notificationManager.notify(1001, builder.build())

        return Result.success()
    }

    companion object {
        private val debugLog = HandheldApp.debugLog

        /**
         * Draws the current phase as a padded small icon; if shaded, the dark side is drawn
         * partly opaque.
         */
        fun createShadedIcon(c: Context, moon: MoonPhase, tilt: Boolean, shaded: Boolean): Bitmap {
            val size = c.resources.getDimensionPixelSize(R.dimen.notif_icon_size)
            val padding = c.resources.getDimension(R.dimen.notif_icon_padding)

            // With tilt, the rotation comes from the observer's location. Otherwise the rotation
            // is -90 times the latitude's sign: north gives -90, south gives 90, and exactly 0
            // latitude gives 0. With no location, the "hemisphere" pref decides, and only "south"
            // gives 90.
            val rotation = if (tilt) {
                moon.rotationFor(c, moon.observer.location)
            } else {
                val loc = moon.observer.location
                if (loc != null) {
                    -90f * loc.latitude.sign.toFloat()
                } else {
                    if (BaseApplication.getPreferences(c).getString("hemisphere", "north") == "south") 90f
                    else -90f
                }
            }
            // The moon fills the icon minus padding on both sides, e.g. size 24 and padding 2 give
            // a 20 px moon drawn at offset 2. Shaded passes 77, unshaded 0.
            val bitmap = moon.drawMoon(
                size - (2 * padding).toInt(),
                rotation,
                if (shaded) 77 else 0,
                c.resources.getDimension(R.dimen.notif_icon_outline_width)
            )

            // The output is a full-size square, so the padding around the smaller moon bitmap
            // stays transparent.
            val combined = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            Canvas(combined).drawBitmap(bitmap, padding, padding, null)
            return combined
        }

        /**
         * Returns the moon texture as an icon whose alpha follows the texture's brightness.
         */
        fun createTintedIcon(c: Context, moon: MoonPhase, tilt: Boolean): Bitmap {
            val paint = Paint()
            // alpha is scaled up as less of the moon is lit
            val f = 0.33f + 0.3f * (1 - moon.illumination())
            // The matrix keeps RGB and replaces alpha with f times the sum of R, G and B, clamped
            // to 255, ignoring the source alpha. At full illumination f is 0.33, so a 128 grey
            // pixel gets alpha of about 127. At no illumination f is 0.63, and dark texture
            // becomes more visible.
            paint.colorFilter = ColorMatrixColorFilter(
                ColorMatrix(
                    floatArrayOf(
                        1f, 0f, 0f, 0f, 0f,
                        0f, 1f, 0f, 0f, 0f,
                        0f, 0f, 1f, 0f, 0f,
                        f, f, f, 0f, 0f
                    )
                )
            )

            val size = c.resources.getDimensionPixelSize(R.dimen.notif_icon_size)

            val mg = MoonGraphics(c, moon.timeMillis)
            // Stars are turned off so that only the texture contributes brightness, and therefore
            // alpha.
            mg.setWpStars(false)
            if (!tilt) {
                // Without tilt the moon is fixed at -90 degrees; with tilt, MoonGraphics keeps its
                // own rotation.
                mg.setRotation(-90f)
            }
            val bitmap = mg.drawMoonWithBackground(size, size, size)
            val combined = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            Canvas(combined).drawBitmap(bitmap, 0f, 0f, paint)
            return combined
        }

        /**
         * The version check is inside this method, so callers may invoke it on any API level, and
         * below 26 it does nothing.
         */
        fun createChannel(c: Context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(
                    "notif_channel_ongoing_phase",
                    c.getString(R.string.phase_notif_options_title),
                    NotificationManager.IMPORTANCE_LOW
                )
                channel.setDescription(c.getString(R.string.notify_ongoing_phase_summary))
                // Public lock-screen visibility on the channel matches the visibility set on each
                // notification.
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC)
                val notificationManager = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.createNotificationChannel(channel)
            }
        }
    }
}
