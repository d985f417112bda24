/*
 * Serves the location, accel and rotation tables of the app Database through a ContentProvider.
 * onCreate gets the Database and builds a UriMatcher from the authority resource and the
 * contract's paths. query, getType and delete each turn the matched code into a table name or a
 * content type. query and delete throw IllegalArgumentException for any other URI, while getType
 * throws UnsupportedOperationException. insert returns null and update returns 0 without touching
 * the database.
 */
package com.evnetra.drivin.app.model.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.model.database.Database;

public class DrivinProvider extends ContentProvider {

    private Database mDatabase;
    private UriMatcher mUriMatcher;
    /**
     * These codes only need to differ from each other and from UriMatcher.NO_MATCH (-1).
     */
    private static final int LOCATION_ALL_CODE = 100;
    private static final int ROTATION_ALL_CODE = 101;
    private static final int ACCEL_ALL_CODE = 102;

    @Override
    public boolean onCreate() {
        mDatabase = Database.getDatabase(getContext());
        initializeUriMatcher();
        return true;
    }

    /**
     * Each path is registered without a wildcard, so only the exact table path matches. For
     * example, "/location/5" gives NO_MATCH and reaches the default branches.
     */
    private void initializeUriMatcher() {
        String authority = getContext().getString(R.string.drivin_content_authority);
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        mUriMatcher.addURI(authority, DrivinContract.PATHS.LOCATION, LOCATION_ALL_CODE);
        mUriMatcher.addURI(authority, DrivinContract.PATHS.ACCEL, ACCEL_ALL_CODE);
        mUriMatcher.addURI(authority, DrivinContract.PATHS.ROTATION, ROTATION_ALL_CODE);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor;
        int match = mUriMatcher.match(uri);
        SQLiteDatabase db = mDatabase.getReadableDatabase();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        // The table is chosen only from the matched path, and the caller's selection and arguments
        // are passed on unchanged.
        switch (match) {
            case LOCATION_ALL_CODE:
                queryBuilder.setTables("location");
                break;
            case ACCEL_ALL_CODE:
                queryBuilder.setTables("accel");
                break;
            case ROTATION_ALL_CODE:
                queryBuilder.setTables("rotation");
                break;
            default:
                throw new IllegalArgumentException();
        }
        // No group-by or having clause is used; projection, selection and sort order go straight
        // to SQLite.
        cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Only directory types are returned, because every registered path addresses a whole
        // table.
        int match = mUriMatcher.match(uri);
        switch (match) {
            case LOCATION_ALL_CODE:
                return DrivinContract.LOCATION.CURSOR_CONTENT_TYPE;
            case ACCEL_ALL_CODE:
                return DrivinContract.ACCEL.CURSOR_CONTENT_TYPE;
            case ROTATION_ALL_CODE:
                return DrivinContract.ROTATION.CURSOR_CONTENT_TYPE;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete( Uri uri,
                       String selection,
                       String[] selectionArgs) {
        int match = mUriMatcher.match(uri);
        int rowsDeleted;
        SQLiteDatabase db = mDatabase.getReadableDatabase();
        // With a null selection, SQLiteDatabase.delete removes every row of the chosen table. The
        // returned count is the number of rows removed.
        switch (match) {
            case LOCATION_ALL_CODE:
                rowsDeleted = db.delete("location", selection, selectionArgs);
                break;
            case ACCEL_ALL_CODE:
                rowsDeleted = db.delete("accel", selection, selectionArgs);
                break;
            case ROTATION_ALL_CODE:
                rowsDeleted = db.delete("rotation", selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException();
        }
        return rowsDeleted;
    }

    @Override
    public int update( Uri uri,
                       ContentValues values,
                       String selection,
                       String[] selectionArgs) {
        return 0;
    }
}
