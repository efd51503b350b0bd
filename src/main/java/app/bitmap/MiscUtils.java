/*
 * Static helpers for rounding, angle normalization, reading nullable cursor columns, joining
 * sequences, locale choice, network reachability and device feature checks. BackgroundTask is a
 * thread-based task runner. It runs compute on its own thread and hands the result, and any
 * progress values, back through the Activity's UI thread when an Activity is set.
 */
package app.bitmap;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Build;
import android.text.TextUtils;

import dev.raltelio.BaseApplication;

import common.LanguageCodes;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;

public abstract class MiscUtils {
    private static final BaseApplication.LoggingConfig log = BaseApplication.debugState;

    public static final double LN2 = Math.log(2); // 0.6931471805599453

    public static final boolean IS_KITKAT_OR_LATER = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;

    /**
     * A negative direction floors and any other direction ceils. For example, (-1, 2.5) gives 2
     * and (1, 2.5) gives 3.
     */
    public static int truncate(int direction, float value) {
        return (int) ((direction < 0) ? Math.floor(value) : Math.ceil(value));
    }

    /**
     * value is in seconds and msec is floored to a multiple of it. For example, (125000, 60) gives
     * 60000 * 2 = 120000. A zero value throws ArithmeticException from the division.
     */
    public static long floorToUnit(long msec, long value) {
        value *= 1000;
        return value * (msec / value);
    }

    public static boolean xor(boolean a, boolean b) { return (a || b) && !(a && b); }

    /**
     * Keeps the app name on one line inside a sentence.
     */
    public static String formatAppName(String name) {
        return name.replace(' ', '\u00a0');
    }

