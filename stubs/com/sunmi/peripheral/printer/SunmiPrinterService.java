// Stand-in for the Sunmi printer library (com.sunmi:printerlibrary), which no registry here serves (and the
// inner printer is a device): each command appends what the printer would print to a text file
// (printer-output.txt in the app's files folder, see InnerPrinterManager). Text goes in as is; settings,
// bitmaps and raw bytes go in as bracketed markers, e.g. [align center], [size 20], [bitmap 384x120].
package com.sunmi.peripheral.printer;

import android.graphics.Bitmap;
import android.os.RemoteException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

public class SunmiPrinterService {

    private static final String[] ALIGNMENTS = {"left", "center", "right"};

    private final File mOutput;

    SunmiPrinterService(File output) {
        mOutput = output;
    }

    public void printText(String text, InnerResultCallback callback) throws RemoteException {
        write(text, callback);
    }

    public void printTextWithFont(String text, String typeface, float fontSize, InnerResultCallback callback)
            throws RemoteException {
        write("[font " + typeface + " " + size(fontSize) + "]" + text, callback);
    }

    public void lineWrap(int lines, InnerResultCallback callback) throws RemoteException {
        char[] feeds = new char[lines];
        Arrays.fill(feeds, '\n');
        write(new String(feeds), callback);
    }

    public void setFontSize(float fontSize, InnerResultCallback callback) throws RemoteException {
        write("[size " + size(fontSize) + "]", callback);
    }

    /**
     * 0 left, 1 center, 2 right.
     */
    public void setAlignment(int alignment, InnerResultCallback callback) throws RemoteException {
        write("[align " + (alignment >= 0 && alignment < 3 ? ALIGNMENTS[alignment] : alignment) + "]", callback);
    }

    public void printBitmap(Bitmap bitmap, InnerResultCallback callback) throws RemoteException {
        write("[bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight() + "]\n", callback);
    }

    public void sendRAWData(byte[] data, InnerResultCallback callback) throws RemoteException {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format(" %02X", b));
        }
        write("[raw " + data.length + " bytes" + (data.length > 0 ? ":" : "") + hex + "]", callback);
    }

    /**
     * One printed line: each text padded or cut to its width (in characters) and aligned as asked
     * (0 left, 1 center, 2 right). Like the printer, the three arrays must have the same length;
     * otherwise nothing is printed, a marker says so and the callback hears false.
     */
    public void printColumnsString(String[] texts, int[] widths, int[] aligns, InnerResultCallback callback)
            throws RemoteException {
        if (texts.length != widths.length || texts.length != aligns.length) {
            append("[columns not printed: " + texts.length + " texts, " + widths.length + " widths, "
                    + aligns.length + " aligns]\n");
            if (callback != null) {
                callback.onRunResult(false);
            }
            return;
        }
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < texts.length; i++) {
            String text = texts[i] == null ? "" : texts[i];
            int width = widths[i];
            if (text.length() > width) {
                text = text.substring(0, width);
            }
            int pad = width - text.length();
            int left = aligns[i] == 2 ? pad : aligns[i] == 1 ? pad / 2 : 0;
            line.append(spaces(left)).append(text).append(spaces(pad - left));
        }
        write(line + "\n", callback);
    }

    private void write(String text, InnerResultCallback callback) throws RemoteException {
        append(text);
        if (callback != null) {
            callback.onRunResult(true);
        }
    }

    private synchronized void append(String text) throws RemoteException {
        try (OutputStream out = new FileOutputStream(mOutput, true)) {
            out.write(text.getBytes(Charset.forName("UTF-8")));
        } catch (IOException e) {
            throw new RemoteException(e.getMessage());
        }
    }

    private static String size(float fontSize) {
        return fontSize == (int) fontSize ? String.valueOf((int) fontSize) : String.valueOf(fontSize);
    }

    private static String spaces(int count) {
        char[] blanks = new char[Math.max(count, 0)];
        Arrays.fill(blanks, ' ');
        return new String(blanks);
    }
}
