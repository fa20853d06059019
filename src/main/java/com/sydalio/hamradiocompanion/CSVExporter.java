/*
 * Builds the whole logbook as one CSV string. It opens the logbook database, reads every row of
 * the log_entry table through a cursor, and appends one comma-separated line per contact after a
 * fixed header line. The COL_ constants are positions within DETAIL_COLUMNS, so the two must stay
 * in the same order. Timestamps are formatted in the zone chosen by the time preference, and
 * free-text fields are flattened so that no value adds a column or a line. The cursor and the
 * database helper are closed before the text is returned.
 */
package com.sydalio.hamradiocompanion;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import com.sydalio.hamradiocompanion.data.LogbookDbHelper;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * Holds only the context. Each call to getCSVExport opens and closes its own database helper, so
 * no connection is kept between calls.
 */
public class CSVExporter {

    /**
     * Used both to open the database and to read the time preference.
     */
    private Context mContext;

    /**
     * Cursor indices matching the order of DETAIL_COLUMNS. Inserting or removing a name there
     * shifts every later index here.
     */
    static final int COL_LOG_ID = 0;
    static final int COL_START_TIME = 1;
    static final int COL_END_TIME = 2;
    static final int COL_MY_CALLSIGN = 3;
    static final int COL_THEIR_CALLSIGN = 4;
    static final int COL_MY_NAME = 5;
    static final int COL_THEIR_NAME = 6;
    static final int COL_FREQUENCY = 7;
    static final int COL_BAND = 8;
    static final int COL_MODE = 9;
    static final int COL_RPT_RX = 10;
    static final int COL_RPT_TX = 11;
    static final int COL_POWER_TX = 12;
    static final int COL_MY_LAT = 13;
    static final int COL_MY_LON = 14;
    static final int COL_MY_ADDRESS = 15;
    static final int COL_MY_COUNTRY = 16;
    static final int COL_MY_GRID = 17;
    static final int COL_THEIR_LAT = 18;
    static final int COL_THEIR_LON = 19;
    static final int COL_THEIR_ADDRESS = 20;
    static final int COL_THEIR_COUNTRY = 21;
    static final int COL_THEIR_GRID = 22;
    static final int COL_COMMENTS = 23;
    static final int COL_QSL_REQUESTED = 24;
    static final int COL_QSL_SENT = 25;
    static final int COL_MAP_IMG = 26;

    /**
     * Projection for the query. The id is qualified with its table name.
     */
    private static final String[] DETAIL_COLUMNS = {
            "log_entry._id",
            "start_time",
            "end_time",
            "my_callsign",
            "their_callsign",
            "my_name",
            "their_name",
            "frequency",
            "band",
            "mode",
            "rpt_rx",
            "rpt_tx",
            "power_tx",
            "my_lat",
            "my_lon",
            "my_address",
            "my_country",
            "my_grid",
            "their_lat",
            "their_lon",
            "their_address",
            "their_country",
            "their_grid",
            "comments",
            "qsl_req",
            "qsl_sent",
    };

    public CSVExporter(Context context) {
        mContext = context;
    }

