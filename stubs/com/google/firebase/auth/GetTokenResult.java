// Stand-in for Firebase Auth's id token result (not served): the token itself.
package com.google.firebase.auth;

public final class GetTokenResult {
    private final String token;

    GetTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
