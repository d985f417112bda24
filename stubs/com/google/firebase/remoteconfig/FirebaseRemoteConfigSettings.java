// Stand-in for FirebaseRemoteConfigSettings (com.google.firebase:firebase-config), whose values come from
// Firebase's servers, which can't be had here. The minimum fetch interval is not applied (see
// FirebaseRemoteConfig), so it is not kept.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {

    private FirebaseRemoteConfigSettings(Builder builder) {
    }

    public static class Builder {
        public Builder setMinimumFetchIntervalInSeconds(long seconds) {
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings(this);
        }
    }
}
