// Stand-in for Api of Google Play services (com.google.android.gms:play-services-base), which needs the
// Play services app: names an API that a GoogleApiClient is built with.
package com.google.android.gms.common.api;

public final class Api {

    private final String mName;

    public Api(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
