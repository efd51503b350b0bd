/*
 * Cursor adapter for the event notification list. Its cursor comes from AlarmUtils.queryAllAlarms,
 * and each row is bound to an Alarm loaded from the current cursor position. bindView works out
 * whether the alarm can notify, judging by location permission, a computable next time, the
 * per-alarm channel and the app-wide notification switch. It then shows either the next due time
 * with a working enable switch, or a problem message with the switch forced off. Tapping a row
 * asks the owning NotifMgmtActivity to open that alarm. Flipping the switch toggles the alarm and
 * then reschedules or cancels its notifications.
 */
package app.dravaza.notif;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;

import com.alrovik.moon.android.R;

import app.ui.binding.ClockSettingsBinding;

import dev.raltelio.Loggable;
import dev.raltelio.alarm.Alarm;
import dev.raltelio.alarm.AlarmUtils;
import dev.raltelio.geo.DeviceLocation;

import globe.graphics.BitmapUtils;

import org.joda.time.base.BaseDateTime;

import app.time.TimeFormatter;

import app.zone.DefaultTimeZoneProvider;

import app.bitmap.MiscUtils;
import app.bitmap.PrefUtils;

/**
 * Displays the list of event notifications, one row per alarm.
 *
 */
public final class EventRowAdapter extends ResourceCursorAdapter {
    /**
     * Owning screen; bindView asks it for the status text shown when notifications are blocked.
     */
    private final NotifMgmtActivity activity;

    /**
     * Constructor queries all alarms and keeps the owning activity in a local field.
     *
     * @param activity the screen that lists the events
     */
    public EventRowAdapter(@NonNull final NotifMgmtActivity activity) {
        // The cursor is queried once, here; the true flag turns on the adapter's automatic
        // requery.
        super(activity, R.layout.notif_row_event, AlarmUtils.queryAllAlarms(activity), true);
        this.activity = activity;
    }

    private static void openAlarm(final Context context, final Alarm alarm, final View view) {
        // The tap is acted on only when the row's context is a NotifMgmtActivity; with any other
        // context it does nothing.
        if (context instanceof NotifMgmtActivity) {
            ((NotifMgmtActivity) context).addRecurringAlarm(alarm.rowId);
        }
    }

    private static void onToggleChanged(final Context context, final Alarm alarm,
                                        final CompoundButton buttonView, final boolean isChecked) {
        // toggleAlarm runs first in both cases. Turning the alarm on then recomputes the alarm
        // schedule, and turning it off cancels notifications for this row id.
        AlarmUtils.toggleAlarm(context, alarm);
        if (isChecked) {
            AlarmUtils.updateAlarmSchedule(context);
        } else {
            MoonNotifier.cancelNotifications(context, alarm.rowId);
        }
    }

