/*
 * Bundles an executor, a result and a completer so the executor's processResult can run later on
 * whichever thread runs this Runnable. run passes the stored result, the value true and the
 * completer.
 */
package com.google.android.gms.internal.mlkit_vision_pose_common;

public final class TaskCompletionRunnable implements Runnable {
    public final TaskExecutor executor;
    public final ResultHolder result;
    public final com.google.android.gms.tasks.n_2 completer;

    public TaskCompletionRunnable(TaskExecutor taskExecutor, ResultHolder resultHolder, boolean flag, com.google.android.gms.tasks.n_2 completer) {
        this.executor = taskExecutor;
        this.result = resultHolder;
        this.completer = completer;
    }

    @Override
    public final void run() {
        this.executor.processResult(this.result, true, this.completer);
    }
}
