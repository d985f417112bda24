/*
 * Decodes one scanned QR text on a background thread into a Frame of a multi-part message: the
 * text is Base64-decoded, a five-byte header gives version, total and index, and the remaining
 * bytes become the payload string. A Frame is returned only when the version is not 100, the index
 * is below the total and no frame in the shared list already has that index. Otherwise, or on any
 * decoding error, null goes to the listener on the main thread.
 */
package com.evnetra.drivin.app.tasks;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.evnetra.drivin.app.model.Frame;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class DecoderQRTask extends AsyncTask<Void, Void, Frame> {

    private String result;
    private ArrayList<Frame> frames;
    private OnDecoderListener listener;

    public DecoderQRTask(String result,ArrayList<Frame> frames, OnDecoderListener listener) {
        this.result = result;
        this.frames = frames;
        this.listener = listener;
    }

    @Override
    protected Frame doInBackground(Void... params) {
        try {
            byte[] message = Base64.decode(result, Base64.DEFAULT);
            // ByteBuffer reads big-endian by default, so header bytes 01 00 03 00 02 give version
            // 1, total 3 and index 2. A message shorter than five bytes throws inside
            // getSliceOfArray and ends in the catch below.
            ByteBuffer buffer = ByteBuffer.wrap(getSliceOfArray(message, 0, 5));
            byte version = buffer.get(0);
            char total = buffer.getChar(1);
            char index = buffer.getChar(3);
            Log.i("TAG", "handleResult: version: " + (int) version + " total: " + (int) total + " index: " + (int) index);
            // The payload is turned into text with the platform default charset.
            byte[] messageComp = getSliceOfArray(message, 5, message.length);
            if (version != 100 && index < total && !checkIndexExist(index))
                return new Frame(new String(messageComp),Integer.parseInt(String.valueOf((int) index)), Integer.parseInt(String.valueOf((int) total)));
        } catch (Exception e) {
            // malformed frames are ignored
        }
        return null;
    }

    @Override
    protected void onPostExecute(Frame data) {
        super.onPostExecute(data);
        listener.onDecoderFinished(data);
    }

    /**
     * Copies array[init, end) into a new array; end must not exceed the array length.
     */
    private byte[] getSliceOfArray(byte[] array, int init, int end) {
        int lengthArray = end-init;
        byte[] newArray = new byte[lengthArray];
        for (int i = 0; i < lengthArray; i++){
            newArray[i] = array[init + i];
        }
        return (newArray);
    }

    private boolean checkIndexExist(int index){
        for (Frame f : frames) {
            if (f.getIndex()==index)
                return true;
        }
        return false;
    }

    public interface OnDecoderListener {
        void onDecoderFinished(Frame data);
    }
}
