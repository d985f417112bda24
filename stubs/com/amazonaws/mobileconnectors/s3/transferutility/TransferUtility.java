// Stand-in for the AWS Android SDK S3 transfer utility (com.amazonaws:aws-android-sdk-s3 2.7.x), whose
// service can't be reached from here: uploads copy the file into the local object store (see
// AmazonS3Client) one at a time on a background thread, reporting progress and state changes
// (WAITING, IN_PROGRESS, COMPLETED, or FAILED with an error) on the main thread, and can be paused,
// resumed (from the first byte) and canceled. Transfer records are kept for the life of the process.
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.content.Context;

import com.amazonaws.mobile.config.AWSConfiguration;
import com.amazonaws.services.s3.AmazonS3Client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class TransferUtility {

    private static final Map<Integer, TransferRecord> sRecords = new LinkedHashMap<>();
    private static int sNextId = 1;
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "TransferUtility");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final AmazonS3Client mS3;

    /**
     * @deprecated use {@link #builder()}.
     */
    @Deprecated
    public TransferUtility(AmazonS3Client s3, Context context) {
        mS3 = s3;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private Context mContext;
        private AmazonS3Client mS3;

        public Builder context(Context context) {
            mContext = context;
            return this;
        }

        /**
         * The callers name the bucket on each upload, so the configuration is not needed.
         */
        public Builder awsConfiguration(AWSConfiguration configuration) {
            return this;
        }

        public Builder s3Client(AmazonS3Client s3) {
            mS3 = s3;
            return this;
        }

        public TransferUtility build() {
            return new TransferUtility(mS3, mContext);
        }
    }

    public TransferObserver upload(String bucket, String key, File file) {
        TransferRecord record;
        synchronized (sRecords) {
            record = new TransferRecord(sNextId++, TransferType.UPLOAD, key, file, mS3.getObjectFile(bucket, key));
            sRecords.put(record.id, record);
        }
        start(record);
        return new TransferObserver(record);
    }

    public List<TransferObserver> getTransfersWithType(TransferType type) {
        List<TransferObserver> observers = new ArrayList<>();
        for (TransferRecord record : records(type)) {
            observers.add(new TransferObserver(record));
        }
        return observers;
    }

    public boolean pause(int id) {
        TransferRecord record = record(id);
        return record != null && record.stop(TransferState.PAUSED);
    }

    public void pauseAllWithType(TransferType type) {
        for (TransferRecord record : records(type)) {
            record.stop(TransferState.PAUSED);
        }
    }

    /**
     * Starts a paused, canceled or failed transfer again. Null when there is no such transfer.
     */
    public TransferObserver resume(int id) {
        TransferRecord record = record(id);
        if (record == null) {
            return null;
        }
        TransferState state = record.getState();
        if (state == TransferState.PAUSED || state == TransferState.CANCELED || state == TransferState.FAILED
                || state == TransferState.WAITING_FOR_NETWORK) {
            start(record);
        }
        return new TransferObserver(record);
    }

    public boolean cancel(int id) {
        TransferRecord record = record(id);
        return record != null && record.stop(TransferState.CANCELED);
    }

    /**
     * Cancels the transfer if it is unfinished and forgets it.
     */
    public boolean deleteTransferRecord(int id) {
        TransferRecord record;
        synchronized (sRecords) {
            record = sRecords.remove(id);
        }
        if (record == null) {
            return false;
        }
        record.stop(TransferState.CANCELED);
        return true;
    }

    private static TransferRecord record(int id) {
        synchronized (sRecords) {
            return sRecords.get(id);
        }
    }

    private static List<TransferRecord> records(TransferType type) {
        List<TransferRecord> records = new ArrayList<>();
        synchronized (sRecords) {
            for (TransferRecord record : sRecords.values()) {
                if (record.type == type) {
                    records.add(record);
                }
            }
        }
        return records;
    }

    private static void start(final TransferRecord record) {
        final int run = record.queue();
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                copy(record, run);
            }
        });
    }

    /**
     * Copies through a .part file, so a stopped or failed copy leaves no object behind.
     */
    private static void copy(TransferRecord record, int run) {
        if (!record.change(run, TransferState.WAITING, TransferState.IN_PROGRESS)) {
            return;
        }
        File part = new File(record.destination.getPath() + ".part");
        try {
            record.destination.getParentFile().mkdirs();
            try (InputStream in = new FileInputStream(record.file);
                 OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[64 * 1024];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    if (!record.progress(run, count)) {
                        return;
                    }
                }
            }
            if ((record.destination.exists() && !record.destination.delete()) || !part.renameTo(record.destination)) {
                throw new IOException("Cannot write " + record.destination);
            }
            record.change(run, TransferState.IN_PROGRESS, TransferState.COMPLETED);
        } catch (IOException e) {
            record.fail(run, e);
        } finally {
            part.delete();
        }
    }
}
