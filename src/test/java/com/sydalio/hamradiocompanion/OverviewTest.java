/*
 * Fills the log book through the content provider and checks what the overview computes from it:
 * totals, top frequency, mode and band lists, and the map image. That image is cached with its
 * query in row 1 of the "summary" table and reused on a later start. A second test checks that
 * export hands the log book to a mail app as CSV text. setUp stores a callsign and points the
 * app's lookup and map addresses at a local HTTP server. Totals and the map come from background
 * work, so assertions wait on view text or table contents with waitFor.
 */
package com.sydalio.hamradiocompanion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.widget.ImageView;

import com.sydalio.hamradiocompanion.data.LogbookContract;
import com.sydalio.hamradiocompanion.data.LogbookDbHelper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OverviewTest {

    /**
     * Milliseconds in an hour; the start and end times below matter only as differences.
     */
    private static final long HOUR = 3600000L;

    @Before
    public void setUp() {
        TestSupport.login();
        TestSupport.standIn();
    }

    @Test
    public void overviewShowsTotalsTopFivesAndCachedMap() throws Exception {
        // Distinct values: frequencies 14.074, 7.040 and 3.5 give 3 (the last row has none), and
        // bands 20, 40 and 80 give 3, as the blank band is not counted. Modes FT8, CW and SSB
        // likewise give 3.
        save(14.074, "20", "FT8", 10 * HOUR, 10 * HOUR + HOUR / 2, "40.1,-75.2:::52.5,13.4");
        save(14.074, "20", "CW", 12 * HOUR, 11 * HOUR, "40.1,-75.2:::null");
        save(7.040, "40", "CW", 13 * HOUR, 14 * HOUR, null);
        save(3.5, "80", "SSB", 15 * HOUR, 15 * HOUR, null);
        // Leaving the frequency out stores no value in that column, while band and mode are stored
        // as empty strings.
        save(null, "", "", 16 * HOUR, 0, null);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The entry count is 5, so the row with no frequency, band or mode still counts as an
        // entry.
        TestSupport.waitFor(() -> LogbookTest.text(main, R.id.total_entries).equals("5"));
        // Only ends after their start count: 0.5 h + 1 h.
        assertEquals("1.50", LogbookTest.text(main, R.id.total_duration));
        assertEquals("3", LogbookTest.text(main, R.id.total_freq));
        assertEquals("3", LogbookTest.text(main, R.id.total_bands));
        assertEquals("3", LogbookTest.text(main, R.id.total_modes));
        // 14.074 MHz leads with 2 entries, from rows one and two; CW leads the modes with 2, and
        // band "20" is shown as "20 Meters".
        assertEquals("14.074 MHz", LogbookTest.text(main, R.id.freq_1_label));
        assertEquals("2", LogbookTest.text(main, R.id.freq_1_count));
        assertEquals("CW", LogbookTest.text(main, R.id.mode_1_label));
        assertEquals("20 Meters", LogbookTest.text(main, R.id.band_1_label));
        // FT8 and SSB tie at one entry each: both are listed.
        assertEquals("FT8", LogbookTest.text(main, R.id.mode_2_label));
        assertEquals("SSB", LogbookTest.text(main, R.id.mode_3_label));

        // One marker on the map, so the query zooms in; the image is cached in summary row 1.
        TestSupport.waitFor(() -> summary()[1] != null);
        // map_query is read back as a blob; %7C and %2C are the URL-encoded "|" and ",".
        String query = new String(summary()[0]);
        assertTrue(query.contains("markers=color:red%7C52.5%2C13.4&zoom=5&"));

        // On the next start the cached map shows and nothing is fetched again.
        byte[] cached = png(7, 7);
        ContentValues values = new ContentValues();
        values.put("map", cached);
        db().update("summary", values, "_id = ?", new String[] {"1"});
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor(() -> LogbookTest.text(again, R.id.total_entries).equals("5"));
        // Nothing is expected to change, so there is no condition to wait for; a fixed pause
        // followed by an idle gives any background fetch time to post.
        Thread.sleep(500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertArrayEquals(cached, summary()[1]);
        ImageView map = (ImageView) again.findViewById(R.id.summary_map_view);
        assertEquals(7, ((BitmapDrawable) map.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void exportMailsTheLogBookAsCsv() {
        // Fixing time_zone to UTC makes the exported start time the same on any machine.
        PreferenceManager.getDefaultSharedPreferences(TestSupport.context()).edit()
                .putString("time_zone", "UTC").commit();
        ContentValues values = new ContentValues();
        values.put("start_time", 1700000000000L);
        // An end_time of 0 is exported as an empty field, giving ",," after the start time.
        values.put("end_time", 0);
        values.put("their_callsign", "G4ABC");
        // In the CSV the comma becomes a space and the newline becomes a literal backslash-n, so
        // the record stays on one line and keeps its column count.
        values.put("their_address", "1 High St, Leeds\nUK");
        values.put("frequency", 7.074);
        TestSupport.context().getContentResolver().insert(LogbookContract.LogEntry.CONTENT_URI, values);
        // Registers an activity for SENDTO with a mailto address, so the export intent has a
        // handler to resolve to.
        TestSupport.handle(Intent.ACTION_SENDTO, "mailto");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nvView)).getMenu().performIdentifierAction(R.id.nav_export, 0);
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        String[] lines = mail.getStringExtra(Intent.EXTRA_TEXT).split("\n");
        // One header line and one record, with no trailing empty line.
        assertEquals(2, lines.length);
        assertTrue(lines[0].startsWith("start_time,end_time,my_callsign,their_callsign,"));
        // Unset text columns come out as the word "null"; the frequency is written as stored.
        assertTrue(lines[1].startsWith("2023-11-14 22:13 UTC,,null,G4ABC,null,null,7.074,"));
        assertTrue(lines[1].contains(",1 High St  Leeds\\nUK,"));
        // A limit of -1 keeps trailing empty fields, so all 25 columns are counted even when the
        // last ones are blank.
        assertEquals(25, lines[1].split(",", -1).length);
    }

    /**
     * A null freq leaves the column out entirely; the other values are put even when null.
     */
    private static void save(Double freq, String band, String mode, long start, long end, String lastMap) {
        ContentValues values = new ContentValues();
        if (freq != null) {
            values.put("frequency", freq);
        }
        values.put("band", band);
        values.put("mode", mode);
        values.put("start_time", start);
        values.put("end_time", end);
        values.put("last_map", lastMap);
        TestSupport.context().getContentResolver().insert(LogbookContract.LogEntry.CONTENT_URI, values);
    }

    private static SQLiteDatabase db() {
        // Opens the database directly, bypassing the content provider, to read and overwrite the
        // summary table.
        return new LogbookDbHelper(TestSupport.context()).getWritableDatabase();
    }

    /** The summary row's map_query and map. */
    private static byte[][] summary() {
        // Row 1 holds the cached query and map; a null map_query is returned as null so callers
        // can test for it.
        try (Cursor cursor = db().query("summary", new String[] {"map_query", "map"}, "_id = ?",
                new String[] {"1"}, null, null, null)) {
            cursor.moveToFirst();
            return new byte[][] {cursor.isNull(0) ? null : cursor.getBlob(0), cursor.getBlob(1)};
        }
    }

    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank TYPE_INT_RGB image of the given size, encoded as PNG bytes.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}
