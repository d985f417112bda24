// Stand-in for the AWS Android SDK S3 transfer utility (com.amazonaws:aws-android-sdk-s3 2.7.x), whose
// service can't be reached from here: told on the main thread about a transfer's state, progress and errors.
package com.amazonaws.mobileconnectors.s3.transferutility;

public interface TransferListener {

    void onStateChanged(int id, TransferState state);

    void onProgressChanged(int id, long bytesCurrent, long bytesTotal);

    void onError(int id, Exception ex);
}
