/*
 * A pe subclass that, for requests whose a() is 0 and whose URL fully matches the regex in flag
 * X3, first tries c30 when the Play services check passes. Every other case, and any null c30
 * response, falls back to super.a. createQueue wires this class with a cf, an xe over a cache
 * subdirectory and 4 as the thread count, then calls d() before returning the de.
 */
package app.ads;

import android.content.Context;

import adclient.AdClient;
import adclient.AdFlags;

import adutil.PlayServicesCheck;

import com.google.android.gms.internal.ads.a83;
import com.google.android.gms.internal.ads.b83;
import com.google.android.gms.internal.ads.c30;
import com.google.android.gms.internal.ads.ce;
import com.google.android.gms.internal.ads.cf;
import com.google.android.gms.internal.ads.de;
import com.google.android.gms.internal.ads.fu;
import com.google.android.gms.internal.ads.je;
import com.google.android.gms.internal.ads.oe;
import com.google.android.gms.internal.ads.ou;
import com.google.android.gms.internal.ads.pe;
import com.google.android.gms.internal.ads.xe;
import com.google.android.gms.internal.ads.yd;

import java.io.File;
import java.util.regex.Pattern;

public final class CachingAdNetwork extends pe {

  private final Context context;

  private CachingAdNetwork(Context context, oe stack) {
    super(stack);
    this.context = context;
  }

  public static de createQueue(Context context) {
    oe stack = new cf(null, null);
    CachingAdNetwork adNetwork = new CachingAdNetwork(context, stack);
    // The directory path is built by b83.a from the app cache directory and a fixed name.
    File cacheDir = new File(b83.a(a83.a(), context.getCacheDir(), "admob_volley"));
    xe cache = new xe(cacheDir, 20971520);

    int threads = 4;
    de queue = new de(cache, adNetwork, threads);
    queue.d();
    return queue;
  }

  @Override
  public final yd a(ce adRequest) throws je {
    if (adRequest.a() == 0) {
      String url = adRequest.u();
      fu pattern = ou.X3;
      String key = (String) AdFlags.getStore().get(pattern);
      // Pattern.matches requires the whole URL to match the flag's regex, not just a substring.
      if (Pattern.matches(key, url)) {
        Context context = this.context;
        AdClient.getInstance();
        // The availability check is repeated for every matching request.
        boolean available = PlayServicesCheck.isAvailable(context, 13400000);
        if (available) {
          context = this.context;
          yd response = (new c30(context)).a(adRequest);
          // A null response is logged and then falls through to super.a, the same as when the
          // check fails.
          if (response != null) {
            AdLog.info("Got gmscore asset response: " + adRequest.u());
            return response;
          }

          AdLog.info("Failed to get gmscore asset response: " + adRequest.u());
        }
      }
    }

    return super.a(adRequest);
  }
}
