// Stand-in for Firebase Cloud Messaging (not served): this installation's registration token, made on the
// main looper on first request and the same afterwards.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public final class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    private String token;

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<String> getToken() {
        return Task.onMainLooper(() -> {
            synchronized (this) {
                // A new token triggers no onNewToken here, unlike Firebase.
                if (token == null) token = UUID.randomUUID().toString().replace("-", "");
                return token;
            }
        });
    }
}
