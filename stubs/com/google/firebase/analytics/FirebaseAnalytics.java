// Stand-in for Firebase Analytics (not served): events go to the log with the user id and user properties
// they would be sent with; the app instance id is made once for this install and kept in the app's
// preferences.
package com.google.firebase.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.tasks.Task;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    private final Map<String, String> userProperties = new LinkedHashMap<>();
    private Context context;
    private String userId;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        synchronized (instance) {
            instance.context = context.getApplicationContext();
        }
        return instance;
    }

    public synchronized void logEvent(String name, Bundle params) {
        // Any name is logged here; Firebase Analytics drops events whose names break its rules,
        // such as being over 40 characters or using a reserved prefix.
        Log.i("FirebaseAnalytics", "event " + name + " " + params + " user=" + userId + " properties=" + userProperties);
    }

    public synchronized void setUserId(String id) {
        userId = id;
    }

    public synchronized void setUserProperty(String name, String value) {
        if (value == null) userProperties.remove(name);
        else userProperties.put(name, value);
    }

    public Task<String> getAppInstanceId() {
        return Task.onMainLooper(() -> {
            synchronized (this) {
                SharedPreferences prefs = context.getSharedPreferences("firebase_analytics", Context.MODE_PRIVATE);
                String id = prefs.getString("app_instance_id", null);
                if (id == null) {
                    id = UUID.randomUUID().toString().replace("-", "");
                    prefs.edit().putString("app_instance_id", id).apply();
                }
                return id;
            }
        });
    }
}
