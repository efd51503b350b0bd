package app.datetime;

import android.content.Context;
import android.text.format.DateUtils;

import org.joda.time.ReadableInstant;

/**
 * The date of an instant as text for a summary line; flags are DateUtils FORMAT_ flags.
 */
public final class DateTimeSummary {
    private DateTimeSummary() {
    }

    public static String format(Context context, ReadableInstant dateTime, int flags) {
        return DateUtils.formatDateTime(context, dateTime.getMillis(), flags);
    }
}
