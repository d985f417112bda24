// Stand-in for the AWS Android SDK S3 transfer utility (com.amazonaws:aws-android-sdk-s3 2.7.x), whose
// service can't be reached from here: a view of one transfer, read live from its record, with at most one
// listener of its own.
package com.amazonaws.mobileconnectors.s3.transferutility;

public class TransferObserver {

    private final TransferRecord mRecord;
    private TransferListener mListener;

    TransferObserver(TransferRecord record) {
        mRecord = record;
    }

    public int getId() {
        return mRecord.id;
    }

    public String getKey() {
        return mRecord.key;
    }

    public String getAbsoluteFilePath() {
        return mRecord.file.getAbsolutePath();
    }

    public TransferState getState() {
        return mRecord.getState();
    }

    public long getBytesTotal() {
        return mRecord.getBytesTotal();
    }

    public long getBytesTransferred() {
        return mRecord.getBytesTransferred();
    }

    /**
     * The getters read the record live, so there is nothing to reload.
     */
    public void refresh() {
    }

    /**
     * Replaces this observer's listener.
     */
    public void setTransferListener(TransferListener listener) {
        cleanTransferListener();
        mListener = listener;
        mRecord.addListener(listener);
    }

    public void cleanTransferListener() {
        if (mListener != null) {
            mRecord.removeListener(mListener);
            mListener = null;
        }
    }
}
