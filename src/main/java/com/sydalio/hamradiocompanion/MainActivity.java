/*
 * Hosts the navigation drawer and swaps content fragments into a single container, choosing the
 * first one from an optional "fragment" intent extra. Drawer taps go through selectDrawerItem,
 * which loads a fragment, toggles the reference or calculator sub-group, or emails a CSV export of
 * the log book. When this activity is the task root, the back key returns to an overview fragment
 * tagged "OVERVIEW", and it asks to exit only once that tagged overview is visible. On first run,
 * with no saved callsign, a blocking dialog fetches the user's callsign record and stores its
 * fields in default shared preferences.
 */
package com.sydalio.hamradiocompanion;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.amazon.device.ads.AdRegistration;

/**
 * Implements LogbookFragment.Callback so the log book can hand a selected entry's content URI to
 * onItemSelected.
 */
public class MainActivity extends AppCompatActivity implements LogbookFragment.Callback
{
    private DrawerLayout mDrawer;
    private Toolbar toolbar;
    private ActionBarDrawerToggle drawerToggle;
    private NavigationView nvDrawer;
    /**
     * Drawer item that is currently checked, or null when none is. Comparing each tap against it
     * lets a second tap on the same item uncheck it and collapse its sub-group.
     */
    private MenuItem mSelectedItem;
    private View mView;

    /**
     * Last record returned by the callsign fetch. It is the same object that is passed to
     * setResults.
     */
    CallsignEntity mSearchResult;
    EditText mCallsign;
    /**
     * Created in callLoginDialog before the login button is tapped, then configured and shown on
     * each tap and dismissed in setResults.
     */
    ProgressDialog mLoadingDialog;
    Boolean mDialogShown = false;
    /**
     * Holds the login dialog first. setResults then replaces it with the completion dialog.
     */
    Dialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Set a Toolbar to replace the ActionBar.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Registers the ad key before any fragment added below runs onCreateView and calls loadAd,
        // because fragment transactions committed here run later.
        AdRegistration.setAppKey("YOUR_AMAZON_APP_KEY");

        // Find our drawer view
        mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerToggle = setupDrawerToggle();
        // The same toggle acts as the drawer listener and the toolbar indicator, so onPostCreate
        // and onConfigurationChanged must keep it in sync.
        mDrawer.addDrawerListener(drawerToggle);

        nvDrawer = (NavigationView) findViewById(R.id.nvView);
        // Setup drawer view
        setupDrawerContent(nvDrawer);

        // fragment stays null when extras exist without a "fragment" value, or when state is being
        // restored without extras. The fallback below depends on that.
        Fragment fragment = null;
        // Summary is the default class, and only the extra value "logbook" switches it.
        Class fragmentClass = SummaryFragment.class;
        Bundle b = getIntent().getExtras();
        // Tag for the overview loaded on first launch, so onKeyDown can find it by that name.
        String fragName = "OVERVIEW";

