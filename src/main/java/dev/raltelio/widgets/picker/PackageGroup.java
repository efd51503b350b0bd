/*
 * Picker entry that stands for one installed package and holds that package's widget and shortcut
 * entries, which callers add through getItems. With exactly one entry it shows that entry's icon
 * and label; with zero or several it shows the application's own. sortItems orders the entries by
 * label, ignoring case.
 */
package dev.raltelio.widgets.picker;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PackageGroup extends WidgetInfo {
    /**
     * Live list returned by getItems, not a copy.
     */
    private final ArrayList items = new ArrayList();

    @Override // dev.raltelio.widgets.picker.WidgetInfo
    public Drawable getIcon() {
        if (this.items.size() == 1) {
            return ((WidgetInfo) this.items.get(0)).getIcon();
        }
        return this.packageManager.getApplicationIcon(this.applicationInfo);
    }

    @Override // dev.raltelio.widgets.picker.WidgetInfo
    public String getLabel() {
        if (this.items.size() == 1) {
            return ((WidgetInfo) this.items.get(0)).getLabel();
        }
        return this.packageManager.getApplicationLabel(this.applicationInfo).toString();
    }

    PackageGroup(PackageManager aManager, String packageName) throws PackageManager.NameNotFoundException {
        // Uses the package-name constructor, so component stays null; toString therefore reads
        // applicationInfo instead of the component.
        super(aManager, packageName);
    }

    public ArrayList getItems() {
        return this.items;
    }

    public void sortItems() {
        Collections.sort(this.items, new Comparator() {
            public int compare(WidgetInfo widgetInfo, WidgetInfo widgetInfo2) {
                return widgetInfo.getLabel().compareToIgnoreCase(widgetInfo2.getLabel());
            }

            @Override // java.util.Comparator
            public int compare(Object obj, Object obj2) {
                // Bridge from the raw Comparator interface to the typed overload above.
                return compare((WidgetInfo) obj, (WidgetInfo) obj2);
            }
        });
    }

    @Override // dev.raltelio.widgets.picker.WidgetInfo
    public String toString() {
        ApplicationInfo tApplicationInfo = this.applicationInfo;
        return tApplicationInfo == null ? "null" : tApplicationInfo.toString();
    }
}
