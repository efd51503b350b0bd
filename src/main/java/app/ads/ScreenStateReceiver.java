/*
 * Tracks whether the user is present: ACTION_USER_PRESENT sets the owner's flag to true,
 * ACTION_SCREEN_OFF sets it to false, and any other action is ignored.
 */
package app.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

final class ScreenStateReceiver extends BroadcastReceiver {
  final AdController owner;

  ScreenStateReceiver(@NonNull AdController owner, ScreenMarker marker) {
    this.owner = owner;
  }

  @Override
  public final void onReceive(@NonNull Context context, @NonNull Intent intent) {
    if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
      AdController.setUserPresent(owner,true);
    } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
      AdController.setUserPresent(owner,false);
    }

  }
}
