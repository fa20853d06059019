/*
 * Creates the log_entry and summary tables the first time logbook.db is opened, and seeds the one
 * summary row that FetchSummaryMap later overwrites with its map bytes and query. onUpgrade has an
 * empty body.
 */
package com.sydalio.hamradiocompanion.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The log book database: one row per contact in log_entry, and the cached overview map in the
 * summary table's single row, _id 1, which exists from the start.
 */
public class LogbookDbHelper extends SQLiteOpenHelper {

    /**
     * SQLiteOpenHelper calls onCreate when the file has no version yet, and calls onUpgrade when
     * this number is higher than the stored one.
     */
    private static final int DATABASE_VERSION = 1;
    static final String DATABASE_NAME = "logbook.db";

    public LogbookDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // start_time and end_time hold epoch milliseconds, as LogbookTest reads them back. Numeric
        // columns left blank in the editor stay NULL rather than 0.
        db.execSQL("CREATE TABLE " + LogbookContract.LogEntry.TABLE_NAME + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "start_time INTEGER, end_time INTEGER, "
                + "my_callsign TEXT, their_callsign TEXT, my_name TEXT, their_name TEXT, "
                + "my_lat REAL, my_lon REAL, their_lat REAL, their_lon REAL, "
                + "my_address TEXT, their_address TEXT, my_country TEXT, their_country TEXT, "
                + "my_grid TEXT, their_grid TEXT, "
                + "frequency REAL, band TEXT, mode TEXT, "
                + "rpt_rx INTEGER, rpt_tx INTEGER, power_tx REAL, "
                + "comments TEXT, qsl_req INTEGER, qsl_sent INTEGER, "
                + "last_map TEXT, map_thumb BLOB, map_img BLOB);");

        // summary has no AUTOINCREMENT. Its row is inserted here with _id 1 because
        // FetchSummaryMap only updates where _id = 1, and that update would change nothing without
        // the row.
        db.execSQL("CREATE TABLE summary (_id INTEGER PRIMARY KEY, map_query TEXT, map BLOB);");
        ContentValues summary = new ContentValues();
        summary.put("_id", 1);
        db.insert("summary", null, summary);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
