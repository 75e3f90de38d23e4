/*
 * Runnable that captures an executor, a Date, a time, a ResultHolder and a task, then on run hands
 * them to executor.execute with false as the flag argument.
 */
package com.google.android.gms.internal.mlkit_vision_pose_common;

import java.util.Date;

public final class TaskRunnable implements Runnable {
    public final TaskExecutor executor;
    public final Date date;
    public final long time;
    public final ResultHolder resultHolder;
    public final com.google.android.gms.tasks.n_2 task;

    public TaskRunnable(TaskExecutor executor, Date date, long time, ResultHolder resultHolder, boolean flag, com.google.android.gms.tasks.n_2 task) {
        this.executor = executor;
        this.date = date;
        this.time = time;
        this.resultHolder = resultHolder;
        this.task = task;
    }

    @Override
    public final void run() {
      // Runs on whichever thread calls run. The fields are final, so repeated runs pass the same
      // values.
      this.executor.execute(this.date, this.time, this.resultHolder, false, this.task);
    }
}
