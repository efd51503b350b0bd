/*
 * Lets the user choose a date and time that either follows the clock or is fixed by hand, and
 * returns it to the calling activity as milliseconds in intent extras, where 0 means the current
 * time. The value lives in the static currentDateTime. onActivityCreated loads it from saved state
 * or the launching intent, and the nested picker fragment edits it directly. The picker pauses
 * this fragment while its dialog is open and resumes it after a choice. That unregisters and then
 * re-registers the clock receiver and refreshes both summaries. onViewCreated must run before
 * onActivityCreated, because the latter sets the switch and refreshes the preferences found there.
 */
package app.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;

import com.alrovik.moon.android.R;

import dev.raltelio.BaseApplication;

import app.datetime.DateTimeSummary;
import prefs.SettingsFragment;

import java.util.Locale;

import org.joda.time.MutableDateTime;

/** Preferences for a user-settable date and time. */
public class DateTimePrefsFragment extends SettingsFragment implements
        View.OnClickListener {

    /**
     * Static so the nested static picker fragment can read and change it without a reference to
     * this instance; each onActivityCreated replaces it.
     */
    protected static MutableDateTime currentDateTime;
    /**
     * DateUtils flags for the date summary, built in onActivityCreated.
     */
    protected int dateFlags;
    /**
     * Passed as flags to formatTimeWithFlags; 0 gives hours and minutes without seconds, with
     * AM/PM added on a 12-hour clock.
     */
    protected int timeFormat = 0;
    protected Preference timePref, datePref;
    protected TwoStatePreference useCurrentPref;
    private TimeFormatter formatter;
    /**
     * Hears minute ticks and clock or time zone changes; it is registered only between onResume
     * and onPause.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Only a value that follows the clock is moved; a hand-picked time stays fixed.
            if (useCurrentPref.isChecked()) {
                currentDateTime.setMillis(System.currentTimeMillis());
                refreshPreferences();
            }
        }
    };

    /** Formats the date and time into a string for the summary area, padded with em spaces. */
    public String getSummary() {
        return DateTimeSummary.format(getActivity(), currentDateTime, dateFlags)
                + "\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003";
    }

    /** Formats the current time into a string for the time preference. */
    public String getTimeText() {
        return formatter.formatTimeWithFlags(currentDateTime, timeFormat);
    }

    /**
     * id 0 opens the date picker and 1 the time picker. The target fragment lets the picker call
     * this fragment's onPause and onResume.
     */
    public void showPicker(final int id) {
        final DialogFragment picker = TimeDatePickerFragment.newInstance(id);
        picker.setTargetFragment(this, 0);
        picker.show(requireActivity().getSupportFragmentManager(), "date_time_picker");
    }

    /**
     * Needs timePref and datePref from onViewCreated, and the formatter and currentDateTime from
     * onActivityCreated; before both have run the fields are still null.
     */
    public void refreshPreferences() {
        timePref.setSummary(getTimeText());
        datePref.setSummary(getSummary());
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        formatter = new TimeFormatter(getActivity());
        // Always date and year; the weekday is added only when short_date_format is true.
        dateFlags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR;
        if (getResources().getBoolean(R.bool.short_date_format)) {
            dateFlags |= DateUtils.FORMAT_SHOW_WEEKDAY;
        }

        // Saved state comes first, so a value edited before a configuration change wins over the
        // launching intent's extra.
        final Bundle extras;
        if (savedInstanceState != null) {
            extras = savedInstanceState;
        } else {
            extras = (getActivity() != null) ? getActivity().getIntent().getExtras() : null;
        }
        // A missing bundle or key also yields 0, so the fragment then follows the current time.
        long millis = extras != null ? extras.getLong("name.raltelio.common.date_time_value", 0) : 0;

        // if value is zero, let "Use current" override everything else.
        if (millis == 0) {
            useCurrentPref.setChecked(true);
            currentDateTime = new MutableDateTime();
        } else {
            useCurrentPref.setChecked(false);
            currentDateTime = new MutableDateTime(millis);
        }
        // The formatter was created above, so both summaries can be built now.
        refreshPreferences();
    }

    @Override
    public void onPause() {
        super.onPause();
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // as after the picker has already paused this fragment; the catch lets onPause finish
        // either way.
        try  {
            getActivity().unregisterReceiver(receiver);
        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // ACTION_TIME_TICK arrives each minute, so a clock-following summary stays current while
        // shown.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_TIME_TICK);
        intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
        intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        getActivity().registerReceiver(receiver, intentFilter);
        // Also runs when the picker calls onResume after a choice, which is how picked values
        // reach the summaries.
        refreshPreferences();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // 0 is the "use current" marker read back in onActivityCreated and by the caller.
        if (useCurrentPref.isChecked()) {
           outState.putLong("name.raltelio.common.date_time_value", 0);
        } else {
            // Truncates the shared currentDateTime itself, not a copy; for example 10:15:42.300
            // becomes 10:15:00.000 before its millis are stored.
            currentDateTime.setSecondOfMinute(0);
            currentDateTime.setMillisOfSecond(0);
            outState.putLong("name.raltelio.common.date_time_value", currentDateTime.getMillis());
        }
    }

    @Override
    public void onClick(final View v) {

        final Activity a = getActivity();

        // OK reuses onSaveInstanceState to fill the result, so the caller reads the same key and
        // gets 0 when the current time was chosen.
        if (v.getId() == R.id.ok_button) {
            final Bundle bundle = new Bundle();
            onSaveInstanceState(bundle);
            a.setResult(Activity.RESULT_OK, new Intent().putExtras(bundle));
            a.finish();
        } else if (v.getId() == R.id.cancel_button) {
            // Cancel returns no data.
            a.setResult(Activity.RESULT_CANCELED);
            a.finish();
        }
    }

    @Override
    public void onViewCreated(final View view, final Bundle bundle) {

        super.onViewCreated(view, bundle);
        // Keys must match those in R.xml.date_time_prefs; refreshPreferences and
        // onPreferenceTreeClick rely on these three fields.
        useCurrentPref =
                (TwoStatePreference) findPreference("use_current");
        timePref = findPreference("time");
        datePref = findPreference("date");
        // The host activity's layout must hold a title view; the OK and Cancel buttons are
        // optional and, when present, get this fragment as their listener.
        Activity a = getActivity();

        ((TextView) a.findViewById(R.id.title)).setText(R.string.date_time_title);

        View okButton = a.findViewById(R.id.ok_button);
        if (okButton != null)
            okButton.setOnClickListener(this);

        View cancelButton = a.findViewById(R.id.cancel_button);
        if (cancelButton != null)
            cancelButton.setOnClickListener(this);
    }

    @Override
    public boolean onPreferenceTreeClick(final Preference pref) {

        // Checking the switch resets the value to now; unchecking keeps the last value as the
        // starting point for the pickers.
        if (pref == useCurrentPref) {
            if (((TwoStatePreference) pref).isChecked()) {
                currentDateTime.setMillis(System.currentTimeMillis());
            }
            refreshPreferences();
        } else if (pref == datePref) {
            showPicker(0);
        } else if (pref == timePref) {
            showPicker(1);
        }
        return super.onPreferenceTreeClick(pref);
    }

    @Override
    public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
        setPreferencesFromResource(R.xml.date_time_prefs, rootKey);
    }


    /** Fragment to show date or time picker dialog. */
    public static class TimeDatePickerFragment extends DialogFragment
            implements TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener {

        /**
         * The id is kept in the arguments so it survives re-creation of the dialog fragment;
         * onCreateDialog reads it back.
         */
        public static TimeDatePickerFragment newInstance(final int id) {
            TimeDatePickerFragment f = new TimeDatePickerFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("id", id);
            f.setArguments(bundle);
            return f;
        }

        private void showError(final Exception e) {
            // Splits on every colon, so for a message "a: b: c" only "b" is shown. With no colon,
            // or when the default language is not English, a generic toast replaces the message
            // text.
            final String[] msgs = e.getMessage().split(":");
            if (msgs.length == 1 || ! Locale.ENGLISH.getLanguage()
                    .equals(Locale.getDefault().getLanguage())) {
                BaseApplication.makeToast(getActivity(),
                        R.string.date_time_error, Toast.LENGTH_LONG).show();
            } else {
                final String message = msgs[1].trim();
                new MessageDialogBuilder(requireActivity())
                        .setTitle(R.string.date_time_error)
                        .setMessage(message)
                        .setPositiveButton(R.string.ok, null)
                        .create()
                        .show();
            }
        }

        /**
         * 0 is the epoch instant, so no earlier day can be picked; being protected, it can be
         * overridden by a subclass to return another bound.
         */
        protected long getMinDate() {
            return 0;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            try {
                // DatePicker months start at 0 and Joda months at 1, so March arrives as 2 and is
                // stored as 3.
                currentDateTime.setDate(year, month + 1, day);
            } catch (Exception e) {
                showError(e);
            }
            // Resuming the target re-registers the receiver it dropped in onCreateDialog and
            // refreshes both summaries; this also runs after a failed set.
            getTargetFragment().onResume(); // force the date or time summaries to update
        }

        @Override
        public void onTimeSet(TimePicker view, int hour, int minute) {
            try {
                // The picker gives the hour as 0 to 23 on either clock.
                currentDateTime.setHourOfDay(hour);
                currentDateTime.setMinuteOfHour(minute);
            } catch (Exception e) {
                showError(e);
            }
            getTargetFragment().onResume(); // force the time or date summaries to update
        }

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {

            final Dialog dlg;
            final int id = getArguments().getInt("id");
            final boolean is24 = DateFormat.is24HourFormat(getActivity());

            // Pausing the target unregisters its receiver, so minute ticks cannot move
            // currentDateTime while the user is choosing.
            getTargetFragment().onPause();
            // Any id other than 1 opens the date picker.
            if (id == 1) {
                dlg = new TimePickerDialog(getActivity(), this,
                        currentDateTime.getHourOfDay(), currentDateTime.getMinuteOfHour(), is24);
            } else {
                final DatePickerDialog pickDate =
                        new DatePickerDialog(getActivity(), this,
                                currentDateTime.getYear(),
                                currentDateTime.getMonthOfYear()-1,
                                currentDateTime.getDayOfMonth());
                // The pickers start from currentDateTime's fields, with the month shifted back to
                // 0-based; getMinDate sets the earliest selectable day.
                pickDate.getDatePicker().setMinDate(getMinDate());
                dlg = pickDate;
            }
            return dlg;
        }
    }

}
