/*
 * Activity that lets the user pick an app widget provider or a shortcut activity and hands the
 * choice back to its caller. onCreate reads the launching intent and its optional device_key, then
 * collects every installed widget provider and every activity answering the shortcut-creation
 * intent. It groups them into one PackageGroup per package, sorts the groups and each group's
 * entries by label, then opens PickerDialog at its top level. The dialog ends the flow through
 * returnResult, or by finishing the activity on cancel.
 */
package dev.raltelio.widgets.picker;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Log;

import dev.raltelio.BaseApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class WidgetPickerActivity extends Activity {
    private static final BaseApplication.LoggingConfig debugFlags = BaseApplication.debugState;
    /**
     * Read from the device_key extra; PickerDialog uses it to name the device in the list title.
     */
    String deviceKey;
    private Intent intent = null;
    private PackageManager packageManager = null;
    private AppWidgetManager appWidgetManager = null;
    private ArrayList widgets;

    /**
     * Does a linear search for the group of the entry's package. Only this method adds to widgets,
     * and it adds only PackageGroup objects, so the cast holds. Two widgets from package a.b end
     * up in one group with two items; a package that cannot be resolved drops the entry with a
     * warning.
     */
    private void addWidget(WidgetInfo widget) {
        String packageName = widget.getPackageName();
        Iterator iter = this.widgets.iterator();
        PackageGroup packageGroup = null;
        while (true) {
            if (!iter.hasNext()) {
                break;
            }
            WidgetInfo w = (WidgetInfo) iter.next();
            if (w.getPackageName().equals(packageName)) {
                packageGroup = (PackageGroup) w;
                break;
            }
        }
        if (packageGroup == null) {
            try {
                packageGroup = new PackageGroup(packageManager, packageName);
                this.widgets.add(packageGroup);
            } catch (PackageManager.NameNotFoundException e) {
                Log.w("AppWidgetPickerActivity", "Package not found for " + packageName);
                return;
            }
        }
        packageGroup.getItems().add(widget);
    }

    private void loadWidgets() {
        for (AppWidgetProviderInfo widget : this.appWidgetManager.getInstalledProviders()) {
            try {
                addWidget(new WidgetInfo(this.packageManager, widget));
            } catch (PackageManager.NameNotFoundException e) {
                Log.w("AppWidgetPickerActivity", "failed to load widget info for " + widget);
            }
        }
        // Shortcuts are added after widgets and join the same package group when a package offers
        // both; each failed entry is logged and skipped.
        Intent shortcutFilter = new Intent("android.intent.action.CREATE_SHORTCUT").addCategory("android.intent.category.DEFAULT");
        List<ResolveInfo> shortcuts = this.packageManager.queryIntentActivities(shortcutFilter, 0);
        for (ResolveInfo info : shortcuts) {
            try {
                // -1 marks the entry as a shortcut, which WidgetInfo.getIcon checks to load the
                // activity icon.
                addWidget(new WidgetInfo(this.packageManager, info, -1));
            } catch (PackageManager.NameNotFoundException e2) {
                Log.w("AppWidgetPickerActivity", "failed to load shortcut info for " + info.activityInfo.packageName);
            }
        }
    }

    public void returnResult(WidgetInfo item) {
        // Stays 0 if a putExtra call throws IllegalArgumentException, and becomes -1 only after
        // all four extras are set. Either way, the launching intent goes back as the result data.
        int result = 0;
        try {
            this.intent.putExtra("appWidgetId", item.widgetId);
            this.intent.putExtra("appWidgetProvider", item.getComponent());
            this.intent.putExtra("appWidgetMinWidth", item.getMinWidth());
            this.intent.putExtra("appWidgetMinHeight", item.getMinHeight());
            result = -1;
        } catch (IllegalArgumentException e) {
        }
        setResult(result, this.intent);
        finish();
    }

    public ArrayList getWidgets() {
        return this.widgets;
    }

    @Override // android.app.Activity
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (debugFlags.enabled) {
            Log.d("AppWidgetPickerActivity", "onCreate");
        }
        setTitle("");
        requestWindowFeature(1);
        this.intent = getIntent();
        this.deviceKey = this.intent.getStringExtra("device_key");
        // The package manager, widget manager and list must be ready before loadWidgets, which
        // uses all three.
        this.packageManager = getApplicationContext().getPackageManager();
        this.appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        this.widgets = new ArrayList();
        loadWidgets();
        Collections.sort(this.widgets, new Comparator() {
            public int compare(WidgetInfo widgetInfo, WidgetInfo widgetInfo2) {
                return widgetInfo.getLabel().compareToIgnoreCase(widgetInfo2.getLabel());
            }

            @Override // java.util.Comparator
            public int compare(Object obj, Object obj2) {
                return compare((WidgetInfo) obj, (WidgetInfo) obj2);
            }
        });
        // Entries inside each group are sorted after the group order is fixed. A one-entry group
        // was already placed above by its sole entry's label.
        Iterator it = this.widgets.iterator();
        while (it.hasNext()) {
            WidgetInfo item = (WidgetInfo) it.next();
            if (item instanceof PackageGroup) {
                ((PackageGroup) item).sortItems();
            }
        }
        new PickerDialog(this).show(null);
    }
}
