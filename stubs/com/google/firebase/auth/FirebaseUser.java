// Stand-in for Firebase Auth's user (not served): uid, display name (changed by updateProfile), no photo
// (nothing sets one), the creation time, and an id token: JWT-shaped, unsigned ("alg" "none"), its payload
// {"sub": uid, "iat", "exp"} in seconds, kept for an hour unless a refresh is forced. linkWithCredential
// links a provider account to the user (one per provider; a credential without a token fails).
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public final class FirebaseUser {
    private static final long TOKEN_SECONDS = 3600;

    private final String uid;
    private final FirebaseUserMetadata metadata;
    private volatile String displayName;
    private final Map<String, AuthCredential> linked = new HashMap<>();
    private String idToken;
    private long idTokenExpiry;

    FirebaseUser(String uid, long creationTimestamp) {
        this.uid = uid;
        this.metadata = new FirebaseUserMetadata(creationTimestamp);
    }

    public String getUid() {
        return uid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return null;
    }

    public FirebaseUserMetadata getMetadata() {
        return metadata;
    }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return Task.onMainLooper(() -> new GetTokenResult(idToken(forceRefresh)));
    }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        return Task.onMainLooper(() -> {
            if (request.displayNameSet) displayName = request.displayName;
            return null;
        });
    }

    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        return Task.onMainLooper(() -> {
            if (credential.idToken == null && credential.accessToken == null) {
                throw new IllegalArgumentException("The credential carries no token");
            }
            synchronized (linked) {
                // Linking a provider that is already linked replaces its credential here; Firebase
                // Auth fails that link instead.
                linked.put(credential.provider, credential);
            }
            return new AuthResult(this, new AdditionalUserInfo(false));
        });
    }

    private synchronized String idToken(boolean forceRefresh) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        if (forceRefresh || idToken == null || now >= idTokenExpiry) {
            JSONObject payload = new JSONObject().put("sub", uid).put("iat", now).put("exp", now + TOKEN_SECONDS);
            idToken = base64Url("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + base64Url(payload.toString()) + ".";
            idTokenExpiry = now + TOKEN_SECONDS;
        }
        return idToken;
    }

    private static String base64Url(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
