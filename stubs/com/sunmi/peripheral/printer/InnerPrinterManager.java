// Stand-in for the Sunmi printer library (com.sunmi:printerlibrary), which no registry here serves (and the
// inner printer is a device): binding hands the callback a SunmiPrinterService that writes what is printed
// to the file printer-output.txt in the app's files folder.
package com.sunmi.peripheral.printer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class InnerPrinterManager {

    public static final String OUTPUT_FILE_NAME = "printer-output.txt";

    private static InnerPrinterManager sInstance;

    private final Set<InnerPrinterCallback> mBound = new HashSet<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private InnerPrinterManager() {
    }

    public static synchronized InnerPrinterManager getInstance() {
        if (sInstance == null) {
            sInstance = new InnerPrinterManager();
        }
        return sInstance;
    }

    /**
     * Like a bound service, the callback hears onConnected later, on the main thread.
     */
    public boolean bindService(Context context, final InnerPrinterCallback callback) throws InnerPrinterException {
        final SunmiPrinterService service = new SunmiPrinterService(new File(context.getFilesDir(), OUTPUT_FILE_NAME));
        synchronized (mBound) {
            mBound.add(callback);
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mBound) {
                    if (!mBound.contains(callback)) {
                        return;
                    }
                }
                callback.onConnected(service);
            }
        });
        return true;
    }

    public void unBindService(Context context, InnerPrinterCallback callback) throws InnerPrinterException {
        synchronized (mBound) {
            if (!mBound.remove(callback)) {
                throw new InnerPrinterException("Printer service not bound for this callback");
            }
        }
        callback.onDisconnected();
    }
}
