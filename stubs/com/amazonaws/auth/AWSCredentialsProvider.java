// Stand-in for the AWS Android SDK (com.amazonaws:aws-android-sdk-core 2.7.x), whose Cognito sign-in can't
// be reached from here: what AWSMobileClient hands to AmazonS3Client. The local object store signs nothing,
// so it carries no credentials.
package com.amazonaws.auth;

public interface AWSCredentialsProvider {
}
