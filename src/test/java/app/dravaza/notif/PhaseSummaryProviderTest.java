/*
 * Checks PhaseSummaryProvider's summary for a phase selection: all four major phases are named as
 * one group, and any other selection lists its phase names in phase order.
 */
package app.dravaza.notif;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.preference.MultiSelectListPreference;

import com.alrovik.moon.android.R;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhaseSummaryProviderTest {

    @Test
    public void majorPhasesAreNamedOtherSelectionsListedInPhaseOrder() {
        Context context = RuntimeEnvironment.getApplication();
        MultiSelectListPreference phases = new MultiSelectListPreference(context);
        phases.setEntries(R.array.event_phase_entries);
        phases.setEntryValues(R.array.event_phase_values);
        PhaseSummaryProvider provider = new PhaseSummaryProvider(context.getResources());

        // The four major phase values are given out of order, and the summary must still collapse
        // them into the single group name.
        phases.setValues(new HashSet<>(Arrays.asList("750", "0", "500", "250")));
        assertEquals("Major phases", provider.provideSummary(phases).toString());

        phases.setValues(new HashSet<>(Arrays.asList("500", "125")));
        // A HashSet has no set order, so the expected listing, with 125 before 500, shows the
        // provider sorts by phase value and does not follow set iteration.
        assertEquals("waxing crescent, full moon", provider.provideSummary(phases).toString());
    }
}
