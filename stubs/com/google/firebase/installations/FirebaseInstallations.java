// Stand-in for Firebase Installations (not served): an auth token for this installation, made on the
// main looper and kept for an hour unless a refresh is forced.
package com.google.firebase.installations;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public final class FirebaseInstallations {
    private static final FirebaseInstallations instance = new FirebaseInstallations();
    private static final long TOKEN_MILLIS = 3_600_000;

    private InstallationTokenResult token;
    private long tokenExpiry;

    private FirebaseInstallations() {
    }

    public static FirebaseInstallations getInstance() {
        // This works without a FirebaseApp; the library's getInstance throws when the default app
        // is not initialized.
        return instance;
    }

    public Task<InstallationTokenResult> getToken(boolean forceRefresh) {
        return Task.onMainLooper(() -> {
            synchronized (this) {
                long now = System.currentTimeMillis();
                if (forceRefresh || token == null || now >= tokenExpiry) {
                    token = new InstallationTokenResult(UUID.randomUUID().toString());
                    tokenExpiry = now + TOKEN_MILLIS;
                }
                return token;
            }
        });
    }
}
