/*
 * An ApiLevelUtil that supplies WebView pieces: the shared CookieManager, a WebResourceResponse
 * built from the given parts, and an nn0 as the lm0 client.
 */
package app.ads;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;

import adruntime.AdRuntime;

import adutil.AdLogger;

import com.google.android.gms.internal.ads.bm0;
import com.google.android.gms.internal.ads.bq;
import com.google.android.gms.internal.ads.lm0;
import com.google.android.gms.internal.ads.nn0;
import com.google.android.gms.internal.ads.o32;

import java.io.InputStream;
import java.util.Map;

public class WebViewFactory extends ApiLevelUtil {

  public WebViewFactory() {
      super(null);
  }

  @Override
  public final CookieManager getCookieManager(Context context) {
      CookieManager cookieManager = null;
      AdRuntime.getUtil();
      // When cookies are disabled through AdController, null is returned without CookieManager
      // being touched.
      if (AdController.isCookieManagerDisabled())
          return cookieManager;
      // CookieManager.getInstance can throw if the WebView provider cannot be loaded; any
      // Throwable is logged and reported, and null is returned, so callers must handle null.
      try {
          cookieManager = CookieManager.getInstance();
      } catch (Throwable throwable) {
          AdLogger.warn("Failed to obtain CookieManager.", throwable);
          AdRuntime.getCore().reportException(throwable, "ApiLevelUtil.getCookieManager");
      }
      return cookieManager;
  }

  @Override
  public final WebResourceResponse createWebResourceResponse(String contentType, String contentEncoding, int mInputStream, String reasonPhrase, Map responseHeaders, InputStream data) {
      // mInputStream fills the status-code position of the platform constructor, which rejects
      // codes outside 100–299 and 400–599 and also rejects an empty reason phrase.
      return new WebResourceResponse(contentType, contentEncoding, mInputStream, reasonPhrase, responseHeaders, data);
  }

  @Override
  public final lm0 createWebViewClient(bm0 adWebview, bq onApkDownloader, boolean shouldAppendFlag, o32 contentSignalParsedGmsgUrl) {
      return new nn0(adWebview, onApkDownloader, shouldAppendFlag, contentSignalParsedGmsgUrl);
  }
}
