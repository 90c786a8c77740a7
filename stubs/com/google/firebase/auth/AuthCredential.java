// Stand-in for Firebase Auth's credential (not served): a provider id and the tokens that sign in to it.
package com.google.firebase.auth;

public class AuthCredential {
    final String provider;
    final String idToken;
    final String accessToken;

    AuthCredential(String provider, String idToken, String accessToken) {
        this.provider = provider;
        this.idToken = idToken;
        this.accessToken = accessToken;
    }
}
