/*
 * Creates and caches an S3 client and a TransferUtility on top of the shared AWSMobileClient
 * instance, whose configuration and credentials provider every getter uses. The three
 * TransferUtility getters share one cached field, so whichever runs first decides which S3 client
 * backs it. fillMap and getBytesString turn a TransferObserver's state into display values.
 */
package com.evnetra.drivin.app.utils;

import android.content.Context;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;

import java.util.Map;

public class UtilS3 {

    private AmazonS3Client amazonS3Client;

    private TransferUtility transferUtility;

    private Context mContext;

    private final AWSMobileClient awsMobileClient;

    public UtilS3(Context context) {

        mContext = context;

        // Initialize the AWS Mobile Client
        awsMobileClient = AWSMobileClient.getInstance();
        // Initialization runs here, before any getter reads the client's configuration or
        // credentials provider.
        awsMobileClient.initialize(context).execute();

    }

    /**
     * Gets an instance of the TransferUtility which is constructed using the given Context
     *
     * @return a TransferUtility instance
     */
    public TransferUtility getTransferUtility() {

        // This field is shared with getDefaultTransferUtility and getTransferUtilityDeprecated;
        // once any of them has built it, the others return this same instance.
        if (transferUtility == null) {
            transferUtility = TransferUtility.builder()
                .context(mContext)
                .awsConfiguration(awsMobileClient.getConfiguration())
                .s3Client(getS3Client())
                .build();
        }

        return transferUtility;
    }

    public TransferUtility getDefaultTransferUtility() {

        if (transferUtility == null) {
            // This runs only when no TransferUtility exists yet, and it replaces any client
            // already cached by getS3Client with one on default settings, so later getS3Client
            // calls return it too.
            amazonS3Client = new AmazonS3Client(awsMobileClient.getCredentialsProvider());
            transferUtility = TransferUtility.builder()
                .context(mContext)
                .awsConfiguration(awsMobileClient.getConfiguration())
                .s3Client(amazonS3Client)
                .build();
        }

        return transferUtility;
    }

    /**
     * Gets an instance of the AmazonS3Client which is constructed using the given Context.
     *
     * @return an AmazonS3Client instance
     */
    public AmazonS3Client getS3Client() {

        if (amazonS3Client == null) {
            // Socket and connection timeouts are 40000 ms each, with up to 6 retries on errors.
            ClientConfiguration clientConfiguration = new ClientConfiguration();
            clientConfiguration.setSocketTimeout(40000);
            clientConfiguration.setConnectionTimeout(40000);
            clientConfiguration.setMaxErrorRetry(6);

            amazonS3Client = new AmazonS3Client(awsMobileClient.getCredentialsProvider(), clientConfiguration);

        }

        return amazonS3Client;
    }

    /**
     * IMPORTANT: This is the previous version for the utility. Use this if you need more features from the old version,
     * i.e. using AmazonS3Client constructor
     */
    @Deprecated
    public TransferUtility getTransferUtilityDeprecated() {
        if (transferUtility == null) {

            // The TransferUtility is the primary class for managing transfer to S3
            transferUtility = new TransferUtility(getS3Client(), mContext.getApplicationContext());
        }

        return transferUtility;
    }

    public void fillMap(Map<String, Object> map, TransferObserver observer, boolean isChecked, String fileName) {
        int progress = 0;
        if (TransferState.WAITING.equals(observer.getState())
            || TransferState.WAITING_FOR_NETWORK.equals(observer.getState())
            || TransferState.IN_PROGRESS.equals(observer.getState())
            || TransferState.FAILED.equals(observer.getState())
            || TransferState.COMPLETED.equals(observer.getState())) {
            // The percentage is truncated toward zero; for example, 512 of 2048 bytes gives 25.0,
            // shown as 25.
            double progressDouble = observer.getBytesTransferred() * 100.0 / observer.getBytesTotal();
            progress = (int) progressDouble;
        }

        String bytes = getBytesString(observer.getBytesTransferred());

        // A transfer that reports 100% but is not yet COMPLETED is shown as 0% with 0.00 KB
        // transferred.
        if(!observer.getState().equals(TransferState.COMPLETED) && progress == 100) {
            bytes = "0.00 KB";
            progress = 0;
        }

        // The spinner is indeterminate only while waiting or in progress; FAILED and COMPLETED
        // show the fixed percentage.
        boolean progressBarIndeterminate =
            TransferState.WAITING.equals(observer.getState())
            || TransferState.WAITING_FOR_NETWORK.equals(observer.getState())
            || TransferState.IN_PROGRESS.equals(observer.getState());

        map.put("id", observer.getId());
        map.put("checked", isChecked);
        map.put("fileName", fileName);
        map.put("progress", progress);
        map.put("bytes", bytes + "/" + getBytesString(observer.getBytesTotal()));
        map.put("state", observer.getState());
        map.put("percentage", progress + "%");
        map.put("circleProgress", progressBarIndeterminate);
        map.put("filePath", observer.getAbsoluteFilePath());
    }

    /**
     * Divides by 1024 once per unit, starting at KB, and stops at the first unit where the value
     * drops below 512. For example, 300 bytes gives 0.29 KB, and 1048576 bytes gives 1024 KB (not
     * below 512), then 1.00 MB.
     */
    public String getBytesString(long bytes) {
        String[] answer = {"KB", "MB", "GB", "TB"};

        double result = bytes;
        for (String s : answer) {
            result = result / 1024.0;
            if (result < 512.0) {
                return String.format("%.2f", result) + " " + s;
            }
        }

        // Reached only when the value is still 512 or more after the TB step.
        return "";
    }
}
