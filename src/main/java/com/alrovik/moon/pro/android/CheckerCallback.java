/*
 * Reacts to an AppChecker result for MoonActivity. A passed check queues two UI-thread tasks,
 * hiding the cross-promotion view and then showing the startup dialogs. A failed check restricts
 * the live wallpaper, and either way the widgets are told the result.
 */
package com.alrovik.moon.pro.android;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;

import com.alrovik.moon.android.R;

import name.raltelio.common.Checker;
import name.raltelio.common.check.AppChecker;

class CheckerCallback extends Checker.Callback {

    final MoonActivity owner;

    CheckerCallback(MoonActivity activity, AppChecker checker, Activity host) {
        // checker.super binds this inner callback to the given AppChecker instance.
        checker.super(host);
        owner = activity;
    }

    private void hideCrossPromo() {
        owner.findViewById(R.id.cross_promote).setVisibility(View.GONE);
    }

    @Override
    public void onResult(boolean tested, String status) {
        super.onResult(tested, status);

        if (tested) {
            owner.runOnUiThread(this::hideCrossPromo);
            owner.runOnUiThread(owner::showStartupDialogs);
        } else {
            LiveWallpaper.setRestricted(owner, true);
        }

        // Sent for both outcomes, with the result carried in the checkerResult extra.
        owner.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setClass(owner, ResizableWidgetProvider.class)
                .putExtra("checkerResult", tested));

    }
}
