/*
 * Implements bd4 so that each call to c() builds a new AdConfigRegistry from the Context that the
 * wrapped rd4 supplies.
 */
package app.ads;

import android.content.Context;

import com.google.android.gms.internal.ads.bd4;
import com.google.android.gms.internal.ads.lo0;
import com.google.android.gms.internal.ads.rd4;

public final class AdConfigRegistryProvider implements bd4 {

  private final rd4 provider;

  public AdConfigRegistryProvider(rd4 provider) {
    this.provider = provider;
  }

  @Override
  public final Object c() {
    // The cast throws ClassCastException if the provider is not an lo0.
    lo0 contextProvider = (lo0)this.provider;
    Context context = contextProvider.a();
    AdConfigRegistry registry = new AdConfigRegistry(context);
    return registry;
  }
}
