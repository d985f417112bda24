package com.evnetra.drivin.app.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Scales a photo down to fit 612x816 (either orientation), turns it upright from its EXIF
 * orientation and writes it as a JPEG.
 */
public class CompressHelper {

    private static final int MAX_LONG_SIDE = 816;
    private static final int MAX_SHORT_SIDE = 612;

    /**
     * Writes the compressed JPEG to destinationPath (parent folders are created) and returns that
     * file. deleteSource removes the original afterwards. sourceUri is the content Uri the camera
     * wrote through, if any; it is not needed, since the file is read from sourcePath.
     */
    public static File compressImage(int quality, String sourcePath, String destinationPath, boolean deleteSource, Context context, Uri sourceUri) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(sourcePath, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("Cannot decode image " + sourcePath);
        }

        int width = options.outWidth;
        int height = options.outHeight;
        int longSide = Math.max(width, height);
        int shortSide = Math.min(width, height);
        float scale = Math.min(1f, Math.min((float) MAX_LONG_SIDE / longSide, (float) MAX_SHORT_SIDE / shortSide));

        // Decode at the largest power of two that still leaves at least the target size.
        options.inSampleSize = 1;
        while (longSide / (options.inSampleSize * 2) >= longSide * scale
                && shortSide / (options.inSampleSize * 2) >= shortSide * scale) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(sourcePath, options);
        if (bitmap == null) {
            throw new IOException("Cannot decode image " + sourcePath);
        }

        Matrix matrix = new Matrix();
        matrix.postScale(Math.max(1, Math.round(width * scale)) / (float) bitmap.getWidth(),
                Math.max(1, Math.round(height * scale)) / (float) bitmap.getHeight());
        switch (new ExifInterface(sourcePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(270);
                break;
        }
        Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        File destination = new File(destinationPath);
        if (destination.getParentFile() != null) {
            destination.getParentFile().mkdirs();
        }
        FileOutputStream out = new FileOutputStream(destination);
        try {
            if (!result.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
                throw new IOException("Cannot write " + destinationPath);
            }
        } finally {
            out.close();
        }
        if (result != bitmap) {
            result.recycle();
        }
        bitmap.recycle();

        if (deleteSource) {
            new File(sourcePath).delete();
        }
        return destination;
    }
}
