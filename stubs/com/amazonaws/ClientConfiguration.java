// Stand-in for the AWS Android SDK (com.amazonaws:aws-android-sdk-core 2.7.x), whose S3 service and Cognito
// sign-in can't be reached from here: the client settings the code sets. The local object store
// (see AmazonS3Client) has no sockets to time out, so they are not kept.
package com.amazonaws;

public class ClientConfiguration {

    public void setSocketTimeout(int socketTimeout) {
    }

    public void setConnectionTimeout(int connectionTimeout) {
    }

    public void setMaxErrorRetry(int maxErrorRetry) {
    }
}
