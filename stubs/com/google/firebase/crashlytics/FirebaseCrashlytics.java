// Stand-in for Firebase Crashlytics (not served): a recorded exception goes to the log as a non-fatal
// report, with the user id and the log lines written before it.
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayDeque;
import java.util.Deque;

public final class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();
    private static final int KEPT_LINES = 64;

    private final Deque<String> lines = new ArrayDeque<>();
    private String userId;

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public synchronized void setUserId(String id) {
        userId = id;
    }

    public synchronized void log(String message) {
        // This keeps the last 64 messages; Crashlytics bounds its log by size, 64 kB a session.
        if (lines.size() == KEPT_LINES) lines.removeFirst();
        lines.addLast(message);
    }

    public synchronized void recordException(Throwable throwable) {
        Log.w("FirebaseCrashlytics", "non-fatal for user " + userId + ", logs " + lines, throwable);
    }
}
