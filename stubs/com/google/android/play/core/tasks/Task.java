// Stand-in for Play Core's Task (not served): the result of work that runs on the main looper. It runs
// on the Play services Task stand-in, which completes it there and runs its listeners on the main
// looper, also those added after completion.
package com.google.android.play.core.tasks;

import java.util.concurrent.Callable;

public final class Task<ResultT> {
    private final com.google.android.gms.tasks.Task<ResultT> task;

    private Task(com.google.android.gms.tasks.Task<ResultT> task) {
        this.task = task;
    }

    /** Runs work on the main looper; the task completes with its result, or fails with what it throws. */
    public static <T> Task<T> onMainLooper(Callable<T> work) {
        return new Task<>(com.google.android.gms.tasks.Task.onMainLooper(work));
    }

    public boolean isSuccessful() {
        return task.isSuccessful();
    }

    public ResultT getResult() {
        // A failed task throws IllegalStateException here; Play Core's getResult throws its
        // RuntimeExecutionException.
        return task.getResult();
    }

    public Exception getException() {
        return task.getException();
    }

    public Task<ResultT> addOnCompleteListener(OnCompleteListener<ResultT> listener) {
        task.addOnCompleteListener(done -> listener.onComplete(this));
        return this;
    }
}
