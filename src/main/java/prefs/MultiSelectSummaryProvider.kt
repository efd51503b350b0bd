package prefs

import androidx.preference.MultiSelectListPreference
import androidx.preference.Preference

/**
 * Summary of a MultiSelectListPreference: the entries of the selected values, ordered by
 * comparing the values, joined with commas. Without a comparator the values keep the set's order.
 */
open class MultiSelectSummaryProvider(private val comparator: Comparator<CharSequence>? = null) :
    Preference.SummaryProvider<Preference> {

    override fun provideSummary(preference: Preference): CharSequence? {
        val multiSelect = preference as? MultiSelectListPreference ?: return null
        val values = comparator?.let { multiSelect.values.sortedWith(it) } ?: multiSelect.values.toList()
        return values.joinToString(", ") { value ->
            val index = multiSelect.findIndexOfValue(value)
            if (index >= 0) multiSelect.entries[index] else value
        }
    }
}
