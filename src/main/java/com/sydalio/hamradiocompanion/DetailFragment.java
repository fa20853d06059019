/*
 * Shows one log entry by reading a content Uri from the fragment arguments, loading that row
 * through a CursorLoader with a fixed column list, and writing each column into views found in
 * onCreateView. onActivityCreated starts the loader after the view fields are set, so
 * onLoadFinished can fill them in. When no Uri was given, onCreateLoader returns null and the
 * views stay as inflated. The edit button opens EntryActivity on the same Uri. The delete button
 * asks for confirmation, deletes the row through the content resolver and then navigates up to the
 * logbook.
 */
package com.sydalio.hamradiocompanion;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NavUtils;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * A {@link android.support.v4.app.Fragment} representing a single log detail.
 *
 */
public class DetailFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

  private static final String LOG_TAG = DetailFragment.class.getSimpleName();

  /**
   * Loader id within this fragment's LoaderManager; initLoader with the same id reuses an existing
   * loader instead of creating another.
   */
  private static final int DETAIL_LOADER = 0;

  /**
   * Bundle key under which the caller stores the entry's Uri in the fragment arguments;
   * onCreateView reads it back.
   */
  static final String DETAIL_URI = "URI";

  /**
   * Uri of the single entry shown here, used for the query, the edit intent and the delete call;
   * it stays null when no arguments were supplied.
   */
  private Uri mUri;

  /**
   * Projection handed to the CursorLoader; values are read back by position, so the order here
   * must match the COL_ constants below.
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
    "map_img",
  };

  // These indices are tied to DETAIL_COLUMNS.  If DETAIL_COLUMNS changes,
  // these must change.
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
  /**
   * Read as a blob rather than text; onLoadFinished decodes it into a bitmap for the map image
   * view.
   */
  static final int COL_MAP_IMG = 26;

  private TextView frequencyText;
  private TextView modeText;
  private TextView bandText;
  private TextView startTime;
  private TextView endTime;
  private TextView durationText;
  private TextView tx_powerText;
  private TextView rpt_txText;
  private TextView rpt_rxText;

  private TextView theirCallsignText;
  private TextView theirNameText;
  private TextView theirAddressText;
  private TextView theirLatText;
  private TextView theirLonText;
  private TextView theirGridText;

  private TextView myCallsignText;
  private TextView myNameText;
  private TextView myAddressText;
  private TextView myLatText;
  private TextView myLonText;
  private TextView myGridText;

  private TextView qsl_sentText;
  private TextView qsl_requestedText;
  private TextView notesText;

  private TextView header;
  private ImageView mapImageView;

  private View mView;

  public DetailFragment() {
    // Needed so the detail menu shows up
    setHasOptionsMenu(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Save off the fragment arguments if they exist
    Bundle arguments = getArguments();
    // Without arguments mUri keeps its null value, which later makes onCreateLoader return no
    // loader.
    if (arguments != null) {
      mUri = arguments.getParcelable(DetailFragment.DETAIL_URI);
    }

    // attachToRoot is false because the fragment manager adds the returned view to the container
    // itself.
    View rootView = inflater.inflate(R.layout.fragment_entry_detail, container, false);

    // Get a reference to the detail text views
    frequencyText = (TextView) rootView.findViewById(R.id.frequency);
    modeText = (TextView) rootView.findViewById(R.id.mode);
    bandText = (TextView) rootView.findViewById(R.id.band);
    startTime = (TextView) rootView.findViewById(R.id.start_time);
    endTime = (TextView) rootView.findViewById(R.id.end_time);
    durationText = (TextView) rootView.findViewById(R.id.duration);
    tx_powerText = (TextView) rootView.findViewById(R.id.power_tx);
    rpt_txText = (TextView) rootView.findViewById(R.id.rpt_tx);
    rpt_rxText = (TextView) rootView.findViewById(R.id.rpt_rx);

    theirCallsignText = (TextView) rootView.findViewById(R.id.their_callsign);
    theirNameText = (TextView) rootView.findViewById(R.id.their_name);
    theirAddressText = (TextView) rootView.findViewById(R.id.their_address);
    theirLatText = (TextView) rootView.findViewById(R.id.their_latitude);
    theirLonText = (TextView) rootView.findViewById(R.id.their_longitude);
    theirGridText = (TextView) rootView.findViewById(R.id.their_grid);

    myCallsignText = (TextView) rootView.findViewById(R.id.my_callsign);
    myNameText = (TextView) rootView.findViewById(R.id.my_name);
    myAddressText = (TextView) rootView.findViewById(R.id.my_address);
    myLatText = (TextView) rootView.findViewById(R.id.my_latitude);
    myLonText = (TextView) rootView.findViewById(R.id.my_longitude);
    myGridText = (TextView) rootView.findViewById(R.id.my_grid);

    qsl_sentText = (TextView) rootView.findViewById(R.id.qsl_sent);
    qsl_requestedText = (TextView) rootView.findViewById(R.id.qsl_recieved);
    notesText = (TextView) rootView.findViewById(R.id.notes);

    header = (TextView) rootView.findViewById(R.id.callsign_header);
    mapImageView = (ImageView) rootView.findViewById(R.id.callsign_map_view);

    // Setup the edit and delete floating action buttons
    FloatingActionButton editFab = (FloatingActionButton) rootView.findViewById(R.id.action_edit_logentry);
    // The intent carries mUri as its data, so EntryActivity is handed the same row that this
    // fragment shows.
    editFab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Bring up a dialog to edit this entry
        Intent newIntent = new Intent(getContext(), EntryActivity.class)
          .setData(mUri);
        startActivity(newIntent);
      }
    });

    FloatingActionButton delFab = (FloatingActionButton) rootView.findViewById(R.id.action_delete_logentry);
    delFab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        deleteEntry();
      }
    });

    mView = rootView;

    return rootView;
  }

  /**
   * Nothing is deleted until the positive button is pressed; the negative button has a null
   * listener and only dismisses the dialog.
   */
  private void deleteEntry() {

    // show a prompt to make sure they want to run this operation
    new AlertDialog.Builder(getContext())
      .setTitle("Confirm Delete")
      .setMessage("Are you sure you want to delete this log entry?")
      .setIcon(android.R.drawable.ic_dialog_alert)
      .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
          // actually delete the log item
          int uriDeleted = getActivity().getContentResolver().delete(mUri, null, null);

          // tell the user whether the delete worked
          Toast toast;
          // Example: a delete that removes 1 row shows "Log Entry Deleted", while a result of 0
          // shows "Failed to Delete Log".
          if (uriDeleted > 0) {
            toast = Toast.makeText(getContext(), "Log Entry Deleted", Toast.LENGTH_SHORT);
          } else {
            toast = Toast.makeText(getContext(), "Failed to Delete Log", Toast.LENGTH_SHORT);
          }
          toast.show();

          // return to the logbook fragment
          Intent upIntent = new Intent(getContext(), MainActivity.class).putExtra("fragment", "logbook");
          // Navigation up to MainActivity happens after both success and failure, and the
          // "logbook" extra selects which fragment it shows.
          NavUtils.navigateUpTo(getActivity(), upIntent);
        }})
      .setNegativeButton(android.R.string.no, null).show();
  }


  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // The constructor calls setHasOptionsMenu(true), which is why this callback is invoked at all.
    inflater.inflate(R.menu.detail, menu);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    // The loader starts here rather than in onCreateView's callers because the view fields it
    // fills are assigned by now. On a configuration change initLoader redelivers the existing
    // loader's cursor.
    getLoaderManager().initLoader(DETAIL_LOADER, null, this);
    super.onActivityCreated(savedInstanceState);
  }

  @Override
  public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
    // Creates a new loader for the given URI.

    if (mUri != null) {
      // Selection, selection arguments and sort order are all null, so the Uri alone picks the row
      // to return.
      return new CursorLoader(
        getActivity(),
        mUri,
        DETAIL_COLUMNS,
        null,
        null,
        null
      );
    }

    // A null loader means no query runs and onLoadFinished never fills the views.
    return null;
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    // Called with there are new cursors available.  Need to pack the data into the UI

    if (cursor != null && cursor.moveToFirst()) {

      // get logging data
      double band = cursor.getDouble(COL_BAND);
      double freq = cursor.getDouble(COL_FREQUENCY);
      String operMode = cursor.getString(COL_MODE);
      long start_time_long = cursor.getLong(COL_START_TIME);
      long end_time_long = cursor.getLong(COL_END_TIME);
      // Example: start 1,000,000 ms and end 1,900,000 ms give a duration of 900,000 ms.
      long duration_ms = end_time_long - start_time_long;

      // get calling data
      String their_callsign = cursor.getString(COL_THEIR_CALLSIGN);
      String my_callsign = cursor.getString(COL_MY_CALLSIGN);
      String their_name = cursor.getString(COL_THEIR_NAME);
      String my_name = cursor.getString(COL_MY_NAME);

      int rpt_tx = cursor.getInt(COL_RPT_TX);
      int rpt_rx = cursor.getInt(COL_RPT_RX);

      double tx_power = cursor.getDouble(COL_POWER_TX);

      double my_latitude = cursor.getDouble(COL_MY_LAT);
      double my_longitude = cursor.getDouble(COL_MY_LON);
      String my_address = cursor.getString(COL_MY_ADDRESS);
      String my_grid = cursor.getString(COL_MY_GRID);

      double their_latitude = cursor.getDouble(COL_THEIR_LAT);
      double their_longitude = cursor.getDouble(COL_THEIR_LON);
      String their_address = cursor.getString(COL_THEIR_ADDRESS);
      String their_grid = cursor.getString(COL_THEIR_GRID);

      int wants_qsl = cursor.getInt(COL_QSL_REQUESTED);
      int sent_qsl = cursor.getInt(COL_QSL_SENT);

      String comments = cursor.getString(COL_COMMENTS);

      // convert data
      double hours = ((double) duration_ms * .001) / 3600.00;

      Date start_time = new Date(start_time_long);
      Date end_time = new Date(end_time_long);

      // get preffered UI timestamp to reformat and show date
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
      // Preference defaults to "LOCAL"; any value other than exactly "UTC" keeps the formatter on
      // the device's default time zone.
      String time_pref = prefs.getString(
        getContext().getString(R.string.pref_time_key),
        "LOCAL");

      // The pattern ends with the zone letter z, so each shown time also names the zone it was
      // formatted in.
      SimpleDateFormat time_format = new SimpleDateFormat("yyyy-MM-dd HH:mm z");
      if (time_pref.equals("UTC")) {
        time_format.setTimeZone(TimeZone.getTimeZone("UTC"));
      }

      String start_str = time_format.format(start_time);
      String end_str = time_format.format(end_time);

      // The header joins the other station's callsign with the formatted start time, for example
      // "CALL - 2000-01-01 12:00 UTC".
      header.setText(their_callsign + " - " + start_str);

      modeText.setText(String.format("%s", operMode));

      // A frequency of zero or below is treated as not recorded and shown blank. "%s" prints the
      // double as Java renders it, so 14.074 appears as "14.074 MHz".
      if (freq > 0) {
        frequencyText.setText(String.format("%s MHz", freq));
      } else {
        frequencyText.setText("");
      }

      // Band follows the same rule: values at or below zero are blank, and any other value is
      // shown with a " meters" suffix.
      if (band > 0) {
        bandText.setText(String.format("%s meters", band));
      } else {
        bandText.setText("");
      }

      startTime.setText(start_str);

      // An end time of 0 means the contact has no end recorded. end_str was still formatted above,
      // but it is only shown when end_time_long is positive.
      if(end_time_long > 0) {
        endTime.setText(end_str);
      } else {
        endTime.setText("");
      }

      // A zero or negative duration, such as a missing end time, leaves the field blank. Under one
      // hour the value is shown in minutes, so 0.25 h becomes "15.00 min", while 7,200,000 ms
      // becomes "2.00 hrs".
      if (duration_ms > 0) {
        if (hours < 1.0) {
          double minutes = hours * 60.0;
          durationText.setText(String.format("%.2f min", minutes));
        } else {
          durationText.setText(String.format("%.2f hrs", hours));
        }
      } else{
        durationText.setText("");
      }

      // Transmit power is shown with two decimals, so 5 becomes "5.00"; zero or negative power is
      // shown blank.
      if (tx_power > 0) {
        tx_powerText.setText(String.format("%.2f", tx_power));
      } else {
        tx_powerText.setText("");
      }

      // Signal reports of zero or below are shown blank, and positive reports are printed as plain
      // integers.
      if(rpt_tx > 0) {
        rpt_txText.setText(String.format("%d", rpt_tx));
      } else {
        rpt_txText.setText("");
      }

      if (rpt_rx > 0) {
        rpt_rxText.setText(String.format("%d", rpt_rx));
      } else {
        rpt_rxText.setText("");
      }

      theirCallsignText.setText(their_callsign);
      theirNameText.setText(their_name);
      theirAddressText.setText(their_address);

      // A coordinate of exactly 0.0 is treated as missing and shown blank, and other values are
      // printed with six decimals. The same rule is applied to all four latitude and longitude
      // fields.
      if (their_latitude != 0.0) {
        theirLatText.setText(String.format("%.6f", their_latitude));
      } else {
        theirLatText.setText("");
      }

      if (their_longitude != 0.0) {
        theirLonText.setText(String.format("%.6f", their_longitude));
      } else {
        theirLonText.setText("");
      }

      theirGridText.setText(their_grid);

      myCallsignText.setText(my_callsign);
      myNameText.setText(my_name);
      myAddressText.setText(my_address);

      if (my_latitude != 0.0) {
        myLatText.setText(String.format("%.6f", my_latitude));
      } else {
        myLatText.setText("");
      }

      if (my_longitude != 0.0) {
        myLonText.setText(String.format("%.6f", my_longitude));
      } else {
        myLonText.setText("");
      }

      myGridText.setText(my_grid);

      // Only a stored value of 1 shows "Yes"; every other integer shows "No". The requested flag
      // below uses the same rule.
      if (sent_qsl == 1) {
        qsl_sentText.setText("Yes");
      } else {
        qsl_sentText.setText("No");
      }

      if (wants_qsl == 1) {
        qsl_requestedText.setText("Yes");
      } else {
        qsl_requestedText.setText("No");
      }

      notesText.setText(comments);

      byte[] img = cursor.getBlob(COL_MAP_IMG);
      // The image view is only updated when the blob column holds data; otherwise it keeps
      // whatever drawable it already had.
      if (img != null) {
        Bitmap bmp = BitmapFactory.decodeByteArray(img, 0, img.length);
        Drawable mapImageDrawable = new BitmapDrawable(this.getActivity().getResources(), bmp);
        mapImageView.setImageDrawable(mapImageDrawable);
      }
    }
  }

  /**
   * Nothing needs releasing here, because the cursor is only read inside onLoadFinished and no
   * reference to it is kept.
   */
  @Override
  public void onLoaderReset(Loader<Cursor> cursorLoader) {
  }

}
