// Stand-in for Play Core's Task (not served): the result of work that runs on the main looper. The task
// completes there with what the work returns or throws; its listeners then run on the main looper, also
// those added after completion.
package com.google.android.play.core.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class Task<ResultT> {
    private final List<Runnable> waiting = new ArrayList<>();
    private boolean complete;
    private ResultT result;
    private Exception exception;

    private Task() {
    }

    /** Runs work on the main looper; the task completes with its result, or fails with what it throws. */
    public static <T> Task<T> onMainLooper(Callable<T> work) {
        Task<T> task = new Task<>();
        post(() -> {
            try {
                task.complete(work.call(), null);
            } catch (Exception e) {
                task.complete(null, e);
            }
        });
        return task;
    }

    private static void post(Runnable step) {
        new Handler(Looper.getMainLooper()).post(step);
    }

    private void complete(ResultT value, Exception failure) {
        List<Runnable> run;
        synchronized (this) {
            result = value;
            exception = failure;
            complete = true;
            run = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (Runnable listener : run) listener.run();
    }

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    public synchronized ResultT getResult() {
        if (!complete) throw new IllegalStateException("Task is not yet complete");
        if (exception != null) throw new IllegalStateException("Task failed", exception);
        return result;
    }

    public synchronized Exception getException() {
        return exception;
    }

    public Task<ResultT> addOnCompleteListener(OnCompleteListener<ResultT> listener) {
        Runnable call = () -> listener.onComplete(this);
        synchronized (this) {
            if (!complete) {
                waiting.add(call);
                return this;
            }
        }
        post(call);
        return this;
    }
}