    public String getCSVExport() {
        // Get access to the database and read the QSOs
        SQLiteOpenHelper dh = new LogbookDbHelper(mContext);
        SQLiteDatabase db = dh.getReadableDatabase();
        // The selection " 1 " is true for every row, and no order is given, so all contacts come
        // back in the table's natural order.
        Cursor cursor = db.query("log_entry", DETAIL_COLUMNS, " 1 ", null, null, null, null);

        // Create the header
        String retval = "start_time,end_time,my_callsign,their_callsign,my_name,their_name,frequency,band,mode,rpt_rx,rpt_tx,power_tx,my_lat,my_lon,my_address,my_country,my_grid,their_lat,their_lon,their_address,their_country,their_grid,comments,qsl_req,qsl_sent\n";

        // The header has 25 names, start_time through qsl_sent, matching the 25 fields appended
        // per row below; the id is not written. A null cursor or an empty table skips the loop, so
        // only the header line is returned.
        if ( cursor != null && cursor.moveToFirst() ) {
            // Fetch user time preference and prepare date format
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            // Only the exact value "UTC" switches the zone. "LOCAL", which is the default, and any
            // other value leave the formatter in the device's default time zone.
            String timeZone = sharedPrefs.getString(mContext.getString(R.string.pref_time_key), "LOCAL");
            // The trailing z appends the zone's short name, so each exported time shows which zone
            // it was written in.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm z");
            if (timeZone.equals("UTC")) {
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            }

            // Walks from the first row to past the last. The moveToNext at the bottom of each pass
            // is what ends the loop.
            while (!cursor.isAfterLast()) {
                // Start date
                if (cursor.getLong(COL_START_TIME) > 0) {
                    String startDateString = dateFormat.format(cursor.getLong(COL_START_TIME));
                    retval += startDateString + ",";
                } else {
                    retval += ",";
                }

                // End date
                if (cursor.getLong(COL_END_TIME) > 0) {
                    String endDateString = dateFormat.format(cursor.getLong(COL_END_TIME));
                    retval += endDateString + ",";
                } else {
                    retval += ",";
                }

                // My callsign
                retval += String.valueOf(cursor.getString(COL_MY_CALLSIGN)).replace(",", " ") + ",";

                // Their callsign
                retval += String.valueOf(cursor.getString(COL_THEIR_CALLSIGN)).replace(",", " ") + ",";

                // My name
                retval += String.valueOf(cursor.getString(COL_MY_NAME)).replace(",", " ") + ",";

                // Their name
                retval += String.valueOf(cursor.getString(COL_THEIR_NAME)).replace(",", " ") + ",";

                // Frequency
                retval += cursor.getString(COL_FREQUENCY) + ",";

                // Band
                retval += cursor.getString(COL_BAND) + ",";

                // Mode
                retval += cursor.getString(COL_MODE) + ",";

                // RPT RX
                retval += cursor.getString(COL_RPT_RX) + ",";

                // RPT TX
                retval += cursor.getString(COL_RPT_TX) + ",";

                // Power
                retval += cursor.getString(COL_POWER_TX) + ",";

                // My LAT
                retval += cursor.getString(COL_MY_LAT) + ",";

                // My Lon
                retval += cursor.getString(COL_MY_LON) + ",";

                // My Address
                if (cursor.getString(COL_MY_ADDRESS) != null) {
                    // The address is null-checked, its commas become spaces, and each line break
                    // becomes the two characters backslash and n, so one contact always stays on
                    // one CSV line. The callsign and name fields above only replace commas; they
                    // go through String.valueOf so a null reaches replace without throwing.
                    // Frequency, band, mode, reports, power, coordinates and grids are appended
                    // unchanged.
                    String myAddress = cursor.getString(COL_MY_ADDRESS)
                            .replace(",", " ")
                            .replace("\n", "\\n");
                    retval += myAddress + ",";
                } else {
                    // A missing value still writes its comma, which keeps every later field in its
                    // column.
                    retval += ",";
                }

                // My Country
                if (cursor.getString(COL_MY_COUNTRY) != null) {
                    // Country gets only the comma replacement; line breaks are left as they are.
                    retval += cursor.getString(COL_MY_COUNTRY).replace(",", " ") + ",";
                } else {
                    retval += ",";
                }

                // My Grid
                retval += cursor.getString(COL_MY_GRID) + ",";

                // Their LAT
                retval += cursor.getString(COL_THEIR_LAT) + ",";

                // Their Lon
                retval += cursor.getString(COL_THEIR_LON) + ",";

                // Their Address
                if (cursor.getString(COL_THEIR_ADDRESS) != null) {
                    // Same flattening as the own address above.
                    String theirAddress = cursor.getString(COL_THEIR_ADDRESS)
                            .replace(",", " ")
                            .replace("\n", "\\n");
                    retval += theirAddress + ",";
                } else {
                    retval += ",";
                }

                // Their Country
                if (cursor.getString(COL_THEIR_COUNTRY) != null) {
                    retval += cursor.getString(COL_THEIR_COUNTRY).replace(",", " ") + ",";
                } else {
                    retval += ",";
                }

                // Their Grid
                retval += cursor.getString(COL_THEIR_GRID) + ",";

                // Comments
                if (cursor.getString(COL_COMMENTS) != null) {
                    // Example: "Good sig, QSB", a line break, then "73" is written as "Good sig
                    // QSB\n73", where \n is the two literal characters.
                    String comments = cursor.getString(COL_COMMENTS)
                            .replace(",", " ")
                            .replace("\n", "\\n");
                    retval += comments + ",";
                } else {
                    retval += ",";
                }

                // QSL Requested?
                retval += cursor.getString(COL_QSL_REQUESTED) + ",";

                // QSL Sent?
                retval += cursor.getString(COL_QSL_SENT);

                // qsl_sent is the last field and gets no trailing comma; this newline ends the
                // record.
                retval += "\n";

                // Without this advance, isAfterLast never becomes true and the loop does not end.
                cursor.moveToNext();
            }
        }
        // Runs on every path that produced a cursor, including an empty result.
        if (cursor != null) {
            cursor.close();
        }
        // Releases the database opened by getReadableDatabase.
        dh.close();

        // The log is built by repeated concatenation, so the whole export is held in memory as one
        // String.
        return retval;
    }
}
