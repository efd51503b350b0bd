/*
 * Inflates web_view_fragment and wraps its root WebView, which serves as both the binding root and
 * the webView field.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.webkit.WebView;

import androidx.viewbinding.ViewBinding;

import com.alrovik.moon.android.R;

/**
 * Binding for layout web_view_fragment, whose root is the WebView.
 */
public final class WebViewHolder implements ViewBinding {
    private final WebView root;
    public final WebView webView;

    private WebViewHolder(WebView root, WebView webView) {
        this.root = root;
        this.webView = webView;
    }

    @Override
    public WebView getRoot() {
        return root;
    }

    public static WebViewHolder inflate(LayoutInflater inflater) {
        // A null parent with attachToRoot false leaves adding the view to a container to the
        // caller.
        WebView root = (WebView) inflater.inflate(R.layout.web_view_fragment, null, false);
        return new WebViewHolder(root, root);
    }
}
