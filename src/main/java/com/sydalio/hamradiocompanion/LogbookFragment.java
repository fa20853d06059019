/*
 * Shows every log entry, newest first, through a CursorLoader that feeds LogbookAdapter. Tapping a
 * row passes that entry's URI to the host activity, which must implement Callback, and the
 * floating button opens EntryActivity. The tapped position survives state saves and is scrolled to
 * after each load. A preference listener, registered in onCreateView and unregistered in
 * onDestroyView, restarts the loader when the time zone setting changes so that rows are
 * reformatted.
 */
package com.sydalio.hamradiocompanion;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdTargetingOptions;
import com.sydalio.hamradiocompanion.data.LogbookContract;

public class LogbookFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Projection for the loader. Its order must match the COL_LOG_* indexes below, which
     * LogbookAdapter reads.
     */
    private static final String[] LOGBOOK_COLUMNS = {

            "log_entry._id",
            "start_time",
            "end_time",
            "their_callsign",
            "frequency",
            "mode",
            "band",
            "map_thumb"
    };

    static final int COL_LOG_ID = 0;
    static final int COL_LOG_START_TIME = 1;
    static final int COL_LOG_END_TIME = 2;
    static final int COL_LOG_THEIR_CALLSIGN = 3;
    static final int COL_LOG_FREQUENCY = 4;
    static final int COL_LOG_MODE = 5;
    static final int COL_LOG_BAND = 6;
    static final int COL_LOG_MAP_THUMB = 7;

    /**
     * The same loader id is used by initLoader and restartLoader, so a restart replaces this
     * loader.
     */
    private static final int LOGBOOK_LOADER = 0;

    private LogbookAdapter mLogbookAdapter;
    private View mView;
    private ListView mListView;
    /**
     * -1 equals ListView.INVALID_POSITION and means no row has been tapped yet.
     */
    private int mPosition = -1;
    private static final String SELECTED_KEY = "selected_position";

    // SharedPreferences only keeps a weak reference to its listeners
    private SharedPreferences.OnSharedPreferenceChangeListener mPrefListener;

    /**
     * Host activities must implement this; the click handler casts getActivity() to it.
     */
    public interface Callback {
        public void onItemSelected(Uri dateUri);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mLogbookAdapter = new LogbookAdapter(getActivity(), null, 0);
    
        mView = inflater.inflate(R.layout.fragment_logbook, container, false);
    
        mListView = (ListView) mView.findViewById(R.id.listview_logbook);
        mListView.setAdapter(mLogbookAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The adapter returns its cursor already moved to the tapped row.
                Cursor cursor = (Cursor) adapterView.getItemAtPosition(position);
                if (cursor != null) {
                    ((Callback) getActivity())
                            .onItemSelected(LogbookContract.LogEntry.buildLogUri(cursor.getLong(LogbookFragment.COL_LOG_ID)));
                }
                mPosition = position;
            }
        });
    
        if (savedInstanceState != null && savedInstanceState.containsKey(SELECTED_KEY)) {
            mPosition = savedInstanceState.getInt(SELECTED_KEY);
        }
        FloatingActionButton fab = (FloatingActionButton) mView.findViewById(R.id.action_add_logentry);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), EntryActivity.class);
                startActivity(intent);
            }
        });
        
        mPrefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

                if (key.equals("time_zone")) {
                    RestartLoader();
                }
            }
        };
    
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        sharedPrefs.registerOnSharedPreferenceChangeListener(mPrefListener);
    
        // The ad view is looked up in the host activity's layout, not this fragment's, so that
        // layout must contain R.id.adview.
        AdLayout adView = (AdLayout) getActivity().findViewById(R.id.adview);
        AdTargetingOptions adOptions = new AdTargetingOptions()
                .enableGeoLocation(true);
        adView.loadAd(adOptions);
    
        return mView;
    }
    
    @Override
    public void onDestroyView() {
        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .unregisterOnSharedPreferenceChangeListener(mPrefListener);
        super.onDestroyView();
    }

    public void RestartLoader() {
        // Runs the query again; onLoadFinished then swaps in the new cursor, and every visible row
        // is rebound with current preferences.
        getLoaderManager().restartLoader(LOGBOOK_LOADER, null, this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // initLoader reuses an existing loader with this id, for example after a configuration
        // change, and does not query again.
        getLoaderManager().initLoader(LOGBOOK_LOADER, null, this);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // A position is saved only after a row has been tapped.
        if (mPosition != ListView.INVALID_POSITION) {
            outState.putInt(SELECTED_KEY, mPosition);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String sortOrder = "start_time DESC";
        Uri fullLogbookURI = LogbookContract.LogEntry.buildFullLogbook();
        return new CursorLoader(getActivity(), fullLogbookURI,
                                LOGBOOK_COLUMNS, null, null, sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        
        // swapCursor does not close the old cursor, which the loader owns.
        mLogbookAdapter.swapCursor(data);
        if (mPosition != ListView.INVALID_POSITION) {
            mListView.smoothScrollToPosition(mPosition);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

        // Drops the adapter's reference before the loader closes the cursor.
        mLogbookAdapter.swapCursor(null);
    }
}
