/*
 * Describes one pickable entry: an installed app widget provider or an activity answering the
 * shortcut-creation intent. Both entry constructors first run the package-name constructor, which
 * loads the package's ApplicationInfo and throws NameNotFoundException when the package is
 * missing, so applicationInfo is set on every built object. widgetId selects the icon source.
 * Entries built with -1, as the picker activity does for shortcuts, use their activity icon; all
 * others use a drawable from the package.
 */
package dev.raltelio.widgets.picker;

import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

public class WidgetInfo {
    public int minHeight;
    public int minWidth;
    protected PackageManager packageManager;
    private int previewIcon;
    public int widgetId;
    ApplicationInfo applicationInfo = null;
    /**
     * Only the widget and shortcut constructors set it; other objects report an empty label unless
     * a subclass overrides getLabel.
     */
    private CharSequence label = "";
    private ComponentName component = null;

    WidgetInfo(PackageManager aManager, AppWidgetProviderInfo widget) throws PackageManager.NameNotFoundException {
        this(aManager, widget.provider.getPackageName());
        this.widgetId = 0;
        this.component = widget.provider;
        this.label = widget.loadLabel(aManager);
        this.previewIcon = widget.previewImage;
        this.minWidth = widget.minWidth;
        this.minHeight = widget.minHeight;
        // A zero preview resource means none was given, so the provider's icon resource is used
        // instead.
        if (this.previewIcon == 0) {
            this.previewIcon = widget.icon;
        }
    }

    /**
     * Shortcuts leave previewIcon, minWidth and minHeight at zero.
     */
    WidgetInfo(PackageManager aManager, ResolveInfo shortcut, int aWidgetId) throws PackageManager.NameNotFoundException {
        this(aManager, shortcut.activityInfo.packageName);
        this.widgetId = aWidgetId;
        this.component = new ComponentName(shortcut.activityInfo.packageName, shortcut.activityInfo.name);
        this.label = shortcut.loadLabel(aManager);
    }

    public Drawable getIcon() {
        if (this.widgetId == -1) {
            try {
                ActivityInfo info = this.packageManager.getActivityInfo(this.component, 0);
                return info.loadIcon(this.packageManager);
            } catch (PackageManager.NameNotFoundException e) {
                // If the activity can no longer be found, the application icon stands in.
                return this.packageManager.getApplicationIcon(this.applicationInfo);
            }
        }
        // Loads the resource with id previewIcon from the component's package.
        return this.packageManager.getDrawable(this.component.getPackageName(), this.previewIcon, this.applicationInfo);
    }

    int getMinHeight() {
        return this.minHeight;
    }

    int getMinWidth() {
        return this.minWidth;
    }

    public String getLabel() {
        return this.label.toString();
    }

    public String getPackageName() {
        return this.applicationInfo.packageName;
    }

    public ComponentName getComponent() {
        return this.component;
    }

    @Override
    public String toString() {
        return this.component.flattenToShortString();
    }

    WidgetInfo(PackageManager aManager, String packageName) throws PackageManager.NameNotFoundException {
        this.packageManager = aManager;
        this.applicationInfo = aManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
    }
}
