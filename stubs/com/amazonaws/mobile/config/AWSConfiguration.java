// Stand-in for the AWS Android SDK (com.amazonaws:aws-android-sdk-core 2.7.x), whose services can't be
// reached from here: the app's AWS settings. The real one reads res/raw/awsconfiguration.json (identity
// pool, region, default bucket); the callers name their bucket on each upload and the local object store
// needs no pool or region, so there is nothing to read.
package com.amazonaws.mobile.config;

public class AWSConfiguration {
}
