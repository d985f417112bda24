/*
 * Receives scanned barcode broadcasts and passes the result to a listener. The raw "data" extra is
 * optionally cut down by resizeCode and stripped of leading zeros, and 23-character scans also
 * yield a service code. The listener and the resize choice are fixed at construction.
 */
package com.evnetra.drivin.app.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class DataEditing extends BroadcastReceiver {


    private OnfinishScannerListener onfinishScannerListener;
    private boolean shouldResize;


    public DataEditing(OnfinishScannerListener listener, boolean shouldResize) {
        this.onfinishScannerListener = listener;
        this.shouldResize = shouldResize;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        final String data = intent.getStringExtra("data");

        String service_code = null;
        // The service code is characters 3 and 4 of the raw data, taken before any resizing; any
        // length other than 23 gives the listener null.
        if (data.length() == 23 ){
            service_code = data.substring(3,5);
        }
        String barcode = shouldResize ? trimLeadingZeros(resizeCode(data) ): data;

        Log.i("TAG", "onReceive: service code " + service_code);
        onfinishScannerListener.finishScanner(barcode,service_code);
    }


    /**
     * Lengths 20 to 23 each keep the 12 characters just before the final one, for example length
     * 21 keeps positions 8 to 19; any other length is returned whole.
     */
    public static String resizeCode(String fullCode ) {

        String code;
        if ( fullCode.length() == 23) {
            // delete first 10 digits and last 1 (checkdigit)
            code = fullCode.substring(10, 22);
        }
        else if ( fullCode.length() == 22) {
            // delete first 9 digits and last 1 (checkdigit)
            code = fullCode.substring(9, 21);
        }
        else if ( fullCode.length() == 21) {
            // delete first 8 digits and last 1 (checkdigit)
            code = fullCode.substring(8, 20);
        }
        else if ( fullCode.length() == 20) {
            // delete first 7 digits and last 1 (checkdigit)
            code = fullCode.substring(7, 19);
        }
        else {
            // dont delete anything
            code = fullCode;
        }

        Log.i("TAG", "resizeCode: " + code);
        return code;
    }
    /**
     * Returns the text from the first non-'0' character on, so "000450" becomes "450"; an all-zero
     * or empty string gives "".
     */
    public static String trimLeadingZeros(String data) {

        for (int i = 0; i < data.length(); ++i) {
            if (data.charAt(i) != '0') {
                return data.substring(i);
            }
        }
        return "";
    }

    public static final String ACTION_BARCODE_DATA = "action.drivin.BARCODE_DATA";


    public interface OnfinishScannerListener {
        public void finishScanner(String code, String service_code);

    }
}
