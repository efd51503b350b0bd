/*
 * Turns a list of minute offsets into readable labels and converts the chosen value to and from
 * milliseconds. refreshEntries rebuilds the visible labels from the entry values, so labels and
 * values stay matched index by index. It runs after construction and each time setEntryValues
 * replaces the values. getOffset and setOffset convert between the stored minute string and a
 * millisecond count.
 */
package dev.raltelio.alarm.ui;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

import com.alrovik.moon.android.R;


import java.util.ArrayList;
import java.util.List;

public final class OffsetPreference extends ListPreference {

    public OffsetPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The superclass constructor has already read the entry values from the XML attributes, so
        // the labels can only be built after super.
        refreshEntries();
    }

    private void refreshEntries() {
        final Resources res = getContext().getResources();
        final CharSequence[] values = getEntryValues();
        String[] entryStrs; {
            List<String> entries = new ArrayList<>(values.length);
            for (CharSequence s : values) {
                // Each entry value must parse as a decimal integer, or a NumberFormatException is
                // thrown here.
                Integer offset = Integer.valueOf(s.toString());
                String str;
                if (offset == 0) {
                    str = res.getString(R.string.offset_none);
                } else {
                    String offsetStr;
                    // Offsets under an hour are shown in minutes. From 60 upward the value is
                    // floored to whole hours, so 90 shows as 1 hour and -150 as 2 hours before.
                    if (Math.abs(offset) < 60) {
                        offsetStr = res.getQuantityString(R.plurals.minutes,
                                Math.abs(offset), Math.abs(offset));
                    } else {
                        int hours = Math.abs(offset) / 60;
                        offsetStr = res.getQuantityString(R.plurals.hours, hours, hours);
                    }
                    // Math.abs has already been applied, so the sign only chooses before or after.
                    // The empty string fills the second format argument.
                    if (offset < 0) {
                        str = res.getString(R.string.offset_before, offsetStr, "");
                    } else {
                        str = res.getString(R.string.offset_after, offsetStr, "");
                    }
                }
                entries.add(str);
            }
            entryStrs = entries.toArray(new String[0]);
        }

        setEntries(entryStrs);
    }

    @Override
    public void setEntryValues(CharSequence[] entryValues) {
        super.setEntryValues(entryValues);

        refreshEntries();
    }

    public long getOffset() {
        // Widened to long before multiplying, so "-30" gives -1,800,000 without int overflow.
        return (long) Integer.valueOf(getValue()) * 60_000;
    }

    public void setOffset(long offset) {
        // Integer division truncates toward zero, so anything that is not a whole minute is cut
        // down: 90,000 ms is stored as "1".
        setValue(String.valueOf(offset / 60_000));
    }
}
