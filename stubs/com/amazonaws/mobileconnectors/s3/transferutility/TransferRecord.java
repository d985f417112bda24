// Stand-in for the AWS Android SDK S3 transfer utility (com.amazonaws:aws-android-sdk-s3 2.7.x), whose
// service can't be reached from here: one transfer, its state and its listeners, which are told on the main
// thread.
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class TransferRecord {

    final int id;
    final TransferType type;
    final String key;
    final File file;
    final File destination;

    private TransferState mState;
    private long mBytesTotal;
    private long mBytesTransferred;
    // Bumped on each start, so a copy that was stopped and restarted can tell it is stale.
    private int mRun;
    private final List<TransferListener> mListeners = new ArrayList<>();

    TransferRecord(int id, TransferType type, String key, File file, File destination) {
        this.id = id;
        this.type = type;
        this.key = key;
        this.file = file;
        this.destination = destination;
    }

    synchronized TransferState getState() {
        return mState;
    }

    synchronized long getBytesTotal() {
        return mBytesTotal;
    }

    synchronized long getBytesTransferred() {
        return mBytesTransferred;
    }

    synchronized void addListener(TransferListener listener) {
        mListeners.add(listener);
    }

    synchronized void removeListener(TransferListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Starts over from the first byte, in WAITING. Returns the number of this run.
     */
    synchronized int queue() {
        mBytesTotal = file.length();
        mBytesTransferred = 0;
        setState(TransferState.WAITING);
        return ++mRun;
    }

    /**
     * Moves run from one state to another; false when the run is stale or in another state.
     */
    synchronized boolean change(int run, TransferState from, TransferState to) {
        if (run != mRun || mState != from) {
            return false;
        }
        setState(to);
        return true;
    }

    /**
     * Counts bytes copied by run; false when the run has been stopped.
     */
    synchronized boolean progress(int run, long count) {
        if (run != mRun || mState != TransferState.IN_PROGRESS) {
            return false;
        }
        mBytesTransferred += count;
        final long current = mBytesTransferred;
        final long total = mBytesTotal;
        post(new Runnable() {
            @Override
            public void run() {
                for (TransferListener listener : listeners()) {
                    listener.onProgressChanged(id, current, total);
                }
            }
        });
        return true;
    }

    synchronized void fail(int run, final Exception e) {
        if (run != mRun || mState != TransferState.IN_PROGRESS) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                for (TransferListener listener : listeners()) {
                    listener.onError(id, e);
                }
            }
        });
        setState(TransferState.FAILED);
    }

    /**
     * Stops an unfinished transfer in the given state (PAUSED or CANCELED). A paused transfer can
     * still be canceled. False when there was nothing to stop.
     */
    synchronized boolean stop(TransferState to) {
        boolean stoppable = mState == TransferState.WAITING || mState == TransferState.IN_PROGRESS
                || mState == TransferState.WAITING_FOR_NETWORK
                || (mState == TransferState.PAUSED && to == TransferState.CANCELED);
        if (stoppable) {
            setState(to);
        }
        return stoppable;
    }

    private void setState(final TransferState state) {
        mState = state;
        post(new Runnable() {
            @Override
            public void run() {
                for (TransferListener listener : listeners()) {
                    listener.onStateChanged(id, state);
                }
            }
        });
    }

    private synchronized List<TransferListener> listeners() {
        return new ArrayList<>(mListeners);
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
