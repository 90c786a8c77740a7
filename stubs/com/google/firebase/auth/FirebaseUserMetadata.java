// Stand-in for Firebase Auth's user metadata (not served): when the user was made, in milliseconds.
package com.google.firebase.auth;

public final class FirebaseUserMetadata {
    private final long creationTimestamp;

    FirebaseUserMetadata(long creationTimestamp) {
        this.creationTimestamp = creationTimestamp;
    }

    public long getCreationTimestamp() {
        return creationTimestamp;
    }
}
