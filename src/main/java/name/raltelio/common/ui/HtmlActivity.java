/*
 * Hosts one HtmlFragment in a layout with an optional toolbar, whose title is a string resource id
 * passed as the "title" intent extra. The fragment is looked up by tag so one restored by the
 * fragment manager is reused rather than duplicated, and it is placed in the fragment container on
 * each onCreate. The back key first steps back through the fragment's WebView history and only
 * then falls back to the default handling.
 */
package name.raltelio.common.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import name.raltelio.common.AppSettings;
import name.raltelio.common.ui.binding.HtmlBinding;

public class HtmlActivity extends AppCompatActivity {

    private HtmlFragment fragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(AboutLayoutResIds.htmlActivity);

        final int titleId = getIntent().getIntExtra("title", 0);
        // A missing or zero "title" extra hides the toolbar entirely and sets no title.
        if (titleId == 0) {
            View bar = findViewById(AboutViewIds.toolbar);
            if (bar != null) bar.setVisibility(View.GONE);
        } else {
            setSupportActionBar((Toolbar) findViewById(AboutViewIds.toolbar));
            if (!AppSettings.suppressUpButton) {
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.r(true);
                }
            }
            setTitle(titleId);
        }

        Fragment found = getSupportFragmentManager().findFragmentByTag("HtmlFragment");
        fragment = found instanceof HtmlFragment ? (HtmlFragment) found : null;
        if (fragment == null) {
            fragment = new HtmlFragment();
        }
        if (fragment != null) {
            Intent intent = getIntent();
            fragment.A1(intent.getExtras());
            getSupportFragmentManager().beginTransaction().o(AboutViewIds.fragmentContainer, fragment, "HtmlFragment").g();
        }

    }   // onCreate

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Any null along the fragment, binding or WebView chain, or an empty history, falls
        // through to the default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && fragment != null) {
            HtmlBinding holder = fragment.getBinding();
            if (holder != null) {
                WebView webView = holder.webView;
                if (webView != null) {
                    if (webView.canGoBack()) {
                        webView.goBack();
                        return true;
                    }
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

}
