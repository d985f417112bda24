// Stand-in for FirebaseRemoteConfigSettings (com.google.firebase:firebase-config), whose values come from
// Firebase's servers, which can't be had here (see FirebaseRemoteConfig).
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {

    private final long mMinimumFetchIntervalInSeconds;

    private FirebaseRemoteConfigSettings(Builder builder) {
        mMinimumFetchIntervalInSeconds = builder.mMinimumFetchIntervalInSeconds;
    }

    public long getMinimumFetchIntervalInSeconds() {
        return mMinimumFetchIntervalInSeconds;
    }

    public static class Builder {
        private long mMinimumFetchIntervalInSeconds = 12 * 60 * 60;

        public Builder setMinimumFetchIntervalInSeconds(long seconds) {
            mMinimumFetchIntervalInSeconds = seconds;
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings(this);
        }
    }
}
