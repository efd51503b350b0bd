/*
 * Captures the device log with logcat, saves it through BitmapFileCache, zips it, and opens an
 * email composer with the archive attached. doInBackground does the work off the main thread and
 * returns false for the failures it catches. onPostExecute then shows a toast only when that
 * result is false. The Context is held weakly, and both callbacks stop early once it has been
 * collected. Companion builds the email intent. On Arc devices that is a Gmail web compose link;
 * otherwise it is a plain send intent.
 */
package app.bitmap;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import dev.raltelio.BaseApplication;

import com.alrovik.moon.android.R;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

public final class LogSender extends AsyncTask<CharSequence, Integer, Boolean> {
    public static final Companion companion = new Companion();
    private final WeakReference<Context> contextRef;

    public LogSender(Context context) { contextRef = new WeakReference<>(context); }

    @Override
    protected Boolean doInBackground(CharSequence... params) {
        Context context = contextRef.get();
        if (context == null) return false;

        BitmapFileCache cache = new BitmapFileCache(context, null);
        String filename = companion.getLogFilePrefix(context) +
                android.text.format.DateFormat.format("yyyyMMdd_hhmmss", System.currentTimeMillis()) + ".log";

        String zipname;
        try {
            Process logcat = Runtime.getRuntime().exec(
                    new String[]{ "logcat", "-v", "threadtime", "-d" });
            // The second argument is the live logcat output, so its stream is read to the end. The
            // `-d` flag makes logcat dump the buffer and exit rather than follow it.
            CharSequence name = cache.saveStream(filename, logcat.getInputStream(), null);

            String path = name.toString();
            // An empty path returns null, not false. onPostExecute only reacts to false, so no
            // toast appears in this case.
            if (TextUtils.isEmpty(path)) return null;

            zipname = path.replace(".log", ".zip");
            try {
                ZipUtils.zipFiles(zipname, path);
                // The plain log is deleted only after zipping succeeds. When zipping fails, the
                // unzipped log stays and is attached instead.
                BitmapFileCache.deletePath(path);
            } catch (IOException e) {
                zipname = path;
            }
        } catch (IOException e) {
            return false;
        }

        String address = context.getString(R.string.logRecipient);
        String subject = context.getString(R.string.app_name) + " log";

        // params[0] becomes the message body, so execute must be given at least one argument. The
        // read-URI grant lets the receiving app open the attachment. The provider authority must
        // match the package name plus ".logprovider".
        Intent intent = companion.buildEmailIntent(context, address, subject,
                params[0] + "\n")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context,
                        context.getPackageName() + ".logprovider", new File(zipname)));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            return false;
        }

        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        Context context = this.contextRef.get();
        if (context == null) return;
        // Only an explicit false shows the failure toast; a null result is ignored.
        if (Boolean.FALSE.equals(result))
            BaseApplication.makeToast(context, R.string.logSendFailed, Toast.LENGTH_LONG).show();
    }

    public static final class Companion {
        private Companion() {}

        public final String getLogFilePrefix(Context context) {
            return "log/" + context.getPackageName() + "_log_";
        }

        /**
         * Called from doInBackground on a worker thread, which is why the Arc branch prepares a
         * Looper before making its toast.
         */
        public final Intent buildEmailIntent(Context context, CharSequence address,
                     CharSequence subject, CharSequence message) {
            Intent result;
            if (BaseApplication.isArcDevice) {
                String uri;
                uri = "mailto:" + address + "?subject=" + subject +
                        "&body=" + message;

                // escaped % is %25, apparently escaped + is %2B
                uri = uri.replace("+", "%2B");
                // The whole mailto URI is encoded as one query value, so its own `?` and `&` reach
                // the web client intact.
                uri = "https://mail.google.com/mail/?extsrc=mailto&url=" + Uri.encode(uri);

                result = new Intent(Intent.ACTION_VIEW)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .setData(Uri.parse(uri));

                // A Toast needs a Looper on the calling thread, and AsyncTask worker threads have
                // none by default.
                if (Looper.myLooper() == null) Looper.prepare();
                Toast t = BaseApplication.makeToast(context, R.string.webMailNotice, Toast.LENGTH_SHORT);
                t.setGravity(Gravity.CENTER, 0, 0);
                t.show();
            }
            else {
                // Sends an application/zip payload with the recipient, subject and body as extras;
                // the caller adds the attachment stream.
                result = new Intent(Intent.ACTION_SEND)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
                        .setType("application/zip")
                        .putExtra(Intent.EXTRA_EMAIL, new String[]{address.toString()})
                        .putExtra(Intent.EXTRA_SUBJECT, subject)
                        .putExtra(Intent.EXTRA_TEXT, message);
            }

            return result;
        }
    }
}
