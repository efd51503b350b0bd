/*
 * Shows a time of day as text plus a separate AM/PM label, binding the layout's time and am_pm
 * views in onFinishInflate, which must run before any display update. With the autoUpdate
 * attribute set, each refresh reads the current time, in timeZone if one was set, and from attach
 * to detach a TimeChangeReceiver calls onTimeChanged. Without it the view shows whatever setTime
 * last supplied, starting from the time at inflation. A settings observer registered over the same
 * span re-reads the 12/24-hour choice on any system settings change.
 */
package dev.raltelio.ui;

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

import dev.raltelio.BaseApplication;

import com.alrovik.moon.android.R;
import app.time.TimeChangeReceiver;
import app.ui.TimeFormatter;

import java.text.DateFormatSymbols;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;

/**
 * Like AnalogClock, but digital.
 */

public class DigitalClock extends LinearLayout implements TimeChangeReceiver.TimeChangeListener {
	private static final BaseApplication.LoggingConfig debugConfig = BaseApplication.debugState;

	/**
	 * Reads the locale's AM and PM strings once at construction, index 0 for AM and 1 for PM, so a
	 * later locale change is not reflected.
	 */
	static class AmPmIndicator {
		private final TextView label;
		private final String amString;
		private final String pmString;

		AmPmIndicator(View parent) {
			label = (TextView) parent.findViewById(R.id.am_pm);
			DateFormatSymbols symbols = new DateFormatSymbols();
			String[] strings = symbols.getAmPmStrings();
			amString = strings[0];
			pmString = strings[1];
		}

		static TextView getLabel(AmPmIndicator indicator) {
			return indicator.label;
		}

		void setAmPm(boolean am) {
			label.setText(am ? amString : pmString);
		}

		/**
		 * Besides the visibility change, a hidden label gets zero width and a shown one wraps its
		 * content.
		 */
		void setShown(boolean shown) {
			label.setVisibility(shown ? View.VISIBLE : View.GONE);
			ViewGroup.LayoutParams layout = label.getLayoutParams();
			if (shown) {
				layout.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			} else {
				layout.width = 0;
			}
		}
	}

	/**
	 * Static, so every clock shares one typeface, set to sans serif by the first inflation.
	 */
	private static Typeface clockTypeface;
	private boolean autoUpdateEnabled = false;
	private AmPmIndicator amPmIndicator;
	private String timeFormat;
	private TextView timeView;
	private DateTimeZone timeZone = null;
	private LocalTime currentTime;
	/**
	 * Guards against registering or unregistering the receiver and the observer twice.
	 */
	private boolean attached;
	private final TimeChangeReceiver tickRegistrar = new TimeChangeReceiver(this, 65535);
	private final Handler handler;
	// Observes the user 12/24 hour preference.
	private final ContentObserver settingsObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			refreshFormat(DigitalClock.this);
			refreshTime(DigitalClock.this);
		}
	};

	public DigitalClock(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DigitalClock(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Bound to the looper of the thread that builds the view, so onTimeChanged updates the
		// views there.
		handler = new Handler();
		if (attrs != null) {
			TypedArray array = context.obtainStyledAttributes(
					attrs, R.styleable.DigitalClock, 0, 0);
			autoUpdateEnabled = array.getBoolean(R.styleable.DigitalClock_autoUpdate, false);
			array.recycle();
		}
	}

	static void refreshFormat(DigitalClock v) {
		v.updateTimeFormat();
	}

	static void refreshTime(DigitalClock v) {
		v.updateDisplay();
	}

	/**
	 * 24-hour mode prints "HH:mm" with no label, so 13:05 reads "13:05"; otherwise "h:mm" reads
	 * "1:05" and the label is shown.
	 */
	private void updateTimeFormat() {
		timeFormat = TimeFormatter.is24HourFormat(getContext()) ?
			"HH:mm" : "h:mm";
			amPmIndicator.setShown(timeFormat.equals("h:mm"));
	}

	private void updateDisplay() {
		if (autoUpdateEnabled) {
			// timeZone is consulted only here, so setTimeZone has no visible effect without
			// autoUpdate.
			if (timeZone == null) {
				currentTime = DateTime.now().toLocalTime();
			} else {
				currentTime = DateTime.now(timeZone).toLocalTime();
			}
		}
		// A null time, reachable through setTime(null), clears the text and hides the label.
		if (currentTime == null) {
			timeView.setText(null);
			amPmIndicator.setShown(false);
		} else {
			String sequence = DateTimeFormat.forPattern(timeFormat).print(currentTime);
			timeView.setText(sequence);
			// Hours 0 to 11 show AM and 12 to 23 show PM.
			amPmIndicator.setAmPm(currentTime.getHourOfDay() < 12);
			amPmIndicator.setShown(timeFormat.equals("h:mm"));
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (debugConfig.enabled) { Log.d("DigitalClock", "onAttachedToWindow "+this); }
		if (attached) {
			return;
		}
		attached = true;

		if (autoUpdateEnabled) {
			tickRegistrar.startListening(getContext());
		}
		// Observing all of Settings.System with descendants means any system setting change
		// re-runs both format and display.
		getContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, settingsObserver);
		updateDisplay();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		if (!attached) {
			return;
		}
		attached = false;
		tickRegistrar.stopListening(getContext());
		getContext().getContentResolver().unregisterContentObserver(settingsObserver);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		if (clockTypeface == null) {
			clockTypeface = Typeface.SANS_SERIF;
		}

		timeView = (TextView) findViewById(R.id.time);
		timeView.setTypeface(clockTypeface);

		amPmIndicator = new AmPmIndicator(this);
		currentTime = new LocalTime();

		updateTimeFormat();
	}

	public void setTextColor(int color) {
		timeView.setTextColor(color);
		AmPmIndicator.getLabel(amPmIndicator).setTextColor(color);
	}

	public void setTimeZone(String zoneName) {
		// Joda returns the default zone for a null ID and throws IllegalArgumentException for an
		// unknown one.
		timeZone = DateTimeZone.forID(zoneName);
		updateTimeFormat();
		updateDisplay();
	}

	public void setTime(LocalTime newTime) {
		// With autoUpdate on, updateDisplay immediately replaces this with the current time, so
		// the value only sticks without it.
		currentTime = newTime;
		updateDisplay();
	}

	@Override
	public void onTimeChanged(String action, Bundle extras) {
		if (autoUpdateEnabled) {
			currentTime = new LocalTime();
			// The redraw is posted to handler instead of run inline, so the view changes happen on
			// the handler's thread.
			handler.post(() -> updateDisplay());
		}
	}
}
