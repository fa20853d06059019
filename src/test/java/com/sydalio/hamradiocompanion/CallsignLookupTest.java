/*
 * Drives the callsign features under Robolectric. It covers the first-launch login dialog that
 * stores default log info, the search screen with its map and add-entry buttons, and the entry
 * editor's lookup button. It also calls FetchCallsignTask's lookup rules directly. Every test runs
 * after TestSupport.standIn() in setUp. Tests use TestSupport.waitFor to poll, because lookups
 * complete on background threads.
 */
package com.sydalio.hamradiocompanion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CallsignLookupTest {

    @Before
    public void setUp() {
        TestSupport.standIn();
    }

    @Test
    public void firstLaunchLoginStoresDefaultLogInfo() {
        // On a first launch, setting up MainActivity opens the login dialog, which getLatestDialog
        // then returns.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog login = ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.callsign)).setText("W1XYZ");
        login.findViewById(R.id.action_login).performClick();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        // Login completes asynchronously. The name preference appearing is the signal that the
        // default log info has been written.
        TestSupport.waitFor(() -> prefs.contains(main.getString(R.string.pref_name_key)));
        // Once the info is stored, the latest dialog is the confirmation dialog, not the login
        // dialog.
        Dialog complete = ShadowDialog.getLatestDialog();
        TextView done = (TextView) complete.findViewById(R.id.logged_in);
        assertTrue(done.getText().toString().startsWith("Default log info has been set"));

        // A fresh EntryActivity without a URI shows the stored defaults in its my_* fields.
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
        assertEquals("W1XYZ", LogbookTest.text(entry, R.id.my_callsign));
        assertEquals("JANE Q TESTER", LogbookTest.text(entry, R.id.my_name));
        assertEquals("12 ELM STREET\nSPRINGFIELD, MA 01101", LogbookTest.text(entry, R.id.my_address));
        assertEquals("FN32hc", LogbookTest.text(entry, R.id.my_grid));
        assertEquals("42.101", LogbookTest.text(entry, R.id.my_latitude));
        assertEquals("-72.590", LogbookTest.text(entry, R.id.my_longitude));

        // A later launch asks for no login.
        Robolectric.buildActivity(MainActivity.class).setup();
        // assertSame proves that no newer dialog was created, which is how the test detects that
        // no login prompt appeared.
        assertSame(complete, ShadowDialog.getLatestDialog());
    }

    @Test
    public void searchShowsRecordCountryOrNoResult() {
        TestSupport.login();
        // TestSupport.handle receives ACTION_VIEW and the geo scheme before the activity starts,
        // matching the intent that launch_map sends later.
        TestSupport.handle(Intent.ACTION_VIEW, "geo");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nvView)).getMenu()
                .performIdentifierAction(R.id.nav_callsign_search, 0);
        // The search screen is opened through the drawer menu, so its views exist only after that
        // fragment transaction has run.
        TestSupport.waitFor(() -> main.findViewById(R.id.callsign_searchview) != null);
        SearchView search = (SearchView) main.findViewById(R.id.callsign_searchview);
        View result = main.findViewById(R.id.callsign_result_layout);
        View noResult = main.findViewById(R.id.callsign_no_result_layout);

        // With submit set to true, SearchView calls its query listener as if the user had pressed
        // search.
        search.setQuery("K9ABC", true);
        TestSupport.waitFor(() -> result.getVisibility() == View.VISIBLE);
        assertEquals("LAKESIDE RADIO CLUB", LogbookTest.text(main, R.id.callsign_entity_name));
        assertEquals("KB9DEF", LogbookTest.text(main, R.id.callsign_entity_trustee_callsign));
        assertEquals("EN61ev", LogbookTest.text(main, R.id.callsign_entity_gridsquare));
        assertEquals("06/01/2028", LogbookTest.text(main, R.id.callsign_entity_license_expire_date));
        BitmapDrawable map = (BitmapDrawable) ((ImageView) main.findViewById(R.id.callsign_map_view)).getDrawable();
        // A 600-pixel-wide bitmap shows that the map image for the result was downloaded and
        // decoded.
        assertEquals(600, map.getBitmap().getWidth());

        main.findViewById(R.id.launch_map).performClick();
        Intent geo = shadowOf(main).getNextStartedActivity();
        assertEquals("geo", geo.getData().getScheme());
        // The q parameter holds the coordinates with three decimals and the callsign in
        // parentheses, as in 41.880,-87.630(K9ABC).
        assertEquals("41.880,-87.630(K9ABC)", geo.getData().getQueryParameter("q"));

        main.findViewById(R.id.action_add_logentry).performClick();
        Intent add = shadowOf(main).getNextStartedActivity();
        // The captured add-entry intent is used to build a real EntryActivity, which checks which
        // looked-up values land in the their_* fields.
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class, add).setup().get();
        assertEquals("K9ABC", LogbookTest.text(entry, R.id.their_callsign));
        assertEquals("PO BOX 77\nLAKEVIEW, IL 60601", LogbookTest.text(entry, R.id.their_address));
        assertEquals("41.880", LogbookTest.text(entry, R.id.their_latitude));

        search.setQuery("DL1ABC", true);
        // The test waits on the header text rather than on visibility, because the result layout
        // is already visible from the previous search.
        TestSupport.waitFor(() -> LogbookTest.text(main, R.id.callsign_header).equals("DL1ABC"));
        assertEquals("Germany", LogbookTest.text(main, R.id.callsign_entity_country));
        // A non-US callsign gets no licence record, so the about section stays GONE.
        assertEquals(View.GONE, main.findViewById(R.id.callsign_entity_about).getVisibility());

        search.setQuery("4Y1AB", true);
        // An unmatched prefix shows the no-result layout and hides both the result layout and the
        // add-entry button.
        TestSupport.waitFor(() -> noResult.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, result.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.action_add_logentry).getVisibility());
    }

    @Test
    public void entryLookupButtonFillsTheirFields() {
        // Without a URI, the editor starts a new entry, and its search button looks up what was
        // typed into their_callsign.
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
        LogbookTest.type(entry, R.id.their_callsign, "N0QRP");
        entry.findViewById(R.id.action_search_callsign).performClick();
        TestSupport.waitFor(() -> LogbookTest.text(entry, R.id.their_name).equals("PAT LOWPOWER"));
        assertEquals("DN70ka", LogbookTest.text(entry, R.id.their_grid));
        assertEquals("40.015", LogbookTest.text(entry, R.id.their_latitude));
    }

    @Test
    public void lookupRules() throws Exception {
        // The longest prefix is tried first, and a non-US callsign needs no licence service.
        assertEquals("Liechtenstein", lookup("HB0XX").getCountry());
        // HB0XX matches a longer prefix than HB9ABC, which falls through to the shorter prefix and
        // gives Switzerland.
        assertEquals("Switzerland", lookup("HB9ABC").getCountry());
        // 4Y has no prefix entry, so the lookup returns null rather than an empty entity.
        assertNull(lookup("4Y1AB"));
        assertEquals("Germany", lookup("DA1ABC").getCountry());
        assertEquals("Poland", lookup("SP5ABC").getCountry());
        // Without coordinates the map marks the country, its spaces encoded.
        assertTrue(lookup("2E0ABC").getMapUrl(TestSupport.context()).contains("%7CUnited+Kingdom&zoom=3&"));

        // A '/' suffix is left out of the query and kept on the result.
        CallsignEntity portable = lookup("W1XYZ/4");
        // getCallsign keeps the full portable form, while the name comes from the query for W1XYZ.
        assertEquals("W1XYZ/4", portable.getCallsign());
        assertEquals("JANE Q TESTER", portable.getCallsignName());

        // An INVALID answer falls back to the prefix result.
        CallsignEntity invalid = lookup("W9NOPE");
        // The country comes from the W prefix and the status comes from the answer, but no
        // coordinates are filled in.
        assertEquals("United States of America", invalid.getCountry());
        assertEquals("INVALID", invalid.getCallsignStatus());
        assertNull(invalid.getLocationLatitude());

        // So does a server that can't be reached.
        HttpServer gone = standin.StandInServer.start(0);
        gone.stop(0);
        TestSupport.pointAtStandIn(gone);
        // Even with the connection failing, the prefix still supplies the country, and no name is
        // set.
        CallsignEntity offline = lookup("W1XYZ");
        assertEquals("United States of America", offline.getCountry());
        assertNull(offline.getCallsignName());
    }

    private static CallsignEntity lookup(String callsign) {
        // doInBackground runs synchronously on the test thread and onPostExecute is never called,
        // so the lookup rules are checked without any view.
        return new FetchCallsignTask(TestSupport.context(), null, null, false).doInBackground(callsign);
    }
}
