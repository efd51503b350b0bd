/*
 * Displays hours and minutes in a child TextView plus an AM/PM TextView, choosing "HH:mm" or
 * "h:mm" from the device's 24 hour setting. onFinishInflate binds the children and sets the first
 * pattern, so every later redraw depends on it having run. A live clock, chosen by XML attribute,
 * redraws on time broadcasts and on attach; otherwise it shows whatever setTime last gave, or
 * nothing for null. Any system settings change re-reads the pattern and redraws.
 */
package name.raltelio.common.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.ContentObserver;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.DateFormatSymbols;

import name.raltelio.common.AppSettings;
import name.raltelio.common.util.DateFormatUtil;
import name.raltelio.common.util.StyleableResIds;
import name.raltelio.common.util.TimeTickReceiver;
import name.raltelio.common.util.ViewIds;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalTime;

/**
 * A digital clock.  This widget displays the time as hours and
 * minutes in 12 or 24 hour format, depending on the user's settings,
 * with an AM/PM indicator in 12 hour format.
 */
public class DigitalClock extends LinearLayout implements TimeTickReceiver.TimeTickListener {

    /**
     * Debug flags from the app settings; when enabled, attach events are logged.
     */
    private static final AppSettings.DebugFlags logConfig = AppSettings.uiDebug;

    /**
     * Holds the AM/PM TextView and the default locale's AM and PM strings, read once when the
     * indicator is built; index 0 of getAmPmStrings is AM and index 1 is PM.
     */
    static class AmPmIndicator {
        private final String pmText;
        private final TextView amPmView;
        private final String amText;

        AmPmIndicator(View view) {
            amPmView = (TextView) view.findViewById(ViewIds.amPm);
            final DateFormatSymbols symbols = new DateFormatSymbols();
            final String[] ampm = symbols.getAmPmStrings();
            amText = ampm[0];
            pmText = ampm[1];
        }

        void setAmPm(boolean am) {
            amPmView.setText(am ? amText : pmText);
        }

        /**
         * Sets whether the AM/PM indicator is shown.
         *
         * @param amPmShown <code>true</code> to show the indicator.
         */
        void setAmPmShown(boolean amPmShown) {
            amPmView.setVisibility(amPmShown ? View.VISIBLE : View.GONE);

            // Collapse the indicator's width while it is hidden
            final ViewGroup.LayoutParams layoutParams = amPmView.getLayoutParams();
            if (amPmShown) {
                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            } else {
                layoutParams.width = 0;
            }
        }
    }

    /**
     * Shared by every DigitalClock instance; set on the first inflate and reused after that.
     */
    private static Typeface typeface;
    private boolean attached = false;
    private TextView timeView;
    private AmPmIndicator amPmIndicator;
    /**
     * Set only from the XML attribute in the constructor, default false; when true the clock shows
     * the current time and ignores values passed to setTime.
     */
    private boolean liveTime = false;
    @Nullable
    private LocalTime time;
    private String timePattern;
    @Nullable
    private DateTimeZone timeZone = null;

    /**
     * Watches all of Settings.System, descendants included, so any system setting change re-reads
     * the 12/24 hour preference and redraws.
     */
    private final ContentObserver timeSettingsObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            updateFormat();
            updateTime();
        }
    };
    private final TimeTickReceiver timeTickReceiver = new TimeTickReceiver(this, 65535);
    private final Handler handler = new Handler();

    public DigitalClock(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DigitalClock(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (attrs != null) {
            TypedArray attributes = context.obtainStyledAttributes(attrs, StyleableResIds.digitalClock, 0, 0);
            liveTime = attributes.getBoolean(StyleableResIds.digitalClockLiveTime, false);
            attributes.recycle();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (logConfig.enabled) Log.d("DigitalClock", "onAttachedToWindow "+this);
        // Keeps the receiver and observer from being registered twice if attach is reported again
        // without a detach.
        if (attached) return;
        attached = true;
        if (liveTime) timeTickReceiver.register(getContext());
        getContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, timeSettingsObserver);
        // Redraw on attach, since the time may have moved on while the view was detached.
        updateTime();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (!attached) return;
        attached = false;
        timeTickReceiver.unregister(getContext());
        getContext().getContentResolver().unregisterContentObserver(timeSettingsObserver);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (typeface == null) {
            typeface = Typeface.SANS_SERIF;
        }
        timeView = (TextView) findViewById(ViewIds.time);
        timeView.setTypeface(typeface);
        amPmIndicator = new AmPmIndicator(this);
        // A fixed clock starts at the current local time, so it shows something until setTime is
        // called.
        time = new LocalTime();
        // Must follow the indicator's creation because updateFormat uses amPmIndicator; updateTime
        // also needs timeView, so neither may run before inflation completes.
        updateFormat();
    }

    /**
     * Command the view to update the displayed time.
     * If the time is not set or is set to null, then no time will be displayed.
     */
    private void updateTime() {
        // In live mode the stored time is replaced by now, in the chosen zone or the device
        // default if none was set.
        if (liveTime) {
            if (timeZone == null) {
                time = DateTime.now().toLocalTime();
            } else {
                time = DateTime.now(timeZone).toLocalTime();
            }
        }
        if (time == null) {
            timeView.setText(null);
            amPmIndicator.setAmPmShown(false);
            return;
        }
        // For 15:05, "h:mm" prints "3:05" and "HH:mm" prints "15:05".
        String s = org.joda.time.format.DateTimeFormat.forPattern(timePattern).print(time);
        timeView.setText(s);
        // Hours 0 to 11 are AM; noon and later are PM, so 15:05 shows the PM text.
        amPmIndicator.setAmPm(time.getHourOfDay() < 12);
        amPmIndicator.setAmPmShown(timePattern.equals("h:mm"));
    }

    /**
     * Chooses the 12 or 24 hour pattern from the user's settings.
     */
    private void updateFormat() {
        boolean has24HourFormat = DateFormatUtil.is24HourFormat(getContext());

        if (has24HourFormat) {
            timePattern = "HH:mm";
        } else {
            timePattern = "h:mm";
        }
        amPmIndicator.setAmPmShown(timePattern.equals("h:mm"));
    }

    /**
     * Set the time displayed by this clock.
     *
     * @param localTime the time to display.  Set to null to blank out.
     */
    public void setTime(@Nullable LocalTime localTime) {
        // In live mode updateTime overwrites this value with the current time, so the argument
        // only sticks when liveTime is false.
        time = localTime;
        updateTime();
    }


    /** Set the text color of the clock. */
    public void setTextColor(@ColorInt int color) {
        timeView.setTextColor(color);
        amPmIndicator.amPmView.setTextColor(color);
    }

    public void setTimeZone(@NonNull String id) {
        // Joda throws IllegalArgumentException for an unknown id. The zone is read only by live
        // clocks when taking the current time.
        timeZone = DateTimeZone.forID(id);
        updateFormat();
        updateTime();
    }

    @Override
    public void onTimeChanged(String action, Bundle bundle) {
        // any change will update the time
        if (liveTime) {
            // Posting moves updateTime onto the handler's thread, the one that created this view;
            // updateTime then recomputes the time in the chosen zone.
            time = new LocalTime();
            handler.post(() -> {
                updateTime();
            });
        }
    }
}
