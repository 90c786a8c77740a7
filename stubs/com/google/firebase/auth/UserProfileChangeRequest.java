// Stand-in for Firebase Auth's profile change (not served): the display name to set, if one was given.
package com.google.firebase.auth;

public final class UserProfileChangeRequest {
    final boolean displayNameSet;
    final String displayName;

    private UserProfileChangeRequest(boolean displayNameSet, String displayName) {
        this.displayNameSet = displayNameSet;
        this.displayName = displayName;
    }

    public static final class Builder {
        private boolean displayNameSet;
        private String displayName;

        public Builder setDisplayName(String displayName) {
            this.displayNameSet = true;
            this.displayName = displayName;
            return this;
        }

        public UserProfileChangeRequest build() {
            return new UserProfileChangeRequest(displayNameSet, displayName);
        }
    }
}
