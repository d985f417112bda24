// Stand-in for InstallationTokenResult of Firebase Installations (com.google.firebase:firebase-installations),
// whose tokens come from Firebase's servers, which can't be had here.
package com.google.firebase.installations;

public abstract class InstallationTokenResult {
    public abstract String getToken();
}
