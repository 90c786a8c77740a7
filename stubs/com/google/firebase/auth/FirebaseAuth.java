// Stand-in for Firebase Auth (not served): the sign-in service. Its users live in memory for the run.
// signInAnonymously makes a new user; signInWithCustomToken signs in the user whose uid the token carries
// (the server's token is JWT-shaped, "header.payload.signature" in base64url, the payload a JSON object
// with "uid"), making that user on first use. The work runs on the main looper through Task.
// Steering for tests and the example host: setSignInFailure makes every sign-in fail with the given
// exception until it is given null; signOut forgets the current user.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public final class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();
    private static final String UID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private final SecureRandom random = new SecureRandom();
    private final Map<String, FirebaseUser> users = new HashMap<>();
    private volatile FirebaseUser currentUser;
    private volatile Exception signInFailure;

    private FirebaseAuth() {
    }

    /**
     * This works without a FirebaseApp; the library's getInstance throws when the default app is
     * not initialized.
     */
    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInAnonymously() {
        return Task.onMainLooper(() -> signIn(null));
    }

    public Task<AuthResult> signInWithCustomToken(String token) {
        return Task.onMainLooper(() -> signIn(uidOf(token)));
    }

    public void signOut() {
        currentUser = null;
    }

    public void setSignInFailure(Exception failure) {
        signInFailure = failure;
    }

    private synchronized AuthResult signIn(String uid) throws Exception {
        Exception failure = signInFailure;
        if (failure != null) throw failure;
        if (uid == null) uid = newUid();
        FirebaseUser user = users.get(uid);
        boolean isNewUser = user == null;
        if (isNewUser) {
            user = new FirebaseUser(uid, System.currentTimeMillis());
            users.put(uid, user);
        }
        currentUser = user;
        return new AuthResult(user, new AdditionalUserInfo(isNewUser));
    }

    private String newUid() {
        StringBuilder uid = new StringBuilder();
        while (uid.length() < 28 || users.containsKey(uid.toString())) {
            if (uid.length() >= 28) uid.setLength(0);
            uid.append(UID_CHARS.charAt(random.nextInt(UID_CHARS.length())));
        }
        return uid.toString();
    }

    private static String uidOf(String token) {
        String[] parts = token == null ? new String[0] : token.split("\\.", -1);
        String uid = null;
        if (parts.length == 3) {
            try {
                // Only the payload is read and the signature is never checked; Firebase Auth has
                // its server verify the token and rejects one not signed for the project.
                byte[] payload = Base64.getUrlDecoder().decode(parts[1]);
                uid = new JSONObject(new String(payload, StandardCharsets.UTF_8)).optString("uid", "");
            } catch (Exception e) {
                throw new IllegalArgumentException("The custom token is malformed", e);
            }
        }
        if (uid == null || uid.isEmpty()) throw new IllegalArgumentException("The custom token carries no uid");
        return uid;
    }
}
