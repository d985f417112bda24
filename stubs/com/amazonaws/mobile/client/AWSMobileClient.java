// Stand-in for the AWS Android SDK mobile client (com.amazonaws:aws-android-sdk-mobile-client 2.7.x, the old
// initialize(Context).execute() API), whose Cognito sign-in can't be reached from here: initialization
// signs in to nothing and hands out the configuration and a credentials provider for AmazonS3Client.
package com.amazonaws.mobile.client;

import android.content.Context;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.mobile.config.AWSConfiguration;

public class AWSMobileClient {

    private static AWSMobileClient sInstance;

    private AWSConfiguration mConfiguration;
    private AWSCredentialsProvider mCredentialsProvider;

    private AWSMobileClient() {
    }

    public static synchronized AWSMobileClient getInstance() {
        if (sInstance == null) {
            sInstance = new AWSMobileClient();
        }
        return sInstance;
    }

    public InitializeBuilder initialize(Context context) {
        return new InitializeBuilder();
    }

    /**
     * Null until initialize(context).execute() has run.
     */
    public AWSConfiguration getConfiguration() {
        return mConfiguration;
    }

    /**
     * Null until initialize(context).execute() has run.
     */
    public AWSCredentialsProvider getCredentialsProvider() {
        return mCredentialsProvider;
    }

    public class InitializeBuilder {

        public void execute() {
            synchronized (AWSMobileClient.this) {
                if (mConfiguration == null) {
                    mConfiguration = new AWSConfiguration();
                    mCredentialsProvider = new AWSCredentialsProvider() {
                    };
                }
            }
        }
    }
}
