/*
 * Shows, in a WebView, the URL given as the data of the host activity's intent. onCreateView
 * inflates the binding, styles and configures the WebView, then loads that URL. The binding stays
 * in a field readable through getBinding. Companion holds no members.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import app.databinding.WebViewHolder;
import com.alrovik.moon.android.R;

public class WebViewFragment extends Fragment {

    public static final Companion companion = new Companion(null);

    /**
     * Null until onCreateView runs.
     */
    private WebViewHolder binding;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Marks this fragment as taking part in the options menu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Throws NullPointerException if inflater is null; the layout is inflated with the
        // fragment's own getLayoutInflater, not this argument.
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        this.binding = WebViewHolder.inflate(getLayoutInflater());
        WebViewHolder webViewHolder = this.binding;
        WebView webView = null;
        // Setup runs only when both the binding and its webView exist.
        if (!(webViewHolder == null || webViewHolder.webView == null)) {
            WebView webView2 = webViewHolder.webView;
            webView2.setBackgroundColor(ResourcesCompat.getColor(webView2.getResources(), R.color.web_background, webView2.getContext() != null ? webView2.getContext().getTheme() : null));
            webView2.setWebChromeClient(new WebChromeClient());
            webView2.getSettings().setJavaScriptEnabled(true);
            // Force dark is applied only where the WebView supports it; 2 is the library's
            // FORCE_DARK_ON value.
            if (WebViewFeature.isFeatureSupported("FORCE_DARK"))
                WebSettingsCompat.setForceDark(webView2.getSettings(), 2);
            // With a WebViewClient set, followed links load inside this WebView instead of going
            // to another app.
            webView2.setWebViewClient(new WebViewClient());
            Activity activity = getActivity();
            Intent intent;
            String str = null;
            // Without an activity, intent or data string nothing is loaded.
            if (!(activity == null || (intent = activity.getIntent()) == null))
                str = intent.getDataString();
            if (str != null)
                webView2.loadUrl(str);
        }
        WebViewHolder webViewHolder2 = this.binding;
        // Returns the binding's root, or null when there is no binding.
        if (webViewHolder2 != null)
            webView = webViewHolder2.getRoot();
        return webView;
    }

    public final WebViewHolder getBinding() {
        return binding;
    }

    public static final class Companion {
        /**
         * Delegates to the private constructor; the marker argument is not used.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }
}
