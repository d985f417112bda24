// Stand-in for the AWS Android SDK S3 transfer utility (com.amazonaws:aws-android-sdk-s3 2.7.x), whose
// service can't be reached from here: the states of a transfer that the code tests.
package com.amazonaws.mobileconnectors.s3.transferutility;

public enum TransferState {
    WAITING,
    IN_PROGRESS,
    PAUSED,
    COMPLETED,
    CANCELED,
    FAILED,
    WAITING_FOR_NETWORK
}
