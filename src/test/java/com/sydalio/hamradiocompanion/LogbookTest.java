/*
 * Exercises the log book through its screens and its provider under Robolectric. It covers
 * creating an entry from the log book list, then showing, editing and deleting it. It also covers
 * abandoning a draft, saving a picked date and time, and the provider's URI handling. The helpers
 * at the end read views and query the provider directly, sorted by start_time descending, so
 * assertions can check what was stored and not only what is shown. Tests that change the default
 * locale or time zone get both restored in tearDown.
 */
package com.sydalio.hamradiocompanion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sydalio.hamradiocompanion.data.LogbookContract;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LogbookTest {

    private final Locale locale = Locale.getDefault();
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() {
        // Each test starts logged in, so the editor's my_callsign shows W1XYZ, as checked below.
        TestSupport.login();
        TestSupport.standIn();
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        TimeZone.setDefault(zone);
    }

    @Test
    public void newEntryIsSavedListedShownEditedAndDeleted() {
        // The log book's add button starts EntryActivity. Robolectric captures that intent instead
        // of launching anything.
        MainActivity main = openLogbook();
        main.findViewById(R.id.action_add_logentry).performClick();
        Intent add = shadowOf(main).getNextStartedActivity();
        assertEquals(EntryActivity.class.getName(), add.getComponent().getClassName());

        // The captured intent is used to build the editor, because Robolectric does not start
        // activities on its own.
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class, add).setup().get();
        assertEquals("W1XYZ", text(entry, R.id.my_callsign));
        type(entry, R.id.their_callsign, "DL1ABC");
        type(entry, R.id.frequency, "14.074");
        type(entry, R.id.mode, "FT8");
        type(entry, R.id.band, "20");
        type(entry, R.id.their_latitude, "52.5");
        type(entry, R.id.their_longitude, "13.4");
        entry.findViewById(R.id.action_save_logentry).performClick();

        // The map image and thumbnail blobs arrive after the save returns, so the test polls for
        // both.
        TestSupport.waitFor(() -> blob("map_img") != null && blob("map_thumb") != null);
        ListView list = (ListView) main.findViewById(R.id.listview_logbook);
        // The list updates through the provider's change notification, hence a wait rather than an
        // immediate check.
        TestSupport.waitFor(() -> list.getChildCount() == 1);
        assertEquals("DL1ABC", ((TextView) list.getChildAt(0).findViewById(R.id.their_callsign)).getText().toString());
        // The list shows the frequency with a "(MHz)" suffix, while the detail screen uses " MHz",
        // so the two are checked separately.
        assertEquals("14.074 (MHz)", ((TextView) list.getChildAt(0).findViewById(R.id.frequency)).getText().toString());

        // The adapter's item id is passed along so the click handler receives the row id it turns
        // into the detail URI.
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), open.getComponent().getClassName());
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, open).setup().get();
        TestSupport.waitFor(() -> text(detail, R.id.their_callsign).equals("DL1ABC"));
        assertEquals("FT8", text(detail, R.id.mode));
        assertEquals("14.074 MHz", text(detail, R.id.frequency));
        // A latitude typed as 52.5 is read back with six decimals.
        assertEquals("52.500000", text(detail, R.id.their_latitude));

        detail.findViewById(R.id.action_edit_logentry).performClick();
        Intent edit = shadowOf(detail).getNextStartedActivity();
        // Editing reuses the detail screen's entry URI, so the editor updates the existing row
        // instead of inserting a new one, which count() confirms below.
        assertEquals(open.getData(), edit.getData());
        // Numbers are shown as they are read back, also where the decimal mark is a comma.
        Locale.setDefault(Locale.GERMANY);
        // Under the German locale, a locale-aware format would give 52,500000, but the assertion
        // requires the dot form.
        EntryActivity editor = Robolectric.buildActivity(EntryActivity.class, edit).setup().get();
        TestSupport.waitFor(() -> text(editor, R.id.mode).equals("FT8"));
        assertEquals("52.500000", text(editor, R.id.their_latitude));
        type(editor, R.id.mode, "CW");
        editor.findViewById(R.id.action_save_logentry).performClick();
        // The open detail screen refreshes without any action, through the notification on the
        // entry URI.
        TestSupport.waitFor(() -> text(detail, R.id.mode).equals("CW"));
        assertEquals(1, count());

        detail.findViewById(R.id.action_delete_logentry).performClick();
        // Deleting asks for confirmation, and confirm() idles the looper afterwards, so count()
        // can be checked immediately.
        confirm();
        assertEquals(0, count());
        TestSupport.waitFor(() -> list.getChildCount() == 0);
    }

    @Test
    public void abandonedEntrySavesNothing() {
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
        type(entry, R.id.their_callsign, "G4XYZ");
        // Leaving through the delete action before any save must write no row.
        entry.findViewById(R.id.action_delete_logentry).performClick();
        assertEquals(0, count());
    }

    @Test
    public void pickedDateAndTimeSaveWithBlankFieldsLeftOut() throws Exception {
        // A zone ahead of UTC, in standard time on the picked day.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
        pickDate(entry);
        assertEquals("2024-01-15", text(entry, R.id.start_timedate));

        entry.findViewById(R.id.start_timetime).performClick();
        // Idling the main looper lets the picker dialog be shown before getLatestDialog reads it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Only the prefix is checked, and any text after the time and its space is left
        // unconstrained.
        assertTrue(text(entry, R.id.start_timetime).startsWith("09:30 "));

        entry.findViewById(R.id.action_save_logentry).performClick();
        try (Cursor cursor = query("start_time", "end_time", "frequency", "power_tx", "their_lat")) {
            assertTrue(cursor.moveToFirst());
            // The expected value is parsed in the default zone, Berlin. There, 09:30 local time is
            // 08:30 UTC, so a value stored as UTC wall time would be off by 3,600,000 ms.
            long expected = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2024-01-15 09:30").getTime();
            assertEquals(expected, cursor.getLong(0));
            // No end given: 0. Blank numbers: no value at all, not 0.
            assertEquals(0, cursor.getLong(1));
            // Column indices follow the projection order: 1 is end_time, and 2, 3 and 4 are
            // frequency, power_tx and their_lat.
            assertTrue(cursor.isNull(2) && cursor.isNull(3) && cursor.isNull(4));
        }

        // Under the UTC setting the picked day is the day shown.
        PreferenceManager.getDefaultSharedPreferences(entry).edit().putString("time_zone", "UTC").commit();
        // This editor is built after the commit, so the UTC setting is already in place when it
        // starts.
        EntryActivity utc = Robolectric.buildActivity(EntryActivity.class).setup().get();
        pickDate(utc);
        // The same picked day must appear, not a day shifted by the zone's one-hour offset.
        assertEquals("2024-01-15", text(utc, R.id.start_timedate));
    }

    @Test
    public void providerUris() {
        ContentResolver resolver = TestSupport.context().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("their_callsign", "F5ABC");
        // The returned URI carries the new row id, built the same way buildLogUri builds it.
        Uri entry = resolver.insert(LogbookContract.LogEntry.CONTENT_URI, values);
        assertEquals(LogbookContract.LogEntry.buildLogUri(ContentUris.parseId(entry)), entry);

        try (Cursor one = resolver.query(entry, new String[] {"their_callsign"}, null, null, null)) {
            assertEquals(1, one.getCount());
        }
        // One past the newest id names no row, so update and delete each return 0 without
        // throwing.
        Uri missing = LogbookContract.LogEntry.buildLogUri(ContentUris.parseId(entry) + 1);
        assertEquals(0, resolver.update(missing, values, null, null));
        assertEquals(0, resolver.delete(missing, null, null));
        assertEquals(1, resolver.delete(entry, null, null));
        try {
            // A path other than log or log/# reaches the provider's default branch, which throws.
            resolver.query(Uri.parse("content://com.sydalio.hamradiocompanion/other"), null, null, null, null);
            fail();
        } catch (UnsupportedOperationException expected) {
        }
    }

    private static void pickDate(EntryActivity entry) {
        entry.findViewById(R.id.start_timedate).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate takes a zero-based month, so 0 is January.
        date.updateDate(2024, 0, 15);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static MainActivity openLogbook() {
        // The "logbook" value of the fragment extra makes MainActivity open the log book screen.
        Intent intent = new Intent(TestSupport.context(), MainActivity.class).putExtra("fragment", "logbook");
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void type(android.app.Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    static void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling after the click runs the confirmed action before the caller checks the table.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Queries the whole log book through the provider with the newest start_time first, so
     * moveToFirst in blob() reads the most recent entry.
     */
    static Cursor query(String... columns) {
        Cursor cursor = TestSupport.context().getContentResolver().query(
                LogbookContract.LogEntry.buildFullLogbook(), columns, null, null, "start_time DESC");
        assertNotNull(cursor);
        return cursor;
    }

    static int count() {
        // The column is qualified with the table name, and the provider passes a whole-book
        // projection through unchanged.
        try (Cursor cursor = query("log_entry._id")) {
            return cursor.getCount();
        }
    }

    static byte[] blob(String column) {
        try (Cursor cursor = query(column)) {
            // Returns null both when the table is empty and when the column holds SQL NULL.
            return cursor.moveToFirst() ? cursor.getBlob(0) : null;
        }
    }
}
