// Stand-in for Google Play services' Task (not served): the result of work that runs on the main looper.
// The task completes there with what the work returns or throws; its listeners then run on the main
// looper, also those added after completion. A listener tied to an activity is skipped when that activity
// is finishing or destroyed by then.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class Task<TResult> {
    private final List<Runnable> waiting = new ArrayList<>();
    private boolean complete;
    private TResult result;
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

    private void complete(TResult value, Exception failure) {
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

    private void whenComplete(Runnable listener) {
        synchronized (this) {
            if (!complete) {
                waiting.add(listener);
                return;
            }
        }
        post(listener);
    }

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    public synchronized TResult getResult() {
        if (!complete) throw new IllegalStateException("Task is not yet complete");
        // A failed task throws IllegalStateException here, where the Play services Task throws
        // RuntimeExecutionException wrapping the failure; an unfinished one throws
        // IllegalStateException in both.
        if (exception != null) throw new IllegalStateException("Task failed", exception);
        return result;
    }

    public synchronized Exception getException() {
        return exception;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        whenComplete(() -> listener.onComplete(this));
        return this;
    }

    public Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener) {
        whenComplete(() -> {
            // The activity is checked only once, when the listener runs; the Play services version
            // instead drops an activity-scoped listener when the activity stops.
            if (!activity.isFinishing() && !activity.isDestroyed()) listener.onComplete(this);
        });
        return this;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<TResult> listener) {
        whenComplete(() -> {
            if (isSuccessful()) listener.onSuccess(getResult());
        });
        return this;
    }
}