    /**
     * Bind an existing view to the data pulled for a particular alarm.
     *
     * @param view    View object to be updated
     * @param context context of app
     * @param cursor  Cursor with values for current alarm
     */
    @Override
    public void bindView(@NonNull final View view, @NonNull final Context context, @NonNull final Cursor cursor) {
        // loadFromCursor builds a new Alarm from the row the cursor points at on each bind, so
        // listeners below capture this row's alarm.
        @NonNull final Alarm alarm = new EventNotification(context, -1).loadFromCursor(context, cursor);
        if (Loggable.debugLogging) Log.v(Companion.getTag(), "bindView " + alarm);
        // Listeners are set again on every bind because recycled row views would otherwise keep
        // acting on an earlier alarm.
        view.setOnClickListener(v -> openAlarm(context, alarm, v));

        final var nextUI = ClockSettingsBinding.bind(view);

        // The next time this alarm is due, if it can be calculated
        var next = alarm.calculate();

        // Any reason why this alarm can't currently notify
        final String problem;
        final DeviceLocation location = DeviceLocation.getInstance(context);
        // Checks run in order and the first failing one sets the message. A location-based alarm
        // without usable location reports that permission is needed and drops any computed next
        // time. A null next time then means no location. Last, a blocked per-alarm channel or
        // app-wide notifications being off shows the activity's status text.
        if (alarm.requiresLocation() && !location.canUseLocation(false)) {
            problem = context.getString(R.string.permission_needed);
            next = null;
        } else if (next == null) {
            problem = context.getString(R.string.no_location);
        } else if (!PrefUtils.INSTANCE.isAllowed(context, "notif_channel_recurring_" + alarm.rowId)
                || !NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            problem = context.getString(activity.getPermissionStatusText());
        } else {
            problem = null;
        }
        if (problem == null) {
            if (next == null) {
                nextUI.next.setVisibility(View.GONE);
            } else {
                nextUI.digitalClock.setTime(next.getInstant().toLocalTime());
                nextUI.digitalClock.setVisibility(View.VISIBLE);
            }

            nextUI.next.setVisibility(View.VISIBLE);
            // The label is the capitalized "next" string passed through the colon format with an
            // empty second argument.
            nextUI.next.setText(context.getString(R.string.colon,
                    MiscUtils.capitalize(context.getString(R.string.next)), ""));
        } else {
            nextUI.digitalClock.setVisibility(View.INVISIBLE);
            nextUI.next.setVisibility(View.GONE);
        }

        nextUI.event.setVisibility(View.VISIBLE);
        final TextView text = nextUI.event;

        text.setTextColor(BitmapUtils.INSTANCE.resolveColor(context, android.R.attr.textColorSecondary));

        text.setText(AlarmUtils.formatAlarmTime(context.getResources(), alarm,
                context.getResources().getBoolean(R.bool.is_wide) ?
                TimeFormatter.AbbreviationLevel.ABBREV_MINUTES : TimeFormatter.AbbreviationLevel.ABBREV_ALL,
                false));

        if (problem != null) {
            // The listener is detached before setChecked(false), so forcing the switch off does
            // not reach onToggleChanged and change the stored alarm.
            nextUI.alarmEnabled.setOnCheckedChangeListener(null);
            nextUI.alarmEnabled.setChecked(false);
            nextUI.alarmEnabled.setClickable(false);
            text.setTextColor(BitmapUtils.INSTANCE.resolveColor(context, android.R.attr.textColorSecondary));
            nextUI.digitalClock.setVisibility(View.INVISIBLE);
            nextUI.zoneDisabled.setText(problem);
            nextUI.zoneDisabled.setVisibility(View.VISIBLE);
        } else {
            var color = alarm.enabled ?
                    BitmapUtils.INSTANCE.resolveColor(context, android.R.attr.textColorPrimary)
                    : BitmapUtils.INSTANCE.resolveColor(context, android.R.attr.textColorSecondary);
            text.setTextColor(color);
            nextUI.digitalClock.setTextColor(color);
            nextUI.alarmEnabled.setClickable(true);
            // Same order as above: detach, set the stored state, then attach the new listener, so
            // only user flips reach onToggleChanged.
            nextUI.alarmEnabled.setOnCheckedChangeListener(null);
            nextUI.alarmEnabled.setChecked(alarm.enabled);
            nextUI.alarmEnabled.setOnCheckedChangeListener((buttonView, isChecked) -> onToggleChanged(context, alarm, buttonView, isChecked));
            nextUI.zoneDisabled.setVisibility(View.GONE);
            final BaseDateTime time = next != null ? next.getInstant() : null;
            // Shows the next due time as a relative date in the current default zone; a null time
            // is passed as 0 milliseconds.
            nextUI.zone.setText(TimeFormatter.formatRelativeDate(context, time != null ? time.getMillis() : 0L, DefaultTimeZoneProvider.current(), true));
        }
    }

    public static final class Companion extends Loggable {
        private Companion() {}
    }
    public final static Companion Companion = new Companion();
}
