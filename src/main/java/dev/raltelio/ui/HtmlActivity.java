/*
 * Shows an HTML page, given as the intent's data, in a WebViewFragment placed in the content
 * container. A title string resource in the "title" extra turns on the toolbar with that title
 * and, except on ARC devices, an up arrow; without it the toolbar is hidden, as for the intents
 * built on the about screen. The back key first walks back through the web view's history.
 */
package dev.raltelio.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import dev.raltelio.BaseApplication;

import app.databinding.WebViewHolder;
import com.alrovik.moon.android.R;
import app.ui.WebViewFragment;

public class HtmlActivity extends AppCompatActivity {

	private WebViewFragment htmlFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.html_activity);

		// 0 means no title extra was passed.
		int titleRes = getIntent().getIntExtra("title", 0);

		if (titleRes == 0) {

			View buttonsBottom = findViewById(R.id.toolbar);
			if (buttonsBottom != null) {
				buttonsBottom.setVisibility(View.GONE);
			}
		} else {
			setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
			if (!BaseApplication.isArcDevice) {
				ActionBar bar = getSupportActionBar();
				if (bar != null) {
					bar.setDisplayHomeAsUpEnabled(true);
				}
			}
			setTitle(titleRes);
		}

		// An existing fragment found by tag, as after recreation, is reused rather than replaced
		// by a new one.
		Fragment f = getSupportFragmentManager().findFragmentByTag("HtmlFragment");
		htmlFragment = (f instanceof WebViewFragment) ? (WebViewFragment)f : null;

		if (htmlFragment == null) {
			htmlFragment = new WebViewFragment();
		}
		getSupportFragmentManager().beginTransaction()
			.replace(R.id.content, htmlFragment, "HtmlFragment")
			.commit();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (htmlFragment != null) {

				WebViewHolder holder = htmlFragment.getBinding();
				if (holder != null) {

					WebView webView = holder.webView;
					if (webView != null) {

						// Back is consumed only while the page has history; otherwise the activity
						// handles it normally.
						if (webView.canGoBack()) {
							webView.goBack();
							return true;
						}
					}
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
