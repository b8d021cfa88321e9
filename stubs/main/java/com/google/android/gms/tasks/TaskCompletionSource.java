/*
 * Stand-in for Play services' TaskCompletionSource: makes a Task and completes it.
 */
package com.google.android.gms.tasks;

public class TaskCompletionSource<TResult> {
    private final Task<TResult> task = new Task<>();

    public Task<TResult> getTask() {
        return task;
    }

    public void setResult(TResult result) {
        if (!task.finish(result, null)) throw new IllegalStateException("Task is already complete");
    }

    public void setException(Exception exception) {
        if (!task.finish(null, exception)) throw new IllegalStateException("Task is already complete");
    }
}
