/*
 * Runs the reference lists, antenna calculators and settings through one MainActivity built before
 * each test and reached through its drawer menu. The reference checks compare each list's size
 * with its string array and look up one row by key. The calculator checks trace lengths in
 * imperial and metric form as the "units" preference changes. A settings test changes the
 * time_zone preference from SettingsActivity and waits for the open log book to reformat its
 * times. Utils formatting is also checked where it switches from inches to feet and from
 * centimetres to metres.
 */
package com.sydalio.hamradiocompanion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sydalio.hamradiocompanion.data.LogbookContract;

import java.util.Map;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReferenceCalculatorSettingsTest {

    /**
     * Rebuilt for each test by setUp after the callsign is stored; menu is its drawer menu, used
     * by open.
     */
    private MainActivity main;
    private Menu menu;

    @Before
    public void setUp() {
        TestSupport.login();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        menu = ((NavigationView) main.findViewById(R.id.nvView)).getMenu();
    }

    @Test
    public void referenceListsShowEveryEntryInColumns() {
        open(R.id.nav_reference_qcode);
        // The map's keys such as "meaning" and "example" are the adapter's column names for this
        // list.
        Map<?, ?> qrz = row(R.id.q_code_listview, R.array.q_codes_list, "QRZ");
        assertEquals("Who is calling me?", qrz.get("meaning"));
        assertTrue(((String) qrz.get("example")).startsWith("e.g. - QRZ?"));

        open(R.id.nav_reference_rst);
        assertEquals("Fully readable", row(R.id.rst_code_listview, R.array.rst_code_list, "5").get("r_meaning"));
        open(R.id.nav_reference_cwcode);
        assertEquals("Best regards", row(R.id.cw_code_listview, R.array.cw_code_list, "73").get("meaning"));
        open(R.id.nav_reference_phonetic);
        assertEquals("Kilo", row(R.id.phonetic_listview, R.array.phonetic_alphabet_list, "K").get("codename"));
    }

    @Test
    public void calculatorsFollowTheUnitsSetting() {
        open(R.id.nav_calc_dipole);
        // Input that is not a number shows "-" as the total.
        calculate(R.id.calculator_dipole_value, "abc", R.id.calculator_dipole_button);
        assertEquals("-", text(R.id.calculator_dipole_total));
        calculate(R.id.calculator_dipole_value, "14.2", R.id.calculator_dipole_button);
        assertEquals("14.2 MHz", text(R.id.calculator_dipole_header));
        // 468 / 14.2 = 32.958 ft, so 32 ft and 0.958 × 12 = 11.49 inches; the leg is half of that,
        // 16 ft 5.75 inches.
        assertEquals("32 ft, 11.49 inches", text(R.id.calculator_dipole_total));
        assertEquals("16 ft, 5.75 inches", text(R.id.calculator_dipole_leg));
        // The default angle's inverted V is 0.95 × 32.958 = 31.310 ft, or 31 ft 3.72 inches.
        assertEquals("31 ft, 3.72 inches", text(R.id.calculator_dipole_v_total));
        assertEquals("15 ft, 7.86 inches", text(R.id.calculator_dipole_v_leg));
        // The inverted V is 2% shorter at 22° than a dipole, 5% at 45°.
        ((Spinner) main.findViewById(R.id.calculator_dipole_angle_value)).setSelection(3);
        calculate(R.id.calculator_dipole_value, "14.2", R.id.calculator_dipole_button);
        // Angle index 3 gives 0.98 × 32.958 = 32.298 ft, or 32 ft 3.58 inches.
        assertEquals("32 ft, 3.58 inches", text(R.id.calculator_dipole_v_total));
        setUnits("metric");
        // No second click is made: the open calculator redraws when the units preference changes,
        // and 32.958 ft × 0.3048 = 10.0455 meters.
        assertEquals("10.0455 meters", text(R.id.calculator_dipole_total));

        open(R.id.nav_calc_jpole);
        calculate(R.id.calculator_jpole_value, "146", R.id.calculator_jpole_button);
        assertEquals("1.4718 meters", text(R.id.calculator_jpole_section_a));
        open(R.id.nav_calc_vertical);
        calculate(R.id.calculator_vertical_value, "14", R.id.calculator_vertical_button);
        // 5.0945 meters is 16.714 ft; the radial asserted below has the same length, since 0.714
        // ft is 8.57 inches.
        assertEquals("5.0945 meters", text(R.id.calculator_vertical_quarter));
        setUnits("imperial");
        assertEquals("16 ft, 8.57 inches", text(R.id.calculator_vertical_radial));
        open(R.id.nav_calc_loop);
        calculate(R.id.calculator_loop_value, "7", R.id.calculator_loop_button);
        // 35 ft 10.71 inches is 35.893 ft.
        assertEquals("35 ft, 10.71 inches", text(R.id.calculator_loop_section_a));
    }

    @Test
    public void lengthFormatsAtTheirBoundaries() {
        // The argument is in feet; exactly one foot is still shown as inches, and only 1.5 splits
        // into feet and inches.
        assertEquals("12.00 inches", Utils.FormatImperial(1.0));
        assertEquals("1 ft, 6.00 inches", Utils.FormatImperial(1.5));
        // 3 ft is 0.9144 m, shown in centimetres below one metre, while 10 ft is 3.048 m, shown in
        // meters to four places.
        assertEquals("91.4400 cm", Utils.FormatMetric(3.0));
        assertEquals("3.0480 meters", Utils.FormatMetric(10.0));
    }

    @Test
    public void settingsTimeZoneChangesLogBookTimes() {
        // TimeZone.setDefault is JVM-wide, so the old zone is kept and restored in finally to stop
        // it reaching other tests.
        TimeZone local = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            ContentValues values = new ContentValues();
            values.put("start_time", 1700000000000L);
            values.put("their_callsign", "VE3XYZ");
            TestSupport.context().getContentResolver().insert(LogbookContract.LogEntry.CONTENT_URI, values);
            open(R.id.nav_log_book);
            ListView list = (ListView) main.findViewById(R.id.listview_logbook);
            TestSupport.waitFor(() -> list.getChildCount() == 1);
            TextView time = (TextView) list.getChildAt(0).findViewById(R.id.start_time);
            // With no time_zone preference, the device zone set above is used; the same moment
            // shows as "22:13 UTC" once the preference is UTC.
            assertEquals("17:13 EST", time.getText().toString());

            shadowOf(main).clickMenuItem(R.id.action_settings);
            // The settings screen is built from the intent the menu item started, so the
            // preference is changed as the user would change it.
            Intent intent = shadowOf(main).getNextStartedActivity();
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
            PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager()
                    .findFragmentById(android.R.id.content);
            ((ListPreference) fragment.findPreference("time_zone")).setValue("UTC");

            // Waits because the log book list reloads before it shows the new zone.
            TestSupport.waitFor(() -> ((TextView) list.getChildAt(0).findViewById(R.id.start_time))
                    .getText().toString().equals("22:13 UTC"));

            // Once the log book is left, a later change no longer reaches it.
            open(R.id.nav_overview);
            ((ListPreference) fragment.findPreference("time_zone")).setValue("LOCAL");
        } finally {
            TimeZone.setDefault(local);
        }
    }

    private void open(int item) {
        menu.performIdentifierAction(item, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The list's row whose first column is key, after checking that every entry is listed. */
    private Map<?, ?> row(int listId, int arrayId, String key) {
        ListView list = (ListView) main.findViewById(listId);
        assertEquals(main.getResources().getStringArray(arrayId).length, list.getAdapter().getCount());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(i);
            if (row.containsValue(key)) {
                return row;
            }
        }
        throw new AssertionError(key + " not listed");
    }

    private void calculate(int valueId, String value, int buttonId) {
        ((EditText) main.findViewById(valueId)).setText(value);
        main.findViewById(buttonId).performClick();
    }

    private void setUnits(String units) {
        // commit writes synchronously; the idle lets the open screen's posted redraw finish before
        // its text is read.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("units", units).commit();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
