/*
 * Turns a rendered bitmap into a shared moon image. The constructor shows a progress dialog, and
 * the task is then given to BitmapUtils as a callback whose onBitmap does the work. onBitmap
 * shrinks the bitmap, saves it as a JPEG through BitmapFileCache, exposes it through FileProvider,
 * writes a subject and text from MoonPhase and MoonPhase2 times, and opens the system share
 * chooser. Failure paths go through showShareError, which posts an error dialog on the UI thread.
 */
package app.share

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.text.TextUtils
import android.text.format.DateFormat
import android.text.format.DateUtils
import android.view.ContextThemeWrapper
import androidx.core.content.FileProvider
import app.moonphase.MoonPhase
import app.moonphase.MoonPhase2
import app.ui.MessageDialogBuilder
import app.bitmap.BitmapFileCache
import com.alrovik.moon.android.R
import globe.graphics.BitmapUtils
import java.io.File
import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.TimeZone

class ShareImageTask(activity: Activity, private val timeMillis: Long, private val description: String) :
    BitmapUtils.BitmapCallback() {
    /**
     * Shown by the constructor and dismissed in onBitmap's finally block.
     */
    val progressDialog: ProgressDialog
    /**
     * Weak, so a pending render does not keep the activity from being collected; onBitmap and
     * showShareError quit quietly when it is gone.
     */
    private val activityRef: WeakReference<Activity>

    init {
        progressDialog = ProgressDialog.show(activity, "", activity.getString(R.string.share_progress), true)
        activityRef = WeakReference(activity)
        progressDialog.setCancelable(true)
    }

    private fun showErrorDialog(activity: Activity) {
        val contextThemeWrapper = ContextThemeWrapper(activity, R.style.MoonBase)
        MessageDialogBuilder(contextThemeWrapper)
            .title(R.string.share_failed_title)
            .message(R.string.cant_share)
            .buttons(R.string.ok, null)
            .show()
    }

    override fun onBitmap(bitmap: Bitmap?) {
        val activity: Activity = activityRef.get() ?: return
        try {
            if (bitmap == null) {
                showShareError()
                return
            }
            var scaledBitmap: Bitmap? = null
            var scale = 1f
            // Full size is never tried: the scale drops by 0.8 before each attempt, giving 0.8,
            // 0.64, 0.512, 0.41, 0.33, 0.26 and then 0.21, and the first size that does not throw
            // OutOfMemoryError is kept. For example, a 1000 by 800 bitmap becomes 800 by 640 if
            // memory allows.
            while (scale > 0.25f) {
                scale *= 0.8f
                try {
                    scaledBitmap = Bitmap.createScaledBitmap(
                        bitmap,
                        (bitmap.width * scale).toInt(),
                        (bitmap.height * scale).toInt(),
                        true
                    )
                    break
                } catch (e: OutOfMemoryError) {
                    // try again at a smaller scale
                }
            }
            // The source is recycled whether or not scaling succeeded, and it is not used below.
            bitmap.recycle()
            if (scaledBitmap == null) {
                showShareError()
                return
            }
            val prefix: String = "share/" + activity.getString(R.string.moon) + "_" +
                    activity.getString(R.string.share) + "_"
            // The file name uses year, month and day, then hour (kk, 1 to 24) and minute, so
            // shares of different times get different names.
            val format: CharSequence = DateFormat.format("yyyyMMdd_kkmm", timeMillis)
            val fileName = "$prefix$format.jpg"
            val bitmapCache = BitmapFileCache(activity, null)
            // Called with the same prefix that the new file name starts with, before that file is
            // saved.
            bitmapCache.clearNamed(prefix, "")
            val savedPath: String = bitmapCache.saveBitmap(fileName, scaledBitmap).toString()
            scaledBitmap.recycle()
            // An empty path means the save failed, so the error dialog is shown and no chooser
            // opens.
            if (TextUtils.isEmpty(savedPath)) {
                showShareError()
                return
            }
            val calendar: Calendar = Calendar.getInstance()
            calendar.setTimeInMillis(timeMillis)
            // This phase feeds the subject and the previous and next phase lookups. The
            // FileProvider authority below must match a provider declared for this package, or
            // getUriForFile throws.
            val moonPhase = MoonPhase(calendar.getTimeInMillis())

            // Get Uri for file
            val contentUri: Uri = FileProvider.getUriForFile(
                activity,
                activity.packageName.toString() + ".shareprovider",
                File(savedPath)
            )
            val subject: String = activity.getString(R.string.share_subject) + " " +
                    moonPhase.describe(activity, MoonPhase.DisplayMode.TEXT_ONLY)
            val stringBuilder: StringBuilder = StringBuilder()
            stringBuilder.append(description.replace('\n', ' '))
            stringBuilder.append(' ').append(activity.getString(R.string.at)).append(' ').append(
                DateUtils.formatDateTime(
                    activity, timeMillis,
                    DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_ABBREV_MONTH
                )
            )
            // MoonPhase2 with -1 and then 1 gives the label and time of the phase before and the
            // phase after, each added as a bulleted line.
            val previousPhase = MoonPhase2(activity, moonPhase, -1)
            stringBuilder.append("\n· ").append(
                activity.getString(
                    R.string.last_descr,
                    activity.getString(previousPhase.phaseLabelRes),
                    DateUtils.formatDateTime(
                        activity,
                        previousPhase.timeMillis,
                        DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_ABBREV_MONTH
                    )
                )
            )
            val nextPhase = MoonPhase2(activity, moonPhase, 1)
            stringBuilder.append("\n· ").append(
                activity.getString(
                    R.string.next_descr,
                    activity.getString(nextPhase.phaseLabelRes),
                    DateUtils.formatDateTime(
                        activity,
                        nextPhase.timeMillis,
                        DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_ABBREV_MONTH
                    )
                )
            )
            // Names the default time zone, choosing its daylight name when daylight time applies
            // at the shared moment.
            stringBuilder.append('\n').append(
                activity.getString(
                    R.string.all_dates_times,
                    TimeZone.getDefault().getDisplayName(
                        TimeZone.getDefault().inDaylightTime(calendar.time),
                        TimeZone.LONG
                    )
                )
            )
            stringBuilder.append("\n\n").append(activity.getString(R.string.share_credit))
            // The read-URI flag lets the chosen app open the content URI that goes with the JPEG
            // stream.
            activity.startActivity(
                Intent.createChooser(
                    Intent().setAction(Intent.ACTION_SEND).setType("image/jpeg")
                        .putExtra(Intent.EXTRA_STREAM, contentUri)
                        .putExtra(Intent.EXTRA_TEXT, stringBuilder as CharSequence)
                        .putExtra(Intent.EXTRA_SUBJECT, subject as CharSequence)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT),
                    activity.getString(R.string.share_title)
                )
            )
        } finally {
            // Runs on every path after the activity check, including exceptions thrown while
            // saving or building the text.
            if (progressDialog.isShowing) {
                progressDialog.dismiss()
            }
        }
    }

    fun showShareError() {
        val activity: Activity? = activityRef.get()
        // runOnUiThread lets any thread call this; nothing is shown once the activity is gone.
        activity?.runOnUiThread(Runnable { showErrorDialog(activity) })
    }
}
