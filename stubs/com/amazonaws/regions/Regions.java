// Stand-in for the AWS Android SDK (com.amazonaws:aws-android-sdk-core 2.7.x), whose services can't be
// reached from here: the region the code names.
package com.amazonaws.regions;

public enum Regions {
    US_EAST_1
}
