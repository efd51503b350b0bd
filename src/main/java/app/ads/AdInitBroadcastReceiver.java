/*
 * A receiver that, for any broadcast and whatever the intent's action, refreshes AdDebugLogging
 * and then runs AdStateUpdater.update with the receiving context.
 */
package app.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import adutil.AdDebugLogging;

final class AdInitBroadcastReceiver extends BroadcastReceiver {
  AdInitBroadcastReceiver(@NonNull AdController owner, AdInitMarker marker) {
  }

  @Override
  public final void onReceive(@NonNull Context context, @NonNull Intent intent) {
    AdDebugLogging.refresh();
    AdStateUpdater.update(context);
  }
}
