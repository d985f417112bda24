/*
 * Deletes old pictures under the app's external pictures directory. Top-level files are always
 * removed, while subdirectories survive only if their name is a yyyy-MM-dd date within the
 * retention window. The window is a static day count that the int overload changes for all later
 * sweeps.
 */
package com.evnetra.drivin.app.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class DrivinDirectoryManager {

    public static final String DRIVIN_DIR = "/.drivin";
    private static int DAYS_TO_KEEP_FILES = 1;

    public static long getDifferenceDays(Date d1, Date d2) {
        long diff = d2.getTime() - d1.getTime();
        // The conversion truncates, so 47 hours counts as 1 day and 48 hours as 2.
        return TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
    }

    public static void deleteRecursive(File fileOrDirectory) {
        // Children go first because File.delete does not remove a non-empty directory.
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }

    /**
     * A name that does not parse as a date counts as expired. The parsed date is local midnight,
     * so with the default of 1 a directory goes once 48 hours have passed since then.
     */
    public static boolean isDirectoryToBeDeleted(File file) {
        String fileName = file.getName();
        try {
            Date fileDate = new SimpleDateFormat("yyyy-MM-dd").parse(fileName);
            long differenceDays = getDifferenceDays(fileDate, Calendar.getInstance().getTime());
            if (differenceDays > DAYS_TO_KEEP_FILES) {
                return true;
            } else {
                return false;
            }
        } catch (ParseException e) {
            return true;
        }
    }

    public static void deleteOldPictures(String directory, Context context){
        try {
            // Any exception during the sweep is printed and not rethrown.
            File parent = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + directory);
            File[] files = parent.listFiles();

            if(files != null){
                for(File file : files){
                    if(file.isDirectory()){
                        if(isDirectoryToBeDeleted(file)) {
                            deleteRecursive(file);
                            Log.d("Deleted", "Directory: " + file.getName());
                        }
                    }else if(file.exists()){
                        if(file.delete()) {
                            Log.d("Deleted", "FileName: " + file.getName());
                        }
                    }
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void deleteOldPictures(int daysToKeepImages, Context context){
        // Zero keeps the current window, and any other value replaces it for this sweep and later
        // ones.
        if(daysToKeepImages != 0){
            DAYS_TO_KEEP_FILES = daysToKeepImages;
        }

        deleteOldPictures(DRIVIN_DIR, context);
    }

}
