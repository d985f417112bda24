package com.evnetra.drivin.app.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns a picked image Uri into a readable file path.
 */
public class PathUtil {

    private static final String PICKED_FILE = "picked_image";

    /**
     * A file Uri gives its own path. A content Uri (gallery, documents) is copied to one file in
     * the cache folder, overwritten on every pick, and that copy's path is returned, since
     * scoped storage gives no readable path to the original.
     */
    public static String getPath(Context context, Uri uri) throws Exception {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new FileNotFoundException("Cannot open " + uri);
        }
        File copy = new File(context.getCacheDir(), PICKED_FILE);
        try (OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        return copy.getAbsolutePath();
    }
}
