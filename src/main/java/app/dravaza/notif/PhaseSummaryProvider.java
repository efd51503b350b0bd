/*
 * Builds the summary text for a multi-select list of phase values. A selection of eight values
 * shows one fixed label, and a selection of exactly "0", "250", "500" and "750" shows another. Any
 * other selection, or any other kind of preference, falls back to the parent provider. The static
 * string comparator is handed to the parent constructor and is also used here to sort the values
 * before matching.
 */
package app.dravaza.notif;

import android.content.res.Resources;

import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;

import kotlin.collections.CollectionsKt;

import com.alrovik.moon.android.R;

import java.util.Comparator;
import java.util.Set;

import prefs.MultiSelectSummaryProvider;

public final class PhaseSummaryProvider extends MultiSelectSummaryProvider {
    /**
     * Ordering is by plain string comparison, not by number, so "1000" sorts before "250".
     */
    private static Comparator textComparator = (Comparator<CharSequence>) PhaseSummaryProvider::compareText;

    public static final Comparator getComparator() { return textComparator; }

    private final Resources resources;

    public PhaseSummaryProvider(Resources resources) {
        super(textComparator);
        this.resources = resources;
    }

    @Override
    public CharSequence provideSummary(Preference preference) {
        MultiSelectListPreference multiSelect =
                (preference instanceof MultiSelectListPreference) ? (MultiSelectListPreference) preference : null;
        if (multiSelect != null) {
            if (multiSelect.getValues().size() == 8) {
                return resources.getText(R.string.all_phases);
            }
            // Sorting first makes the match independent of set order: {"750","0","500","250"}
            // joins to "0|250|500|750". Any extra or missing value makes the strings differ.
            Set values = multiSelect.getValues();
            // Exactly the four major phases are selected
            if (CollectionsKt.joinToString(CollectionsKt.sortedWith(values, textComparator), "|", "", "", -1, "...", null).equals("0|250|500|750")) {
                return resources.getText(R.string.major_phases);
            }
        }
        // Reached for non-multi-select preferences and for every selection that matched neither
        // case above.
        return super.provideSummary(preference);
    }

    public static final class PhaseSummaryCompanion {
        private PhaseSummaryCompanion() { }

        public final Comparator getComparator() {
            return PhaseSummaryProvider.getComparator();
        }
    }

    /**
     * Converts both sides with toString() so that String and non-String CharSequences compare the
     * same way.
     */
    private static final int compareText(CharSequence lhs, CharSequence rhs) {
        return lhs.toString().compareTo(rhs.toString());
    }

    public static final PhaseSummaryCompanion companion = new PhaseSummaryCompanion();
}
