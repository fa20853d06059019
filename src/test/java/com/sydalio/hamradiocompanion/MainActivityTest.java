/*
 * Drives MainActivity under Robolectric to check the navigation drawer and back-key handling. Each
 * drawer item must put its own fragment into the flContent container and copy its title to the
 * activity. The reference and calculator headers expand and collapse their groups. A "fragment"
 * launch extra chooses the first screen, and recreation keeps the screen the user went on to. The
 * shared helpers select and back idle the main looper after acting, so posted fragment
 * transactions and dialogs have run before anything is asserted.
 */
package com.sydalio.hamradiocompanion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.ImageButton;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void drawerOpensEveryScreenAndBackReturnsToOverview() {
        // The callsign must be stored before the activity is built, or the first-launch login
        // would run instead of the overview.
        TestSupport.login();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(current(activity) instanceof SummaryFragment);

        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // The navigation button is found by type among the toolbar's children rather than by id,
        // and clicking it asks the drawer to open.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        // No frame is drawn here, so the drawer's slide is settled by hand once its time is up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(drawer.isDrawerOpen(Gravity.START));

        Menu menu = ((NavigationView) activity.findViewById(R.id.nvView)).getMenu();
        // The reference group starts collapsed, and each selection of its header toggles whether
        // its children are visible.
        assertFalse(menu.findItem(R.id.nav_reference_qcode).isVisible());
        select(activity, menu, R.id.nav_reference);
        assertTrue(menu.findItem(R.id.nav_reference_qcode).isVisible());
        select(activity, menu, R.id.nav_reference);
        assertFalse(menu.findItem(R.id.nav_reference_qcode).isVisible());
        select(activity, menu, R.id.nav_calculator);
        assertTrue(menu.findItem(R.id.nav_calc_loop).isVisible());

        // Parallel arrays: items[i] must open screens[i], so a new menu entry needs an entry at
        // the same index in both.
        int[] items = {R.id.nav_log_book, R.id.nav_callsign_search, R.id.nav_reference_qcode,
                R.id.nav_reference_rst, R.id.nav_reference_cwcode, R.id.nav_reference_phonetic,
                R.id.nav_calc_jpole, R.id.nav_calc_dipole, R.id.nav_calc_vertical, R.id.nav_calc_loop,
                R.id.nav_shop, R.id.nav_overview};
        Class<?>[] screens = {LogbookFragment.class, SearchFragment.class, QCodeFragment.class,
                RSTCodeFragment.class, CWCodeFragment.class, PhoneticFragment.class,
                CalcJpoleFragment.class, CalcDipoleFragment.class, CalcVerticalFragment.class,
                CalcLoopFragment.class, StoreFragment.class, SummaryFragment.class};
        for (int i = 0; i < items.length; i++) {
            select(activity, menu, items[i]);
            assertEquals(screens[i], current(activity).getClass());
            // Comparing with the item's own title means a screen passes only if the activity title
            // follows the drawer entry.
            assertEquals(menu.findItem(items[i]).getTitle(), activity.getTitle());
        }

        // Back from a screen other than the overview goes to the overview and leaves the activity
        // running.
        select(activity, menu, R.id.nav_log_book);
        back(activity);
        assertTrue(current(activity) instanceof SummaryFragment);
        assertFalse(activity.isFinishing());

        // Back on the overview asks for confirmation in a dialog rather than finishing; its text
        // is read from the standard message view.
        back(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you wish to exit?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void launchExtraOpensLogBook() {
        TestSupport.login();
        // The "fragment" extra set to "logbook" opens the log book first instead of the overview.
        Intent intent = new Intent(TestSupport.context(), MainActivity.class).putExtra("fragment", "logbook");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        assertTrue(current(activity) instanceof LogbookFragment);
        assertEquals("Log Book", activity.getTitle());

        // Recreated, as on rotation, it keeps the screen the user went on to.
        select(activity, ((NavigationView) activity.findViewById(R.id.nvView)).getMenu(), R.id.nav_callsign_search);
        // recreate rebuilds the activity from its saved state, so controller.get() now returns a
        // new instance and the old activity reference is stale.
        controller.recreate();
        assertTrue(current(controller.get()) instanceof SearchFragment);
    }

    /**
     * Returns whichever fragment now fills flContent, the container each drawer item replaces.
     */
    static Fragment current(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.flContent);
    }

    /**
     * performIdentifierAction runs the item as a drawer tap would; the idle lets the posted
     * fragment commit finish before callers inspect it.
     */
    static void select(MainActivity activity, Menu menu, int id) {
        menu.performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sends the back key through onKeyDown, so the activity's own key handling is what decides
     * between navigating and asking to exit.
     */
    static void back(MainActivity activity) {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
