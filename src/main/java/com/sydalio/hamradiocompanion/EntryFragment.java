/*
 * Drives a single logbook entry form. Given an entry Uri in its arguments, it loads that row
 * through a CursorLoader and copies each column into the views. Without one, it opens with the
 * current time, the operator's own station details from preferences, and an optional search result
 * from the activity's intent. Date and time fields are edited through picker dialogs, and the
 * lastClicked view id tells the shared callbacks which field to fill, formatted in UTC or the
 * device zone as preferences choose. Saving turns the views into ContentValues, inserts or updates
 * via the ContentResolver, starts two map-image tasks for the row and returns to the logbook;
 * deleting asks for confirmation first.
 */
package com.sydalio.hamradiocompanion;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NavUtils;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.sydalio.hamradiocompanion.data.LogbookContract;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Serves as its own loader callback and as the listener for both picker dialogs, so every picked
 * value arrives in onDateSet or onTimeSet on this instance.
 */
public class EntryFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    private static final String LOG_TAG = EntryFragment.class.getSimpleName();
    /**
     * Id passed to initLoader for the one entry query this fragment runs.
     */
    private static final int ENTRY_LOADER = 0;
    /**
     * onLoadFinished reads columns purely by position, so each name here must also suit the getter
     * used for its index, for example getDouble for frequency and getInt for the report columns.
     */
    private static final String[] ENTRY_COLUMNS = {
            // In the same order as the COL_ constants below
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
            "last_map"
    };

    /**
     * Argument key for the entry's Uri; if the key or the arguments are absent, mUri stays null
     * and the form treats the entry as new.
     */
    static final String ENTRY_URI = "URI";

    // These indices are tied to ENTRY_COLUMNS.  If ENTRY_COLUMNS changes, these
    // must change.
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
    static final int COL_LAST_MAP_STRING = 26;


    // TEXT Views and editable fields
    private EditText frequencyText;
    private EditText modeText;
    private EditText bandText;
    private TextView startTimeDate;
    private TextView endTimeDate;
    private TextView startTimeTime;
    private TextView endTimeTime;
    /**
     * Id of the date or time view last tapped; onDateSet and onTimeSet switch on it to choose
     * which TextView receives the picked value.
     */
    private int lastClicked;


    private EditText theirCallsignText;
    private EditText theirNameText;
    private EditText theirAddressText;
    private EditText theirLatText;
    private EditText theirLonText;
    private EditText theirGridText;
    private EditText myCallsignText;
    private EditText myNameText;
    private EditText myAddressText;
    private EditText myLatText;
    private EditText myLonText;
    private EditText myGridText;


    private EditText rpt_rxText;
    private EditText rpt_txText;
    private EditText tx_powerText;
    /**
     * Both QSL controls are switches despite their names; saveData stores each as 1 or 0.
     */
    private Switch qsl_sentText;
    private Switch qsl_requestedText;
    private EditText notesText;

    /**
     * onCreateView sets the zone on all three formats before anything is formatted, so they always
     * agree on the zone.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm z");
    /**
     * Its pattern is dateFormat and timeFormat joined by one space, so the date and time fields
     * concatenated with " " in saveData parse back to the instant they display.
     */
    private SimpleDateFormat parseFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm z");

    private String lastMap = null;

    /**
     * Raw preference value; only the exact text "UTC" selects UTC, and anything else, including
     * the default "LOCAL", uses the device zone. onTimeSet checks it again to choose the zone
     * suffix.
     */
    private String timeZone;

    /**
     * Null while creating a new entry; saveData assigns the inserted row's Uri so the map tasks
     * can attach images to that row.
     */
    private Uri mUri;
    /**
     * Taken from the hosting activity's intent under "search_result"; when present it prefills the
     * other station's fields in onCreateView.
     */
    private CallsignEntity mSearchResult;

    /**
     * Created anew for each lookup; setResults dismisses whichever dialog this currently holds.
     */
    ProgressDialog mDialog;


    /**
     * Uses the fragment manager's transaction and registers this fragment as callback, so the date
     * comes back through onDateSet.
     */
    public void ShowDatePicker(){
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        DatePickerDialogFragment newFragment = new DatePickerDialogFragment();
        newFragment.setFragmentCallback(this);
        newFragment.show(ft, "date_dialog");
    }

    /**
     * Same as ShowDatePicker, with the chosen time delivered to onTimeSet.
     */
    public void ShowTimePicker(){
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        TimePickerDialogFragment newFragment = new TimePickerDialogFragment();
        newFragment.setFragmentCallback(this);
        newFragment.show(ft, "time_dialog");
    }

    /** {@inheritDoc} */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle arguments = getArguments();
        if (arguments != null) {
            mUri = arguments.getParcelable(EntryFragment.ENTRY_URI);
        }

        // Reads the activity's intent, not the fragment arguments, so a search result reaches this
        // form only through the launching intent.
        Intent i = getActivity().getIntent();
        mSearchResult = i.getParcelableExtra("search_result");

        final View rootView = inflater.inflate(R.layout.fragment_entry, container, false);


        frequencyText = (EditText) rootView.findViewById(R.id.frequency);
        modeText = (EditText) rootView.findViewById(R.id.mode);
        bandText = (EditText) rootView.findViewById(R.id.band);
        startTimeDate = (TextView) rootView.findViewById(R.id.start_timedate);
        endTimeDate = (TextView) rootView.findViewById(R.id.end_timedate);
        startTimeTime = (TextView) rootView.findViewById(R.id.start_timetime);
        endTimeTime = (TextView) rootView.findViewById(R.id.end_timetime);

        // The picker is shown first and lastClicked is set afterwards; this works because
        // onDateSet and onTimeSet run only once the user picks, by which time the id is already
        // stored.
        startTimeDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowDatePicker();
                lastClicked = startTimeDate.getId();
            }
        });
        startTimeTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowTimePicker();
                lastClicked = startTimeTime.getId();
            }
        });
        endTimeDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowDatePicker();
                lastClicked = endTimeDate.getId();
            }
        });
        endTimeTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowTimePicker();
                lastClicked = endTimeTime.getId();
            }
        });

        // Setup action button search callsign action
        FloatingActionButton searchCallsignButton = (FloatingActionButton) rootView.findViewById(R.id.action_search_callsign);
        searchCallsignButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel-on-outside-touch is off, so the spinner stays until setResults dismisses
                // it when the lookup reports back.
                mDialog = new ProgressDialog(getActivity());
                mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mDialog.setMessage("Fetching Callsign From FCC...");
                mDialog.setIndeterminate(true);
                mDialog.setCanceledOnTouchOutside(false);
                mDialog.show();
                // The task gets the activity, the root view and a callback; its result, possibly
                // null, is routed through processFinish into setResults. The trailing false is
                // passed as is.
                FetchCallsignTask callsignTask = new FetchCallsignTask(
                        getActivity(),
                        rootView,
                        new OnFetchCallsignTaskCompleted() {
                            @Override
                            public void processFinish(CallsignEntity output) {
                                setResults(output);
                            }
                        },
                        false
                );
                // Looks up whatever callsign text is in the field at the moment of the tap.
                callsignTask.execute(theirCallsignText.getText().toString());
            }
        });

        tx_powerText = (EditText) rootView.findViewById(R.id.power_tx);
        rpt_txText = (EditText) rootView.findViewById(R.id.rpt_tx);
        rpt_rxText = (EditText) rootView.findViewById(R.id.rpt_rx);

        // These fields are bound after the search listener is installed; the listener reads
        // theirCallsignText only when clicked, which happens after onCreateView has returned.
        theirCallsignText = (EditText) rootView.findViewById(R.id.their_callsign);
        theirNameText = (EditText) rootView.findViewById(R.id.their_name);
        theirAddressText = (EditText) rootView.findViewById(R.id.their_address);
        theirLatText = (EditText) rootView.findViewById(R.id.their_latitude);
        theirLonText = (EditText) rootView.findViewById(R.id.their_longitude);
        theirGridText = (EditText) rootView.findViewById(R.id.their_grid);
        myCallsignText = (EditText) rootView.findViewById(R.id.my_callsign);
        myNameText = (EditText) rootView.findViewById(R.id.my_name);
        myAddressText = (EditText) rootView.findViewById(R.id.my_address);
        myLatText = (EditText) rootView.findViewById(R.id.my_latitude);
        myLonText = (EditText) rootView.findViewById(R.id.my_longitude);
        myGridText = (EditText) rootView.findViewById(R.id.my_grid);
        qsl_sentText = (Switch) rootView.findViewById(R.id.qsl_sent);
        qsl_requestedText = (Switch) rootView.findViewById(R.id.qsl_recieved);
        notesText = (EditText) rootView.findViewById(R.id.notes);



        FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.action_save_logentry);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveData();
            }
        });

        // An existing entry goes through the confirmation dialog; a new one has nothing stored, so
        // the form is dropped and the user is sent back to the logbook.
        FloatingActionButton delFab = (FloatingActionButton) rootView.findViewById(R.id.action_delete_logentry);
        delFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mUri != null) {
                    deleteEntry();
                } else {
                    Toast toast = Toast.makeText(getContext(), "Log Entry Abandoned", Toast.LENGTH_SHORT);
                    toast.show();

                    // If navigateUpTo throws, MainActivity is started directly with the same
                    // "fragment" extra, adding NO_HISTORY so that activity is not kept in the
                    // history stack once the user leaves it.
                    try {
                        NavUtils.navigateUpTo(getActivity(), new Intent(getContext(), MainActivity.class).putExtra("fragment", "logbook"));
                    } catch (Exception e) {
                        Intent i;
                        i = new Intent(getContext(), MainActivity.class);
                        Bundle b = new Bundle();
                        b.putString("fragment", "logbook");
                        i.putExtras(b);
                        i.setFlags(i.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
                        startActivity(i);
                    }
                }
            }
        });

        // Read each time the view is created, so a changed preference takes effect the next time
        // the form opens.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        timeZone = sharedPrefs.getString(
                getContext().getString(R.string.pref_time_key),
                "LOCAL");

        // All three formats must carry the same zone; otherwise a time shown by timeFormat would
        // parse in saveData as a different instant, shifted by the gap between the zones.
        if (timeZone.equals("UTC")) {
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            parseFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        } else {
            // Calendar.getInstance() uses the device's default zone, which becomes the zone of all
            // three formats.
            Calendar cal = Calendar.getInstance();
            dateFormat.setTimeZone(cal.getTimeZone());
            timeFormat.setTimeZone(cal.getTimeZone());
            parseFormat.setTimeZone(cal.getTimeZone());
        }

        // Only the start fields default to now. The end fields are left as the layout has them, so
        // unless the user sets them, parsing fails in saveData and end_time is stored as 0.
        long start = System.currentTimeMillis();
        Date startDate = new Date(start);

        String startDateString = dateFormat.format(startDate);
        String startTimeString = timeFormat.format(startDate);

        startTimeDate.setText(startDateString);
        startTimeTime.setText(startTimeString);

        // For an existing entry, onLoadFinished later overwrites these defaults with the stored
        // values.
        if (mSearchResult != null) {
            setResults(mSearchResult);
        }

        // Touches only the my* fields, while setResults above fills the their* fields, so the two
        // calls do not overwrite each other.
        setInfoFromPrefs();

        return rootView;
    }

    /**
     * Copies six own-station preferences into the my* fields; a missing key yields empty text.
     */
    private void setInfoFromPrefs() {

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        String callsign = sharedPrefs.getString(
                getActivity().getString(R.string.pref_my_callsign_key),
                "");
        String name = sharedPrefs.getString(
                getActivity().getString(R.string.pref_name_key),
                "");
        String address = sharedPrefs.getString(
                getActivity().getString(R.string.pref_addr_key),
                "");
        String lat = sharedPrefs.getString(
                getActivity().getString(R.string.pref_lat_key),
                "");
        String lon = sharedPrefs.getString(
                getActivity().getString(R.string.pref_lon_key),
                "");
        String grid = sharedPrefs.getString(
                getActivity().getString(R.string.pref_grid_key),
                "");

        myCallsignText.setText(callsign);
        myNameText.setText(name);
        myAddressText.setText(address);
        myLatText.setText(lat);
        myLonText.setText(lon);
        myGridText.setText(grid);

    }

    /**
     * Handles both live lookup results and the search result from the intent; the dialog is
     * dismissed before the null check, so it also closes when nothing was found.
     */
    private void setResults(CallsignEntity results) {

        if (mDialog != null) {
            mDialog.dismiss();
        }

        if (results != null) {

            // A null latitude brings up a warning, chosen by whether a country is present, but the
            // fields below are still filled from the same result.
            if (results.getLocationLatitude() == null) {

                CharSequence text;

                if (results.getCountry() != null) {
                    text = "Callsign not in FCC database.\n Address set to prefix country.";
                } else {
                    text = "Invalid prefix!";
                }

                int duration = Toast.LENGTH_SHORT;

                Toast toast = Toast.makeText(getActivity(), text, duration);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }

            // Keeps the callsign as typed when the result carries none.
            if(results.getCallsign() != null) {
                theirCallsignText.setText(results.getCallsign());
            }

            theirNameText.setText(results.getCallsignName());

            String address;

            if (results.getAddressLine1() == null) {
                address = results.getCountry();
            } else {
                address = results.getAddressLine1();
                if (results.getAddressLine2() != null)
                    address += "\n" + results.getAddressLine2();
            }

            // With no address line and no country, the field is cleared instead of keeping text
            // from an earlier lookup.
            if (address != null) {
                theirAddressText.setText(address);
            } else {
                theirAddressText.setText("");
            }

            theirLatText.setText(results.getLocationLatitude());
            theirLonText.setText(results.getLocationLongitude());
            theirGridText.setText(results.getGridSquare());

        } else {

            CharSequence text = "Callsign and prefix not found!.";
            int duration = Toast.LENGTH_SHORT;

            Toast toast = Toast.makeText(getActivity(), text, duration);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }


    }

    /**
     * Builds one row from the current views, writes it, starts the map-image tasks and navigates
     * back to the logbook, in that order.
     */
    private void saveData() {

        ContentValues logValues = new ContentValues();
        long start, end;

        // An unparsable start falls back to now, but an unparsable end becomes 0, which
        // onLoadFinished treats as unset through its end > 0 check.
        try {
            start = parseFormat.parse(
                    startTimeDate.getText().toString() + " " + startTimeTime.getText().toString()).getTime();
        } catch (ParseException ex) {
            start = System.currentTimeMillis();
        }

        try {
            end = parseFormat.parse(
                    endTimeDate.getText().toString() + " " + endTimeTime.getText().toString()).getTime();
        } catch (ParseException ex) {
            end = 0;
        }

        // Numeric columns are put only when the text parses; empty or invalid text leaves the key
        // out, so an update keeps the stored value and an insert omits the column.
        try {
            logValues.put("frequency",
                    Double.parseDouble(frequencyText.getText().toString()));
        } catch (NumberFormatException ex) {
        }

        try {
            logValues.put("power_tx",
                    Double.parseDouble(tx_powerText.getText().toString()));
        } catch (NumberFormatException ex) {
        }

        // Coordinates are stored as float, which keeps about seven significant digits, so a
        // longitude typed as 123.456789 can come back with its last digits changed when shown with
        // six decimals.
        try {
            logValues.put("their_lat",
                    Float.parseFloat(theirLatText.getText().toString()));
        } catch (NumberFormatException ex) {
        }

        try {
            logValues.put("their_lon",
                    Float.parseFloat(theirLonText.getText().toString()));
        } catch (NumberFormatException ex) {
        }

        try {
            logValues.put("my_lat",
                    Float.parseFloat(myLatText.getText().toString()));
        } catch (NumberFormatException ex) {
        }

        try {
            logValues.put("my_lon",
                    Float.parseFloat(myLonText.getText().toString()));
        } catch (NumberFormatException ex) {
        }

        // Text columns are always written, so clearing one of these fields stores an empty string.
        logValues.put("mode", modeText.getText().toString());
        logValues.put("band", bandText.getText().toString());

        logValues.put("start_time", start);
        logValues.put("end_time", end);

        // Report values are saved as text, while onLoadFinished reads them with getInt.
        logValues.put("rpt_rx", rpt_rxText.getText().toString());

        logValues.put("rpt_tx", rpt_txText.getText().toString());
        logValues.put("their_callsign",
                theirCallsignText.getText().toString());
        logValues.put("their_name",
                theirNameText.getText().toString());
        logValues.put("their_address",
                theirAddressText.getText().toString());
        logValues.put("their_grid",
                theirGridText.getText().toString());
        logValues.put("my_callsign",
                myCallsignText.getText().toString());
        logValues.put("my_name",
                myNameText.getText().toString());
        logValues.put("my_address",
                myAddressText.getText().toString());
        logValues.put("my_grid",
                myGridText.getText().toString());
        logValues.put("comments",
                notesText.getText().toString());

        // The qsl_requestedText switch is stored in the qsl_req column, and onLoadFinished reads it
        // back from there.
        if (qsl_requestedText.isChecked()) {
            logValues.put("qsl_req", 1);
        } else {
            logValues.put("qsl_req", 0);
        }

        if (qsl_sentText.isChecked()) {
            logValues.put("qsl_sent", 1);
        } else {
            logValues.put("qsl_sent", 0);
        }

        // Computed once from the current field text, then both stored in the row and passed to the
        // map tasks, so the saved string and the fetched images use the same locations.
        String map_string = getMapString();
        logValues.put("last_map", map_string);

        // A non-null mUri means the form was opened on an existing row, so that row is updated in
        // place.
        if (mUri != null) {
            getActivity().getContentResolver().update(
                    mUri, logValues, null, null);
            Toast toast = Toast.makeText(getContext(), "Log Entry Updated", Toast.LENGTH_SHORT);
            toast.show();

        } else {
            // insert returns the new row's Uri, which is kept in mUri so the map tasks below
            // target that row.
            mUri = getActivity().getContentResolver().insert(
                    LogbookContract.LogEntry.CONTENT_URI, logValues);
            Toast toast = Toast.makeText(getContext(), "Log Entry added", Toast.LENGTH_SHORT);
            toast.show();
        }

        // Two tasks fetch the same locations at sizes "100x100" and "600x300". Both receive the
        // activity and the row Uri, not this fragment, and are started before navigating away.
        FetchLogMapImage mapTask = new FetchLogMapImage(
                getActivity(),
                mUri
        );

        mapTask.execute(map_string, "100x100");

        FetchLogMapImage bigMapTask = new FetchLogMapImage(
                getActivity(),
                mUri
        );

        bigMapTask.execute(map_string, "600x300");

        // Same navigation and fallback as abandoning a new entry in the delete button's listener.
        try {
            NavUtils.navigateUpTo(getActivity(), new Intent(getContext(), MainActivity.class).putExtra("fragment", "logbook"));
        } catch (Exception e) {
            Intent i;
            i = new Intent(getContext(), MainActivity.class);
            Bundle b = new Bundle();
            b.putString("fragment", "logbook");
            i.putExtras(b);
            i.setFlags(i.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(i);
        }

    }

    /**
     * Builds the map location string as "start:::their", each side being
     * "lat,lon" or an address.
     */
    private String getMapString() {

        String my_lat = myLatText.getText().toString();
        String my_lon = myLonText.getText().toString();
        String my_addr = myAddressText.getText().toString();
        String their_lat = theirLatText.getText().toString();
        String their_lon = theirLonText.getText().toString();
        String their_addr = theirAddressText.getText().toString();
        String startLoc = null;
        String theirLoc = null;


        // Coordinates are used only when both latitude and longitude are non-empty; otherwise the
        // address is used. With neither, the side stays null and is concatenated as the text
        // "null", so lat 10 and lon 20 with empty other-station fields give "10,20:::null".
        if (!my_lat.equals("") && !my_lon.equals("")) {
            startLoc = my_lat + "," + my_lon;
        } else if (!my_addr.equals("")) {
            startLoc = my_addr;
        }

        if (!their_lat.equals("") && !their_lon.equals("")) {
            theirLoc = their_lat + "," + their_lon;
        } else if (!their_addr.equals("")) {
            theirLoc = their_addr;
        }

        return startLoc + ":::" + theirLoc;

    }

    /**
     * Reached only when mUri is non-null; answering no just closes the dialog.
     */
    private void deleteEntry() {

        new AlertDialog.Builder(getContext())
                .setTitle("Confirm Delete")
                .setMessage("Are you sure you want to delete this log entry?")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {

                        // The count of rows removed chooses the toast text, so a provider that
                        // deletes nothing shows the failure message.
                        int rows = getActivity().getContentResolver().delete(
                                mUri,
                                null,
                                null
                        );

                        Toast toast = Toast.makeText(
                                getContext(),
                                rows > 0 ? "Log Entry Deleted" : "Failed to Delete Log",
                                Toast.LENGTH_SHORT);

                        toast.show();

                        // Starts the logbook with NO_HISTORY and finishes this activity, so Back
                        // does not return to the deleted entry.
                        Intent i = new Intent(getContext(), MainActivity.class);
                        Bundle b = new Bundle();
                        b.putString("fragment", "logbook");
                        i.putExtras(b);
                        i.setFlags(i.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
                        startActivity(i);

                        getActivity().finish();
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.detail, menu);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Started after the view exists, so onLoadFinished can write into fields already bound in
        // onCreateView.
        getLoaderManager().initLoader(ENTRY_LOADER, null, this);
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Using loaders for background / async DB processing
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // For a new entry with mUri null, no query is made and null is returned.
        Loader<Cursor> result = null;

        if (mUri != null) {
            result = new CursorLoader(
                    getActivity(),
                    mUri,
                    ENTRY_COLUMNS,
                    null,
                    null,
                    null
            );
        }

        return result;

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        String startDateString, startTimeString, endDateString, endTimeString;

        // Only the first row is used; a null or empty cursor leaves the defaults from onCreateView
        // in place.
        if (data != null && data.moveToFirst()) {
            double band = data.getDouble(COL_BAND);
            double freq = data.getDouble(COL_FREQUENCY);
            String mode = data.getString(COL_MODE);
            long start = data.getLong(COL_START_TIME);
            long end = data.getLong(COL_END_TIME);
            String theirCallsign = data.getString(COL_THEIR_CALLSIGN);
            String myCallsign = data.getString(COL_MY_CALLSIGN);
            String theirName = data.getString(COL_THEIR_NAME);
            String myName = data.getString(COL_MY_NAME);
            int rptTx = data.getInt(COL_RPT_TX);
            int rptRx = data.getInt(COL_RPT_RX);
            double powerTx = data.getDouble(COL_POWER_TX);
            double myLat = data.getDouble(COL_MY_LAT);
            double myLon = data.getDouble(COL_MY_LON);
            String myAddress = data.getString(COL_MY_ADDRESS);
            String myGrid = data.getString(COL_MY_GRID);
            double theirLat = data.getDouble(COL_THEIR_LAT);
            double theirLon = data.getDouble(COL_THEIR_LON);
            String theirAddress = data.getString(COL_THEIR_ADDRESS);
            String theirGrid = data.getString(COL_THEIR_GRID);
            int qsl_req = data.getInt(COL_QSL_REQUESTED);
            int qsl_snt = data.getInt(COL_QSL_SENT);
            String notes = data.getString(COL_COMMENTS);

            // An unset end of 0 still formats, as the epoch, but is shown only when end > 0.
            Date startDate = new Date(start);
            Date endDate = new Date(end);

            startDateString = dateFormat.format(startDate);
            startTimeString = timeFormat.format(startDate);
            endDateString = dateFormat.format(endDate);
            endTimeString = timeFormat.format(endDate);

            // Zero or negative values are shown blank, so a stored 0 looks the same as an empty
            // field.
            if (freq > 0) {
                frequencyText.setText(String.format("%s", freq));
            } else {
                frequencyText.setText("");
            }
            // A null mode is formatted as the text "null".
            modeText.setText(String.format("%s", mode));
            if (band > 0) {
                bandText.setText(String.format("%s", band));
            } else {
                bandText.setText("");
            }


            startTimeDate.setText(startDateString);
            startTimeTime.setText(startTimeString);

            if (end > 0) {
                endTimeDate.setText(endDateString);
                endTimeTime.setText(endTimeString);
            }

            if (powerTx > 0) {
                // Locale.US forces a '.' decimal separator, which Double.parseDouble in saveData
                // accepts; a comma decimal from another locale would fail to parse and the value
                // would be left out on the next save.
                tx_powerText.setText(String.format(Locale.US, "%.2f", powerTx));
            } else {
                tx_powerText.setText("");
            }

            if (rptTx > 0) {
                rpt_txText.setText(String.format("%d", rptTx));
            } else {
                rpt_txText.setText("");
            }

            if (rptRx > 0) {
                rpt_rxText.setText(String.format("%d", rptRx));
            } else {
                rpt_rxText.setText("");
            }


            theirCallsignText.setText(theirCallsign);
            theirNameText.setText(theirName);
            theirAddressText.setText(theirAddress);
            // A coordinate of exactly 0 is treated as unset and shown blank; others use six
            // decimals with a '.' so Float.parseFloat can read them back.
            if (theirLat != 0) {
                theirLatText.setText(String.format(Locale.US, "%.6f", theirLat));
            } else {
                theirLatText.setText("");
            }

            if (theirLon != 0) {
                theirLonText.setText(String.format(Locale.US, "%.6f", theirLon));
            } else {
                theirLonText.setText("");
            }

            theirGridText.setText(theirGrid);

            myCallsignText.setText(myCallsign);
            myNameText.setText(myName);
            myAddressText.setText(myAddress);

            if (myLat != 0) {
                myLatText.setText(String.format(Locale.US, "%.6f", myLat));
            } else {
                myLatText.setText("");
            }

            if (myLon != 0) {
                myLonText.setText(String.format(Locale.US, "%.6f", myLon));
            } else {
                myLonText.setText("");
            }
            myGridText.setText(myGrid);

            // Any stored value other than 1 leaves the switch off.
            if (qsl_snt == 1) {
                qsl_sentText.setChecked(true);
            } else {
                qsl_sentText.setChecked(false);
            }

            if (qsl_req == 1) {
                qsl_requestedText.setChecked(true);
            } else {
                qsl_requestedText.setChecked(false);
            }


            notesText.setText(notes);

        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Midnight of the picked day in the zone that dateFormat writes it in.
        Calendar c = Calendar.getInstance(dateFormat.getTimeZone());
        // monthOfYear is zero-based, as Calendar.set expects, so it is passed through unchanged;
        // seconds keep the current value, but only the date is formatted.
        c.set(year, monthOfYear, dayOfMonth, 0, 0);
        Date date = c.getTime();

        switch (lastClicked) {
            case R.id.start_timedate:
                startTimeDate.setText(dateFormat.format(date));
                break;
            case R.id.end_timedate:
                endTimeDate.setText(dateFormat.format(date));
                // Picking an end date while the end time is empty fills that time with now, so
                // saveData has both halves to parse instead of storing 0.
                if (endTimeTime.getText().toString().equals("")) {
                    Date endDate = new Date();
                    endTimeTime.setText(timeFormat.format(endDate));
                }
                break;
            default:
                break;

        }

    }

    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // The calendar exists only to format hours and minutes, so the year, month and day passed
        // here never appear; 14 and 5 give "14:05".
        Calendar c = Calendar.getInstance();
        c.set(0, 0, 0, hourOfDay, minute);
        Date date = c.getTime();

        SimpleDateFormat hourMinuteFormat = new SimpleDateFormat("HH:mm");

        String displayTime = hourMinuteFormat.format(date);

        // The suffix has to be a zone name that parseFormat's "z" can read back, either "UTC" or
        // the device zone's short name.
        if (timeZone.equals("UTC")) {
            displayTime += " UTC";
        } else {
            // The name follows the date field's day, or today while that field is empty.
            Date day = dateFormat.parse((lastClicked == R.id.end_timetime ? endTimeDate : startTimeDate)
                    .getText().toString(), new ParsePosition(0));
            // The short name depends on whether daylight time is in effect on that day, so the
            // same zone gets its daylight or standard abbreviation depending on the date in the
            // field.
            displayTime += " " + c.getTimeZone().getDisplayName(
                    c.getTimeZone().inDaylightTime(day != null ? day : new Date()), TimeZone.SHORT);
        }

        switch (lastClicked) {
            case R.id.start_timetime:
                startTimeTime.setText(displayTime);
                break;
            case R.id.end_timetime:
                endTimeTime.setText(displayTime);
                // Mirrors onDateSet: setting an end time with no end date fills in today's date,
                // so saveData can parse the end.
                if (endTimeDate.getText().toString().equals("")) {
                    Date endDate = new Date();
                    endTimeDate.setText(dateFormat.format(endDate));
                }
                break;
            default:
                break;

        }
    }
}
