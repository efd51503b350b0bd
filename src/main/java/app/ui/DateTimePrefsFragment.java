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
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;

import dev.raltelio.BaseApplication;

import app.datetime.DateTimeSummary;
import app.res.BooleanResources;
import app.res.IdResources;
import app.res.StringResources;
import app.res.XmlResources;
import prefs.SettingsFragment;

import java.util.Locale;

import org.joda.time.MutableDateTime;

/** Preferences for a user-settable date and time. */
public class DateTimePrefsFragment extends SettingsFragment implements
        View.OnClickListener {

    protected static MutableDateTime currentDateTime;
    protected int dateFlags;
    protected int timeFormat = 0;
    protected Preference timePref, datePref;
    protected TwoStatePreference useCurrentPref;
    private TimeFormatter formatter;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (useCurrentPref.X0()) {
                currentDateTime.Z(System.currentTimeMillis());
                refreshPreferences();
            }
        }
    };

    /** Formats the date and time into a string for the summary area, padded with em spaces. */
    public String getSummary() {
        return DateTimeSummary.format(F(), currentDateTime, dateFlags)
                + "\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003";
    }

    /** Formats the current time into a string for the time preference. */
    public String getTimeText() {
        return formatter.formatTimeWithFlags(currentDateTime, timeFormat);
    }

    public void showPicker(final int id) {
        final DialogFragment picker = TimeDatePickerFragment.newInstance(id);
        picker.j2(this, 0);
        picker.D2(R1().q0(), "date_time_picker");
    }

    public void refreshPreferences() {
        timePref.N0(getTimeText());
        datePref.N0(getSummary());
    }

    @Override
    public void L0(final Bundle savedInstanceState) {
        super.L0(savedInstanceState);
        formatter = new TimeFormatter(F());
        dateFlags = 20;
        if (j0().getBoolean(BooleanResources.short_date_format)) {
            dateFlags |= 2;
        }

        final Bundle extras;
        if (savedInstanceState != null) {
            extras = savedInstanceState;
        } else {
            extras = (F() != null) ? F().getIntent().getExtras() : null;
        }
        long millis = extras != null ? extras.getLong("example.common.date_time_value", 0) : 0;

        // if value is zero, let "Use current" override everything else.
        if (millis == 0) {
            useCurrentPref.Y0(true);
            currentDateTime = new MutableDateTime();
        } else {
            useCurrentPref.Y0(false);
            currentDateTime = new MutableDateTime(millis);
        }
        refreshPreferences();
    }

    @Override
    public void h1() {
        super.h1();
        try  {
            F().unregisterReceiver(receiver);
        } catch (Exception e) {
        }
    }

    @Override
    public void m1() {
        super.m1();
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_TIME_TICK);
        intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
        intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        F().registerReceiver(receiver, intentFilter);
        refreshPreferences();
    }

    @Override
    public void n1(final Bundle outState) {
        super.n1(outState);
        if (useCurrentPref.X0()) {
           outState.putLong("example.common.date_time_value", 0);
        } else {
            currentDateTime.X(0);
            currentDateTime.V(0);
            outState.putLong("example.common.date_time_value", currentDateTime.c());
        }
    }

    @Override
    public void onClick(final View v) {

        final Activity a = F();

        if (v.getId() == IdResources.ok_button) {
            final Bundle bundle = new Bundle();
            n1(bundle);
            a.setResult(Activity.RESULT_OK, new Intent().putExtras(bundle));
            a.finish();
        } else if (v.getId() == IdResources.cancel_button) {
            a.setResult(Activity.RESULT_CANCELED);
            a.finish();
        }
    }

    @Override
    public void q1(final View view, final Bundle bundle) {

        super.q1(view, bundle);
        useCurrentPref =
                (TwoStatePreference) g("use_current");
        timePref = g("time");
        datePref = g("date");
        Activity a = F();

        ((TextView) a.findViewById(IdResources.title)).setText(StringResources.date_time_title);

        View okButton = a.findViewById(IdResources.ok_button);
        if (okButton != null)
            okButton.setOnClickListener(this);

        View cancelButton = a.findViewById(IdResources.cancel_button);
        if (cancelButton != null)
            cancelButton.setOnClickListener(this);
    }

    @Override
    public boolean t(final Preference pref) {

        if (pref == useCurrentPref) {
            if (((TwoStatePreference) pref).X0()) {
                currentDateTime.M(System.currentTimeMillis());
            }
            refreshPreferences();
        } else if (pref == datePref) {
            showPicker(0);
        } else if (pref == timePref) {
            showPicker(1);
        }
        return super.t(pref);
    }

    @Override
    public void w2(final Bundle savedInstanceState, final String rootKey) {
        E2(XmlResources.date_time_prefs, rootKey);
    }


    /** Fragment to show date or time picker dialog. */
    public static class TimeDatePickerFragment extends DialogFragment
            implements TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener {

        public static TimeDatePickerFragment newInstance(final int id) {
            TimeDatePickerFragment f = new TimeDatePickerFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("id", id);
            f.Z1(bundle);
            return f;
        }

        private void showError(final Exception e) {
            final String[] msgs = e.getMessage().split(":");
            if (msgs.length == 1 || ! Locale.ENGLISH.getLanguage()
                    .equals(Locale.getDefault().getLanguage())) {
                BaseApplication.makeToast(F(),
                        StringResources.date_time_error, Toast.LENGTH_LONG).show();
            } else {
                final String message = msgs[1].trim();
                new MessageDialogBuilder(R1())
                        .t(StringResources.date_time_error)
                        .h(message)
                        .p(StringResources.ok, null)
                        .a()
                        .show();
            }
        }

        protected long getMinDate() {
            return 0;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            try {
                currentDateTime.R(year, month + 1, day);
            } catch (Exception e) {
                showError(e);
            }
            s0().m1(); // force the date or time summaries to update
        }

        @Override
        public void onTimeSet(TimePicker view, int hour, int minute) {
            try {
                currentDateTime.U(hour);
                currentDateTime.W(minute);
            } catch (Exception e) {
                showError(e);
            }
            s0().m1(); // force the time or date summaries to update
        }

        @Override
        public Dialog v2(final Bundle savedInstanceState) {

            final Dialog dlg;
            final int id = J().getInt("id");
            final boolean is24 = DateFormat.is24HourFormat(F());

            s0().h1();
            if (id == 1) {
                dlg = new TimePickerDialog(F(), this,
                        currentDateTime.B(), currentDateTime.D(), is24);
            } else {
                final DatePickerDialog pickDate =
                        new DatePickerDialog(F(), this,
                                currentDateTime.G(),
                                currentDateTime.E()-1,
                                currentDateTime.w());
                pickDate.getDatePicker().setMinDate(getMinDate());
                dlg = pickDate;
            }
            return dlg;
        }
    }

}
