// Stand-in for the AWS Android SDK S3 transfer utility (com.amazonaws:aws-android-sdk-s3 2.7.x), whose
// service can't be reached from here: the kind of transfer. The code only uploads.
package com.amazonaws.mobileconnectors.s3.transferutility;

public enum TransferType {
    UPLOAD
}