        if(b != null) {
            String value = b.getString("fragment");
            String title = null;
            if (value != null) {
                switch (value) {
                    case "logbook":
                        title = "Log Book";
                        fragmentClass = LogbookFragment.class;
                        break;
                    default:
                        fragmentClass = SummaryFragment.class;
                        break;
                }
                // For any value other than "logbook", title is still null when it is passed here.
                setTitle(title);

                try {
                    fragment = (Fragment) fragmentClass.newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                FragmentManager fragmentManager = getSupportFragmentManager();
                // This replace has no tag, so a summary loaded here is not found by the back-key
                // lookup for "OVERVIEW". After recreation the fragment manager restores the
                // previous fragment instead.
                if (savedInstanceState == null) {
                    fragmentManager.beginTransaction().replace(R.id.flContent, fragment).commit();
                }
            }
        } else {
            // Select first menu item on first load (Overview)
            if(savedInstanceState == null) {
                try {
                    fragment = (Fragment) fragmentClass.newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                FragmentManager fragmentManager = getSupportFragmentManager();
                fragmentManager.beginTransaction().replace(R.id.flContent, fragment, fragName).commit();
            }
        }

        // Fall back to the overview only when nothing was loaded above
        if (savedInstanceState == null && fragment == null) {
            Fragment mFragment = null;
            Class fragClass = SummaryFragment.class;
            try {
                mFragment = (Fragment) fragClass.newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }

            FragmentManager fragManager = getSupportFragmentManager();
            // Tagged "OVERVIEW", unlike the untagged summary loaded from a "fragment" extra, so
            // the back key offers to exit from this screen.
            fragManager.beginTransaction().replace(R.id.flContent, mFragment, "OVERVIEW").commit();
        }

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        String cs = sharedPrefs.getString(getString(R.string.pref_my_callsign_key), null);
        // A missing callsign preference marks first run. setResults stores the fetched callsign
        // under this key, which stops the dialog on later launches when that callsign is non-null.
        if(cs == null) {
            callLoginDialog();
        }

        // With readAgain false, this applies the pref_general defaults only when they have never
        // been applied before. It never overwrites stored values, such as the ones setResults
        // writes.
        PreferenceManager.setDefaultValues(this, R.xml.pref_general, false);
    }

    private ActionBarDrawerToggle setupDrawerToggle() {
        return new ActionBarDrawerToggle(this, mDrawer, toolbar,
                R.string.drawer_open, R.string.drawer_close);
    }

    /**
     * Hides both drawer sub-groups. selectDrawerItem calls it first, so at most one sub-group is
     * open after any tap.
     */
    public void closeAllMenuExpansions() {
        nvDrawer.getMenu().setGroupVisible(R.id.nav_reference_group, false);
        nvDrawer.getMenu().setGroupVisible(R.id.nav_calculator_group, false);
    }

    /**
     * Decides per item whether to load a fragment, toggle a sub-group or export, then updates the
     * checked state, and finally swaps the fragment in. Items that load a fragment close the
     * drawer, while the two group headers leave it open.
     */
    public void selectDrawerItem(MenuItem menuItem) {
        Fragment fragment = null;
        boolean mLoadFragment = false;
        Class fragmentClass = null;

        closeAllMenuExpansions();

        // Only the overview gets the tag "OVERVIEW". Every other fragment is tagged "OTHER", and
        // the back key answers that by returning to the overview rather than exiting.
        String fragName = "OTHER";
        switch(menuItem.getItemId()) {
            case R.id.nav_overview:
                fragmentClass = SummaryFragment.class;
                mLoadFragment = true;
                mDrawer.closeDrawers();
                fragName = "OVERVIEW";
                break;
            case R.id.nav_log_book:
                fragmentClass = LogbookFragment.class;
                mLoadFragment = true;
                mDrawer.closeDrawers();
                break;
            case R.id.nav_callsign_search:
                fragmentClass = SearchFragment.class;
                mLoadFragment = true;
                mDrawer.closeDrawers();
                break;
            case R.id.nav_reference:
                // Example: a first tap on the header, which is not the current selection, shows
                // the group. A second tap, while the header is still mSelectedItem, leaves the
                // group hidden after closeAllMenuExpansions and clears the selection below.
                if(mSelectedItem == menuItem) {
                    nvDrawer.getMenu().setGroupVisible(R.id.nav_reference_group, false);
                } else {
                    nvDrawer.getMenu().setGroupVisible(R.id.nav_reference_group, true);
                }
                break;
            case R.id.nav_reference_qcode:
                fragmentClass = QCodeFragment.class;
                mLoadFragment = true;
                mDrawer.closeDrawers();
                break;
            case R.id.nav_reference_rst:
                fragmentClass = RSTCodeFragment.class;
                mLoadFragment = true;
                mDrawer.closeDrawers();
                break;
            case R.id.nav_reference_cwcode:
                fragmentClass = CWCodeFragment.class;
                mLoadFragment = true;
                mDrawer.closeDrawers();
                break;
            case R.id.nav_reference_phonetic:
                fragmentClass = PhoneticFragment.class;
                mLoadFragment = true;
                mDrawer.closeDrawers();
                break;
            case R.id.nav_calculator:
                // Same toggle rule as the reference header: visible on the first tap, hidden when
                // tapped while already selected.
                if(mSelectedItem == menuItem) {
                    nvDrawer.getMenu().setGroupVisible(R.id.nav_calculator_group, false);
                } else {
                    nvDrawer.getMenu().setGroupVisible(R.id.nav_calculator_group, true);
                }
                break;
            case R.id.nav_calc_jpole:
                fragmentClass = CalcJpoleFragment.class;
                mLoadFragment = true;
                mDrawer.closeDrawers();
                break;
            case R.id.nav_calc_dipole:
                fragmentClass = CalcDipoleFragment.class;
                mLoadFragment = true;
                mDrawer.closeDrawers();
                break;
            case R.id.nav_calc_vertical:
                fragmentClass = CalcVerticalFragment.class;
                mLoadFragment = true;
                mDrawer.closeDrawers();
                break;
            case R.id.nav_calc_loop:
                fragmentClass = CalcLoopFragment.class;
                mLoadFragment = true;
                mDrawer.closeDrawers();
                break;
            case R.id.nav_shop:
                fragmentClass = StoreFragment.class;
                mLoadFragment = true;
                mDrawer.closeDrawers();
                break;
            case R.id.nav_export:
                // After the export intent starts, control falls into default, which only closes
                // the drawer. No fragment is loaded, but the checked item still changes below.
                composeEmail();
            default:
                mDrawer.closeDrawers();
                break;
        }

        // Tapping the checked item again unchecks it. Any other tap moves the check from the old
        // item to this one.
        if(mSelectedItem == menuItem) {
            mSelectedItem = null;
            menuItem.setChecked(false);
        } else {
            if(mSelectedItem != null) {
                mSelectedItem.setChecked(false);
            }
            mSelectedItem = menuItem;
            menuItem.setChecked(true);
        }

        // Insert the fragment by replacing any existing fragment
        if(mLoadFragment) {
            // Update the title
            setTitle(menuItem.getTitle());

            try {
                // fragmentClass is non-null here because every case that sets mLoadFragment also
                // sets it.
                fragment = (Fragment) fragmentClass.newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }

            FragmentManager fragManager = getSupportFragmentManager();
            // replace removes whatever is in flContent, and no back-stack entry is added, so
            // backing out of a screen is handled in onKeyDown rather than by the fragment manager.
            fragManager.beginTransaction().replace(R.id.flContent, fragment, fragName).commit();
        }
    }

    /**
     * Puts the log book's CSV text in the body of a mailto: send intent, which limits the handlers
     * to email apps. The intent starts only if some activity can resolve it; otherwise the tap
     * does nothing.
     */
    public void composeEmail() {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, "Ham Radio Companion Logbook CSV Export");

        CSVExporter csvExporter = new CSVExporter(this);
        String exported = csvExporter.getCSVExport();

        intent.putExtra(Intent.EXTRA_TEXT, exported);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    private void setupDrawerContent(NavigationView navigationView) {
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        selectDrawerItem(menuItem);
                        // Returning true marks the tap as handled. The checked state is managed
                        // inside selectDrawerItem.
                        return true;
                    }
                });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            Intent i = new Intent(this, SettingsActivity.class);
            startActivity(i);
            return true;
        } else if (id == R.id.home) {
            mDrawer.openDrawer(Gravity.START);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Passes the change on so the drawer indicator keeps matching the new configuration.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    @Override
    public void onItemSelected(Uri contentUri) {
        // Opens the detail screen for the log entry that the URI points to.
        Intent intent = new Intent(this, DetailActivity.class).setData(contentUri);
        startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)){
            // Only the root activity intercepts back. When other activities sit below it, back
            // falls through to the default behaviour and returns to them.
            if(isTaskRoot()) {
                Fragment myFragment = getSupportFragmentManager().findFragmentByTag("OVERVIEW");

                // Exit is confirmed only while the tagged overview is showing. Yes finishes the
                // activity, and No just closes the dialog.
                if(myFragment != null && myFragment.isVisible()) {
                    new AlertDialog.Builder(new ContextThemeWrapper(this, getTheme()))
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setMessage("Are you sure you wish to exit?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    finish();
                                }

                            }).setNegativeButton("No", null).show();
                    return true;
                } else {
                    // Any other screen, including an untagged summary, is replaced by a fresh
                    // tagged overview, so a second back press reaches the exit prompt.
                    Fragment fragment = null;
                    Class fragClass = SummaryFragment.class;
                    try {
                        fragment = (Fragment) fragClass.newInstance();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    FragmentManager fragManager = getSupportFragmentManager();
                    fragManager.beginTransaction().replace(R.id.flContent, fragment, "OVERVIEW").commit();
                    return true;
                }
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shows a non-cancelable dialog, so back and outside taps cannot dismiss it. It closes only
     * from setResults, after a fetch reports a result.
     */
    private void callLoginDialog() {
        mDialog = new Dialog(this);
        mDialog.setContentView(R.layout.dialog_login);
        mDialog.setCancelable(false);

        FloatingActionButton login = (FloatingActionButton) mDialog.findViewById(R.id.action_login);

        mCallsign = (EditText) mDialog.findViewById(R.id.callsign);

        mDialog.show();

        // Made once per dialog. Every login tap reconfigures and shows this same instance.
        mLoadingDialog = new ProgressDialog(MainActivity.this);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mLoadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mLoadingDialog.setMessage("Fetching Callsign From FCC...");
                mLoadingDialog.setIndeterminate(true);
                mLoadingDialog.setCanceledOnTouchOutside(false);
                mLoadingDialog.show();

                // The completion callback stores the record and hands it to setResults, which
                // rebuilds the dialogs and saves preferences. The entered callsign text is passed
                // as the task's single argument.
                FetchCallsignTask callsignTask = new FetchCallsignTask(getApplicationContext(), null,
                        new OnFetchCallsignTaskCompleted()
                        {
                            @Override
                            public void processFinish(CallsignEntity output)
                            {
                                mSearchResult = output;
                                setResults(output);
                            }
                        },
                        true);
                callsignTask.execute(mCallsign.getText().toString());
            }
        });
    }

    /**
     * Swaps the spinner and login dialog for a cancelable completion dialog, then saves the
     * record's fields as the user's default log preferences.
     */
    private void setResults(CallsignEntity result){

        mLoadingDialog.dismiss();

        mDialog.dismiss();
        mDialog = new Dialog(this);
        mDialog.setContentView(R.layout.dialog_login_complete);
        mDialog.setCancelable(true);

        TextView text = (TextView) mDialog.findViewById(R.id.logged_in);
        // A null latitude is taken to mean the callsign was not found, which selects the second
        // message.
        if(result.getLocationLatitude() != null) {
            text.setText("Default log info has been set from the FCC database!\n\n " +
                    "You can change it at any time from the \"Settings\" menu in the" +
                    " upper right corner.\n\nTap outside the box to get started!");
        } else {
            text.setText("Info for your callsign was not found in the FCC database.\n\n " +
                    "You can set your default log info in the \"Settings\" menu in the " +
                    "upper right corner.\n\nTap outside the box to get started!");
        }

        mDialog.show();

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPrefs.edit();

        editor.putString(getString(R.string.pref_my_callsign_key),result.getCallsign());
        editor.putString(getString(R.string.pref_name_key),result.getCallsignName());

        if(result.getAddressLine1() != null) {
            editor.putString(getString(R.string.pref_addr_key),
                    result.getAddressLine1()+"\n"+result.getAddressLine2());
        } else {
            editor.putString(getString(R.string.pref_addr_key),result.getCountry());
        }

        editor.putString(getString(R.string.pref_grid_key),result.getGridSquare());
        editor.putString(getString(R.string.pref_lat_key),result.getLocationLatitude());
        editor.putString(getString(R.string.pref_lon_key),result.getLocationLongitude());
        // commit writes to disk before returning, so the stored callsign is on disk by the time
        // this method ends.
        editor.commit();
    }
}
