/*
 * Maps content URIs onto the log_entry table. A UriMatcher sorts each URI into the whole-book case
 * or the single-entry case, and each operation accepts only the cases it handles, throwing
 * UnsupportedOperationException for any other URI. Only whole-book queries use the caller's
 * selection. Single-entry operations build their own _id filter from the URI's trailing number.
 * One helper is created in onCreate and shared by every call.
 */
package com.sydalio.hamradiocompanion.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

/**
 * Serves LogbookContract's URIs from LogbookDbHelper: the whole log book and single entries.
 * Cursors watch the URI they were queried with, and every change notifies its URI, so an open log
 * book or overview reloads after a save or delete.
 */
public class LogbookProvider extends ContentProvider {

    /**
     * These are the match codes returned by sUriMatcher. It was built with NO_MATCH, so any other
     * URI falls to the default branches.
     */
    static final int LOGBOOK = 100;
    static final int LOG_ENTRY = 101;

    private static final String TABLE = LogbookContract.LogEntry.TABLE_NAME;
    private static final String ENTRY_SELECTION = TABLE + "._id = ?";

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sUriMatcher.addURI(LogbookContract.CONTENT_AUTHORITY, LogbookContract.PATH_LOG, LOGBOOK);
        // '#' matches only a numeric segment, so .../log/abc gives NO_MATCH rather than LOG_ENTRY.
        sUriMatcher.addURI(LogbookContract.CONTENT_AUTHORITY, LogbookContract.PATH_LOG + "/#", LOG_ENTRY);
    }

    private LogbookDbHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        mOpenHelper = new LogbookDbHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case LOGBOOK:
                // The MIME types follow the Android dir/item convention. An unknown URI returns
                // null here instead of throwing, unlike the data operations.
                return "vnd.android.cursor.dir/" + LogbookContract.CONTENT_AUTHORITY + "." + TABLE;
            case LOG_ENTRY:
                return "vnd.android.cursor.item/" + LogbookContract.CONTENT_AUTHORITY + "." + TABLE;
            default:
                return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        Cursor cursor;
        switch (sUriMatcher.match(uri)) {
            case LOGBOOK:
                cursor = mOpenHelper.getReadableDatabase().query(TABLE, projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;
            case LOG_ENTRY:
                // For one entry, the caller's selection and selectionArgs are ignored, and only
                // the id taken from the URI filters rows.
                cursor = mOpenHelper.getReadableDatabase().query(TABLE, projection, ENTRY_SELECTION,
                        entryArgs(uri), null, null, sortOrder);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        // setNotificationUri also observes descendants, so a whole-book cursor reloads when update
        // or delete notifies .../log/{id}.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserts go only to the whole-book URI. The new row's id is then appended to CONTENT_URI
        // to form the returned entry URI.
        if (sUriMatcher.match(uri) != LOGBOOK) {
            throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        long id = mOpenHelper.getWritableDatabase().insert(TABLE, null, values);
        // SQLiteDatabase.insert returns -1 on failure rather than throwing, hence this explicit
        // check.
        if (id < 0) {
            throw new SQLException("Failed to insert row into " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return LogbookContract.LogEntry.buildLogUri(id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Update accepts only a single-entry URI, and delete below does the same. The selection
        // and selectionArgs passed in are not used.
        if (sUriMatcher.match(uri) != LOG_ENTRY) {
            throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        int rows = mOpenHelper.getWritableDatabase().update(TABLE, values, ENTRY_SELECTION,
                entryArgs(uri));
        // A missing id updates 0 rows, and then no observer is notified.
        if (rows > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rows;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (sUriMatcher.match(uri) != LOG_ENTRY) {
            throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        int rows = mOpenHelper.getWritableDatabase().delete(TABLE, ENTRY_SELECTION, entryArgs(uri));
        if (rows > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rows;
    }

    /**
     * parseId reads the last path segment as a long. For .../log/42 this gives {"42"}, which is
     * bound to the ? in ENTRY_SELECTION.
     */
    private static String[] entryArgs(Uri uri) {
        return new String[] {Long.toString(ContentUris.parseId(uri))};
    }
}
