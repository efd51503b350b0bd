/*
 * Records the running thread on its BackgroundTask and then runs the task's work.
 */
package app.ads;

import androidx.annotation.NonNull;

final class TaskRunnable implements Runnable {
  @NonNull
  final BackgroundTask task;

  TaskRunnable(@NonNull BackgroundTask task) {
    this.task = task;
  }

      @Override
      public final void run() {
          BackgroundTask.setThread(task, Thread.currentThread());
          task.runTask();
      }
}
