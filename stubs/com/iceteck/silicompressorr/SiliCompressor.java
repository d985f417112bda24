// Stand-in for SiliCompressor (com.iceteck.silicompressorr:silicompressor), which no registry here serves:
// compressVideo copies the video into the destination folder under a new name and returns its path.
// Transcoding is left out.
package com.iceteck.silicompressorr;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;

public class SiliCompressor {

    private static final String TAG = "SiliCompressor";

    private final Context mContext;

    private SiliCompressor(Context context) {
        mContext = context;
    }

    public static SiliCompressor with(Context context) {
        return new SiliCompressor(context);
    }

    /**
     * The source is a file path or a file:// or content:// URI. Returns the path of the new
     * VIDEO_<millis>.mp4 in destinationDir, or null when the video could not be read or written.
     */
    public String compressVideo(String videoFilePath, String destinationDir) throws URISyntaxException {
        Uri uri = Uri.parse(videoFilePath);
        if (uri.getScheme() != null) {
            // A URI must be well formed; a plain path may hold characters a URI may not.
            new URI(videoFilePath);
        }
        File destination = new File(destinationDir, "VIDEO_" + System.currentTimeMillis() + ".mp4");
        try (InputStream in = uri.getScheme() != null
                ? mContext.getContentResolver().openInputStream(uri)
                : new FileInputStream(videoFilePath);
             OutputStream out = new FileOutputStream(destination)) {
            byte[] buffer = new byte[64 * 1024];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            Log.e(TAG, "compressVideo: " + e.getMessage());
            destination.delete();
            return null;
        }
        return destination.getAbsolutePath();
    }
}
