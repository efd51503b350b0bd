/*
 * Dispatches process lifecycle events to MoonApp: onAny passes return at once, and only ON_START
 * is acted on, by calling onEnterForeground.
 */
package app.dravaza;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class MoonApp_LifecycleAdapter implements GeneratedAdapter {

  final MoonApp activity;

  MoonApp_LifecycleAdapter(MoonApp activity) {
    this.activity = activity;
  }

  @Override
  public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny,
      MethodCallsLogger logger) {
    boolean hasLogger = logger != null;
    if (onAny) {
      return;
    }

    if (event == Lifecycle.Event.ON_START) {
      // With no logger the call goes straight through; with one, it goes through only if the
      // logger approves it.
      if (!hasLogger || logger.approveCall("onEnterForeground", 1)) {
        activity.onEnterForeground();
      }
    }
  }
}