    public static boolean hasAppWidgets(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_APP_WIDGETS);
    }

    public static String capitalize(String s) {
        if (TextUtils.isEmpty(s)) return s;
        return String.valueOf(s.charAt(0)).toUpperCase() + s.substring(1);
    }

    /**
     * A missing column throws inside getIntOrNull and yields def. A SQL NULL also yields def,
     * because unboxing null to int throws NullPointerException, which is caught here.
     */
    public static int getIntOrDefault(Cursor cursor, String name, int def) {
        try { return getIntOrNull(cursor, name); }
        catch (Throwable t) { return def; }
    }

    /**
     * Throws IllegalArgumentException for an unknown column. It returns null for SQL NULL so
     * callers can tell it apart from 0.
     */
    public static Integer getIntOrNull(Cursor cursor, String name) {
        int i = cursor.getColumnIndex(name);
        if (i < 0) throw new IllegalArgumentException("Column not found: " + name);

        return cursor.isNull(i) ? null : cursor.getInt(i);
    }

    /**
     * Keeps the device locale when its language code starts with any supported code; otherwise
     * falls back to English.
     */
    public static Locale getSupportedLocale() {
        String locale = Locale.getDefault().getLanguage();
        for(String code : LanguageCodes.supportedLanguages)
            if(locale.startsWith(code)) return Locale.getDefault();

        return Locale.ENGLISH;
    }

    public static Long getLongOrNull(Cursor cursor, String name) {
        int i = cursor.getColumnIndex(name);
        if (i < 0) throw new IllegalArgumentException("Column not found: " + name);

        return cursor.isNull(i) ? null : cursor.getLong(i);
    }

    public static double fraction(double value) {
        return value - Math.floor(value);
    }

    public static boolean isOnline() {
        return isReachable("http://www.google.com");
    }

    /**
     * True only when a connection opens without IOException, so it does network I/O. On the
     * Android main thread this throws NetworkOnMainThreadException, which is not caught here.
     */
    public static boolean isReachable(String target) {
        boolean result = true;
        URL url;
        try {
            url = new URL(target);
            try {
                HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
                urlc.connect();
                urlc.disconnect();
            } catch (IOException e) { result = false; }
        } catch (MalformedURLException e) { result = false; }
        return result;
    }

    /**
     * True where the app's widgets or live wallpaper can run, as they locate in the background.
     */
    public static boolean needsBackgroundLocation(Context context) {
        return hasAppWidgets(context) || hasLiveWallpaper(context);
    }

    /**
     * The value with exactly the given number of decimal places, e.g. (1.5, 2) gives "1.50".
     */
    public static String formatDecimal(double value, int places) {
        // String.format uses the default locale, so the decimal separator can be a comma.
        return String.format("%." + places + "f", value);
    }

    public static boolean isLandscape(Resources res) {
        return res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean hasLiveWallpaper(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LIVE_WALLPAPER)
                && !context.getPackageManager()
                .queryIntentActivities(
                new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER), 0)
                .isEmpty();
    }

    /**
     * Recursive, copying the remainder of the array at each level. For example, ["a","b","c"] with
     * "," gives "a,b,c". An empty array throws ArrayIndexOutOfBoundsException.
     */
    public static CharSequence joinSequences(CharSequence[] seq, CharSequence delim) {
        if (seq.length == 1) return seq[0];
        return new StringBuilder(seq[0])
                .append(delim)
                .append(joinSequences(Arrays.copyOfRange(seq, 1, seq.length), delim));
    }

    public static String joinIterable(Iterable<?> iterable, CharSequence delimiter) {
        return joinIterator(iterable.iterator(), delimiter);
    }

    public static String joinIterator(Iterator<?> iterator, CharSequence delimiter) {
        if (!iterator.hasNext()) return "";

        StringBuilder builder = new StringBuilder(iterator.next().toString());
        while (iterator.hasNext())
            builder.append(delimiter).append(iterator.next().toString());

        return builder.toString();
    }

    public static String joinChars(CharSequence[] seq, char delimiter) {
        return joinSequences(seq, String.valueOf(delimiter)).toString();
    }

    public static double log2(double x) {
        return Math.log(x) / LN2;
    }

    public static Calendar calendarOf(long time) {
        Calendar result = Calendar.getInstance();
        result.setTimeInMillis(time);
        return result;
    }

    /**
     * The result lies in [0, 360). `%` keeps the sign of its left operand, so -30 stays -30 and
     * then becomes 330; 725 becomes 5.
     */
    public static double normalizeDegrees(double degrees) {
        degrees %= 360.0;
        return (degrees < 0) ? degrees + 360.0 : degrees;
    }

    /**
     * The result lies in [-180, 180]. For example, 270 becomes -90, -200 becomes 160, and exactly
     * 180 is kept.
     */
    public static double normalizeDegreesSigned(double degrees) {
        degrees %= 360.0;
        return (Math.abs(degrees) > 180.0) ? degrees - (Math.signum(degrees) * 360.0) : degrees;
    }

    /**
     * Radian version of normalizeDegrees, with results in [0, 2π).
     */
    public static double normalizeRadians(double radians) {
        radians %= 2 * Math.PI;
        return (radians < 0) ? radians + 2 * Math.PI : radians;
    }

    /**
     * Radian version of normalizeDegreesSigned, with results in [-π, π].
     */
    public static double normalizeRadiansSigned(double radians) {
        radians %= 2 * Math.PI;
        return (Math.abs(radians) > Math.PI) ? radians - (Math.signum(radians) * 2 * Math.PI) : radians;
    }

    public static int monthOf(long timeMsec) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMsec);
        return monthIndex(calendar);
    }

    /**
     * Counts months from year zero, so consecutive months differ by one even across a year end.
     * December of year Y is Y*12+11 and the following January is (Y+1)*12.
     */
    public static int monthIndex(Calendar c) {
        return c.get(Calendar.YEAR) * 12 + c.get(Calendar.MONTH);
    }

    // return integer if value possible, otherwise default
    public static long parseIntOr(String value, int def) {
        // Values outside int range also throw NumberFormatException and return def, even though
        // the return type is long.
        try { return Integer.parseInt(value); }
        catch (NumberFormatException e) { return def; }
    }

    public static double roundDecimals(double value, int places) {
        // The NaN check keeps NaN, since Math.round(NaN) would return 0.
        if (Double.isNaN(value)) return Double.NaN;

        double p = Math.pow(10.0, places);
        // For example, (1.2345, 2) gives p = 100, then 123.45 rounds to 123, which becomes 1.23.
        return Math.round(value * p) / p;
    }

    /**
     * Like floorToUnit but rounds to the nearest multiple. For example, (90000, 60) gives 60000 *
     * round(1.5) = 120000.
     */
    public static long roundToUnit(long msec, long value) {
        value *= 1000;
        return value * Math.round((double) msec / value);
    }

    // This would be an alternative to AsyncTask that allows us to post the progress.
    public static abstract class BackgroundTask implements Runnable {
        private Thread thread;
        private Object[] params;
        private Object result;
        private boolean cancelled = false;
        protected Activity activity;

        /**
         * The thread is created here but started only by execute. Thread.start throws
         * IllegalThreadStateException when called a second time, so each instance runs once.
         */
        public BackgroundTask(Activity activity) {
            this.activity = activity;
            thread = new Thread(this);
        }
        protected abstract Object compute(Object... params);
        protected abstract void onResult(Object result);
        private static Object getResult(BackgroundTask bt) { return bt.result; }
        /**
         * Returns false before execute or after the thread finishes, as well as when already
         * cancelled. Without interrupting, compute still runs to the end, but its result and later
         * progress are dropped.
         */
        public boolean cancel(boolean mayInterruptIfRunning) {
            if (cancelled || !thread.isAlive()) return false;

            cancelled = true;
            if (mayInterruptIfRunning) {
                thread.interrupt();
                activity = null;
            }
            return true;
        }
        public void execute(Object... args) {
            params = args;
            thread.start();
        }
        public boolean isCancelled() { return cancelled; }
        protected void onProgressUpdate(Object... values) {}
        public final void publishProgress(Object... values) {
            if (!cancelled) new ProgressPublisher(values);
        }

        @Override
        public final void run() {
            // When no Activity is set, onResult runs on the worker thread itself. The Activity is
            // cleared afterwards so the finished task holds no reference to it.
            result =  compute(params);
            final Activity a = activity;
            if (!cancelled) {
                if (a == null) onResult(result);
                else
                    a.runOnUiThread(new ResultDeliverer());
            }

            activity = null;
        }

        private class ResultDeliverer implements Runnable {
            @Override
            public void run() { onResult(getResult(BackgroundTask.this)); }
        }

        /**
         * Dispatches itself from the constructor. Without an Activity each update gets its own new
         * thread, so updates may run in any order.
         */
        private class ProgressPublisher implements Runnable {
            Object[] values;
            public ProgressPublisher(Object... values) {
                this.values = values;

                final Activity a = activity;
                if (a == null) new Thread(this).start();
                else
                    a.runOnUiThread(this);
            }

            @Override
            public void run() { onProgressUpdate(values); }
        }
    }
}
