/*
 * Visitor that turns off reserved icon space on each preference it is given, and leaves the
 * enabled state unchanged.
 */
package app.dravaza.settings;

import androidx.preference.Preference;

import app.bitmap.PrefUtils;

public final class PreferenceDisabler implements PrefUtils.PreferenceVisitor {
    @Override
    public void visit(Preference pref) {
        pref.setIconSpaceReserved(false);
    }

    PreferenceDisabler() {}
}
