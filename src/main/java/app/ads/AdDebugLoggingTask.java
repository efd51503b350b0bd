package app.ads;

import android.content.Context;

import androidx.annotation.NonNull;

import adid.AdIdClient;

import adutil.AdDebugLogging;
import adutil.AdLogger;

import gms.ServiceUnavailableException;

import java.io.IOException;

final class AdDebugLoggingTask extends BackgroundTask {
  @NonNull private final Context context;

  AdDebugLoggingTask(@NonNull Context context) {
    this.context = context;
  }

  /**
   * Any lookup failure counts as disabled. The result is always written, so a failure switches off
   * logging that was enabled earlier.
   */
  @Override
  public final void runTask() {
    boolean enabled;
    try {
      enabled = AdIdClient.isAdIdFakeForDebugLogging(context);
    } catch (IOException | IllegalStateException | ServiceUnavailableException e) {
      AdLogger.warn("Fail to get isAdIdFakeForDebugLogging", e);
      enabled = false;
    }

    AdDebugLogging.setEnabled(enabled);
    AdLogger.info("Update ad debug logging enablement as " + enabled);
  }
}
