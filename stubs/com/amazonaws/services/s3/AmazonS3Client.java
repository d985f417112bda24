// Stand-in for the AWS Android SDK S3 client (com.amazonaws:aws-android-sdk-s3 2.7.x), whose service can't
// be reached from here: S3 is a folder on this machine, the object <bucket>/<key> being the file
// <folder>/<bucket>/<key>. The folder is the system property s3.standin.dir, by default
// ${java.io.tmpdir}/s3-standin.
package com.amazonaws.services.s3;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentialsProvider;

import java.io.File;

public class AmazonS3Client {

    public static final String FOLDER_PROPERTY = "s3.standin.dir";

    public AmazonS3Client(AWSCredentialsProvider credentialsProvider) {
        this(credentialsProvider, new ClientConfiguration());
    }

    public AmazonS3Client(AWSCredentialsProvider credentialsProvider, ClientConfiguration clientConfiguration) {
    }

    /**
     * The file that holds the object (stand-in only; the transfer utility writes uploads there).
     */
    public File getObjectFile(String bucket, String key) {
        String folder = System.getProperty(FOLDER_PROPERTY,
                new File(System.getProperty("java.io.tmpdir"), "s3-standin").getPath());
        return new File(new File(folder, bucket), key);
    }
}
