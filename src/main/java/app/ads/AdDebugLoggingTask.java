/*
 * A background task that asks Play services whether the advertising ID is fake for debug logging,
 * passes the answer to zzazb.zzar and logs the value it passed.
 */
package app.ads;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.internal.ads.zzawf;
import com.google.android.gms.internal.ads.zzazb;

import java.io.IOException;

final class AdDebugLoggingTask extends BackgroundTask {
  @NonNull private final Context context;

  AdDebugLoggingTask(@NonNull Context context) {
    this.context = context;
  }

  @Override
  public final void runTask() {
    boolean enabled;
    // Any of the four caught exceptions is logged and treated as false, so the update and the log
    // line still happen.
    try {
      enabled = AdvertisingIdClient.getIsAdIdFakeForDebugLogging(context);
    } catch (IOException | IllegalStateException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
      zzawf.zzc("Fail to get isAdIdFakeForDebugLogging", e);
      enabled = false;
    }

    zzazb.zzar(enabled);
    zzawf.zzfa("Update ad debug logging enablement as " + enabled);
  }
}
