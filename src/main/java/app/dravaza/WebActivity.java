/*
 * HTML activity that, only in the free package, appends an ad container to its root layout after
 * the base class builds the page.
 */
package app.dravaza;

import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.alrovik.moon.android.R;

import kotlin.jvm.internal.Intrinsics;

public final class WebActivity extends dev.raltelio.ui.HtmlActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Intrinsics.areEqual(getPackageName(), "com.alrovik.moon.android")) {
            // Null attrs and zero style make the container fall back to the standard BANNER size.
            FrameLayout adView = new AdContainer(this, null, 0);
            ((LinearLayout)findViewById(R.id.layout_root)).addView(adView);
        }
    }
}
