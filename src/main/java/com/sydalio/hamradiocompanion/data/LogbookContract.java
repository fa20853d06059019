package com.sydalio.hamradiocompanion.data;

import android.content.ContentUris;
import android.net.Uri;

/**
 * Content URIs of the log book, served by LogbookProvider: the whole log book at .../log and one
 * entry at .../log/{id}.
 */
public class LogbookContract {

    public static final String CONTENT_AUTHORITY = "com.sydalio.hamradiocompanion";
    public static final String PATH_LOG = "log";

    public static final class LogEntry {

        public static final String TABLE_NAME = "log_entry";

        public static final Uri CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY)
                .buildUpon().appendPath(PATH_LOG).build();

        public static Uri buildLogUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }

        public static Uri buildFullLogbook() {
            return CONTENT_URI;
        }
    }
}
