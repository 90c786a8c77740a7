// Stand-in for Firebase Remote Config (not served). setConsoleValues plays the console: it publishes the
// values a test or the example host gives. fetchAndActivate takes the published values on the main looper
// and makes them the active ones (true when they changed); getString reads the active values, "" for a key
// without one.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();

    private final Map<String, String> published = new HashMap<>();
    private volatile Map<String, String> active = Collections.emptyMap();
    private volatile FirebaseRemoteConfigSettings settings;

    private FirebaseRemoteConfig() {
    }

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Task.onMainLooper(() -> {
            this.settings = settings;
            return null;
        });
    }

    public Task<Boolean> fetchAndActivate() {
        return Task.onMainLooper(() -> {
            Map<String, String> fetched;
            synchronized (published) {
                fetched = new HashMap<>(published);
            }
            boolean changed = !fetched.equals(active);
            active = Collections.unmodifiableMap(fetched);
            return changed;
        });
    }

    public String getString(String key) {
        String value = active.get(key);
        return value != null ? value : "";
    }

    public void setConsoleValues(Map<String, String> values) {
        synchronized (published) {
            published.clear();
            published.putAll(values);
        }
    }
}
