// Stand-in for Firebase Remote Config's settings (not served): the fetch interval and timeout the app asks
// for. The stand-in's fetch reaches its console every time, so neither holds a fetch back.
package com.google.firebase.remoteconfig;

public final class FirebaseRemoteConfigSettings {
    private final long minimumFetchIntervalInSeconds;
    private final long fetchTimeoutInSeconds;

    private FirebaseRemoteConfigSettings(long minimumFetchIntervalInSeconds, long fetchTimeoutInSeconds) {
        this.minimumFetchIntervalInSeconds = minimumFetchIntervalInSeconds;
        this.fetchTimeoutInSeconds = fetchTimeoutInSeconds;
    }

    public static final class Builder {
        /**
         * Both values default to 0 here; the library's builder defaults to 12 hours and 60
         * seconds.
         */
        private long minimumFetchIntervalInSeconds;
        private long fetchTimeoutInSeconds;

        public Builder setMinimumFetchIntervalInSeconds(long seconds) {
            minimumFetchIntervalInSeconds = seconds;
            return this;
        }

        public Builder setFetchTimeoutInSeconds(long seconds) {
            fetchTimeoutInSeconds = seconds;
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings(minimumFetchIntervalInSeconds, fetchTimeoutInSeconds);
        }
    }
}
