/*
 * The base for work run off the caller's thread. Subclasses implement runTask, and submit passes a
 * TaskRunnable wrapping this task to zzazq.zzdxl.zzf and returns the resulting zzdof.
 */
package app.ads;

import androidx.annotation.NonNull;

import com.google.android.gms.internal.ads.zzazq;
import com.google.android.gms.internal.ads.zzdof;

public abstract class BackgroundTask {
  @NonNull
  private final Runnable runnable;
  /**
   * volatile because setThread writes it from the worker thread.
   */
  private volatile Thread thread;

  public BackgroundTask() {
    this.runnable = new TaskRunnable(this);
  }

    static void setThread(@NonNull BackgroundTask task, @NonNull Thread thread) {
        task.thread = thread;
}

  public zzdof submit() {
    return zzazq.zzdxl.zzf(runnable);
  }

  public abstract void runTask();
}
