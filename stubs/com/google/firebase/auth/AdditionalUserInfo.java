// Stand-in for Firebase Auth's additional user info (not served): whether the sign-in made the user.
package com.google.firebase.auth;

public final class AdditionalUserInfo {
    private final boolean newUser;

    AdditionalUserInfo(boolean newUser) {
        this.newUser = newUser;
    }

    public boolean isNewUser() {
        return newUser;
    }
}
