/*
 * Builds a logbook summary screen. onCreateView inflates the layout, starts an ad load, reads a
 * cached map query and image from the summary table's first row, and binds the label views. Once
 * the activity exists, a CursorLoader fetches every log entry newest first. onLoadFinished then
 * tallies the entry count, total duration and per-frequency, per-band and per-mode counts, and
 * fills up to five rows in each category. It also builds a static map URL with one marker per
 * entry location, and starts FetchSummaryMap only when that URL differs from the cached query.
 */
package com.sydalio.hamradiocompanion;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdTargetingOptions;
import com.sydalio.hamradiocompanion.data.LogbookContract;
import com.sydalio.hamradiocompanion.data.LogbookDbHelper;

import java.net.URLEncoder;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class SummaryFragment extends Fragment  implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Column indices into COLUMNS for the single cached summary row.
     */
    static final int COL_SUMMARY_MAP_QUERY = 0;
    static final int COL_SUMMARY_MAP = 1;

    /**
     * Projection for the summary table: the map URL last fetched and the image bytes saved for it.
     */
    private static final String[] COLUMNS = {
            "map_query",
            "map"
    };

    /**
     * Totals for the whole logbook; frequency, band and mode totals count distinct known values
     * only.
     */
    TextView mTotalEntry;
    TextView mTotalDuration;
    TextView mTotalFreq;
    TextView mTotalBands;
    TextView mTotalModes;

    /**
     * Five label/count pairs per category, filled in rank order by onLoadFinished; index 1
     * receives the first entry of the sorted map.
     */
    TextView mFreqLabel1;
    TextView mFreqLabel2;
    TextView mFreqLabel3;
    TextView mFreqLabel4;
    TextView mFreqLabel5;
    TextView mFreqCount1;
    TextView mFreqCount2;
    TextView mFreqCount3;
    TextView mFreqCount4;
    TextView mFreqCount5;

    TextView mBandLabel1;
    TextView mBandLabel2;
    TextView mBandLabel3;
    TextView mBandLabel4;
    TextView mBandLabel5;
    TextView mBandCount1;
    TextView mBandCount2;
    TextView mBandCount3;
    TextView mBandCount4;
    TextView mBandCount5;

    TextView mModeLabel1;
    TextView mModeLabel2;
    TextView mModeLabel3;
    TextView mModeLabel4;
    TextView mModeLabel5;
    TextView mModeCount1;
    TextView mModeCount2;
    TextView mModeCount3;
    TextView mModeCount4;
    TextView mModeCount5;

    /**
     * Root of the inflated layout; it is kept so FetchSummaryMap can reach the map view after the
     * fetch.
     */
    private View mView;
    private static final int LOGBOOK_LOADER = 0;

    private static final String[] LOGBOOK_COLUMNS = {
            // The id is qualified with its table name
            "log_entry._id",
            "last_map",
            "start_time",
            "end_time",
            "their_callsign",
            "mode",
            "band",
            "frequency"
    };

    // These indices are tied to LOGBOOK_COLUMNS.  If LOGBOOK_COLUMNS changes, these
    // must change.
    static final int COL_LOG_ID = 0;
    /**
     * last_map holds a ':::'-separated string whose second token is used as the map marker
     * location.
     */
    static final int COL_LOG_MAP_STRING = 1;
    static final int COL_LOG_START = 2;
    static final int COL_LOG_END = 3;
    static final int COL_LOG_THEIR_CALLSIGN = 4;
    static final int COL_LOG_MODE = 5;
    static final int COL_LOG_BAND = 6;
    static final int COL_LOG_FREQUENCY = 7;

    /**
     * Map URL stored with the cached image. It stays null when no summary row exists, so any
     * non-empty new query counts as different.
     */
    private String lastQueryString = null;


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false lets the framework attach the returned view itself.
        mView = inflater.inflate(R.layout.fragment_summary, container, false);

        // The ad view is looked up in the hosting activity's layout, not in this fragment's, so
        // the activity must contain R.id.adview.
        AdLayout adView = (AdLayout) getActivity().findViewById(R.id.adview);
        AdTargetingOptions adOptions = new AdTargetingOptions().enableGeoLocation(true);
        adView.loadAd(adOptions);


        // The cached summary is read directly here rather than through the loader, so the previous
        // map appears as soon as the view is built.
        LogbookDbHelper dbHelper = new LogbookDbHelper(getContext());

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String selection = "_id = ?";

        // Only the row with _id 1 is read; the summary table is used as a single cached record.
        String[] selectionArgs = new String[]{"1"};

        Cursor summaryCursor = db.query("summary", COLUMNS, selection, selectionArgs, null, null, null);

        // On an empty table moveToFirst is false, so lastQueryString stays null and no image is
        // set.
        if(summaryCursor != null && summaryCursor.moveToFirst()) {
            lastQueryString = summaryCursor.getString(COL_SUMMARY_MAP_QUERY);

            byte[] mapImage = summaryCursor.getBlob(COL_SUMMARY_MAP);

            // A null blob means no image was saved, and the ImageView keeps whatever the layout
            // gives it.
            if(mapImage != null) {
                Bitmap image = BitmapFactory.decodeByteArray(mapImage, 0, mapImage.length);

                Drawable summaryMap = new BitmapDrawable(getActivity().getResources(), image);

                ImageView mapView = (ImageView) mView.findViewById(R.id.summary_map_view);
                mapView.setImageDrawable(summaryMap);
            }
        }
        // The cursor is closed only after both columns have been read, then the helper that owns
        // the database is closed.
        if (summaryCursor != null) {
            summaryCursor.close();
        }
        dbHelper.close();

        // Every view field must be bound here before onLoadFinished runs, because that method
        // writes to them without null checks.
        mTotalEntry = (TextView) mView.findViewById(R.id.total_entries);
        mTotalDuration = (TextView) mView.findViewById(R.id.total_duration);
        mTotalFreq = (TextView) mView.findViewById(R.id.total_freq);
        mTotalBands = (TextView) mView.findViewById(R.id.total_bands);
        mTotalModes = (TextView) mView.findViewById(R.id.total_modes);

        mFreqCount1 = (TextView) mView.findViewById(R.id.freq_1_count);
        mFreqCount2 = (TextView) mView.findViewById(R.id.freq_2_count);
        mFreqCount3 = (TextView) mView.findViewById(R.id.freq_3_count);
        mFreqCount4 = (TextView) mView.findViewById(R.id.freq_4_count);
        mFreqCount5 = (TextView) mView.findViewById(R.id.freq_5_count);
        mFreqLabel1 = (TextView) mView.findViewById(R.id.freq_1_label);
        mFreqLabel2 = (TextView) mView.findViewById(R.id.freq_2_label);
        mFreqLabel3 = (TextView) mView.findViewById(R.id.freq_3_label);
        mFreqLabel4 = (TextView) mView.findViewById(R.id.freq_4_label);
        mFreqLabel5 = (TextView) mView.findViewById(R.id.freq_5_label);

        mBandCount1 = (TextView) mView.findViewById(R.id.band_1_count);
        mBandCount2 = (TextView) mView.findViewById(R.id.band_2_count);
        mBandCount3 = (TextView) mView.findViewById(R.id.band_3_count);
        mBandCount4 = (TextView) mView.findViewById(R.id.band_4_count);
        mBandCount5 = (TextView) mView.findViewById(R.id.band_5_count);
        mBandLabel1 = (TextView) mView.findViewById(R.id.band_1_label);
        mBandLabel2 = (TextView) mView.findViewById(R.id.band_2_label);
        mBandLabel3 = (TextView) mView.findViewById(R.id.band_3_label);
        mBandLabel4 = (TextView) mView.findViewById(R.id.band_4_label);
        mBandLabel5 = (TextView) mView.findViewById(R.id.band_5_label);

        mModeCount1 = (TextView) mView.findViewById(R.id.mode_1_count);
        mModeCount2 = (TextView) mView.findViewById(R.id.mode_2_count);
        mModeCount3 = (TextView) mView.findViewById(R.id.mode_3_count);
        mModeCount4 = (TextView) mView.findViewById(R.id.mode_4_count);
        mModeCount5 = (TextView) mView.findViewById(R.id.mode_5_count);
        mModeLabel1 = (TextView) mView.findViewById(R.id.mode_1_label);
        mModeLabel2 = (TextView) mView.findViewById(R.id.mode_2_label);
        mModeLabel3 = (TextView) mView.findViewById(R.id.mode_3_label);
        mModeLabel4 = (TextView) mView.findViewById(R.id.mode_4_label);
        mModeLabel5 = (TextView) mView.findViewById(R.id.mode_5_label);

        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // initLoader reconnects to an existing loader with this id after a configuration change;
        // otherwise it calls onCreateLoader.
        getLoaderManager().initLoader(LOGBOOK_LOADER, null, this);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Newest entries come first; the order does not affect the tallies, but it sets the order
        // of markers in the map URL.
        String sortOrder = "start_time DESC";

        Uri fullLogbookURI = LogbookContract.LogEntry.buildFullLogbook();
        return new CursorLoader(getActivity(),
                fullLogbookURI,
                LOGBOOK_COLUMNS,
                null,
                null,
                sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // Accumulates one "markers=...&" segment per entry with a usable location; it stays empty
        // when none has one.
        String mapQueryString = "";
        int mapQueryCount = 0;

        int count = 0;
        double duration = 0;

        HashMap<String, Integer> callsignMap = new HashMap<>();
        HashMap<String, Integer> bandMap = new HashMap<>();
        HashMap<String, Integer> frequencyMap = new HashMap<>();
        HashMap<String, Integer> modeMap = new HashMap<>();

        // A null or empty cursor skips everything, so the views keep their earlier text and no map
        // is fetched.
        if (data != null && data.moveToFirst()) {
            while (!data.isAfterLast()) {
                count++;
                String mapString = data.getString(COL_LOG_MAP_STRING);
                Long startTime = data.getLong(COL_LOG_START);
                Long endTime = data.getLong(COL_LOG_END);
                String callsign = data.getString(COL_LOG_THEIR_CALLSIGN);

                // Missing or empty fields are grouped under "Unknown", which is removed later
                // before distinct values are counted.
                if (callsign == null || callsign.equals("")) {
                    callsign = "Unknown";
                }

                String band = data.getString(COL_LOG_BAND);
                if (band == null || band.equals("")) {
                    band = "Unknown";
                }

                String freq = data.getString(COL_LOG_FREQUENCY);
                if (freq == null || freq.equals("")) {
                    freq = "Unknown";
                }

                String mode = data.getString(COL_LOG_MODE);
                if (mode == null || mode.equals("")) {
                    mode = "Unknown";
                }

                // Only positive spans count: start 1000 and end 61000 adds 60000 ms, while an
                // entry whose end is not after its start adds nothing.
                if (startTime != null && endTime != null && startTime < endTime) {
                    duration += (endTime - startTime);
                }

                // Occurrence counting: the first sighting stores 1, and each repeat increments the
                // stored count.
                if (callsignMap.containsKey(callsign)) {
                    callsignMap.put(callsign, callsignMap.get(callsign) + 1);
                } else {
                    callsignMap.put(callsign, 1);
                }

                if (frequencyMap.containsKey(freq)) {
                    frequencyMap.put(freq, frequencyMap.get(freq) + 1);
                } else {
                    frequencyMap.put(freq, 1);
                }

                if (bandMap.containsKey(band)) {
                    bandMap.put(band, bandMap.get(band) + 1);
                } else {
                    bandMap.put(band, 1);
                }

                if (modeMap.containsKey(mode)) {
                    modeMap.put(mode, modeMap.get(mode) + 1);
                } else {
                    modeMap.put(mode, 1);
                }

                if (mapString != null) {
                    // A string without ":::" gives a single token, so tokens[1] throws and the
                    // catch skips that entry. The literal text "null" is skipped too.
                    String [] tokens = mapString.split(":::");

                    try {
                        // The location is URL-encoded as UTF-8 and follows "%7C", the encoded "|"
                        // that separates marker style from location.
                        if (tokens[1] != null && !tokens[1].equals("") && !tokens[1].equals("null")) {
                            String location = URLEncoder.encode(tokens[1], "UTF-8");
                            mapQueryString = mapQueryString + "markers=color:red%7C" + location + "&";
                            mapQueryCount++;
                        }
                    } catch (Exception ignore) {
                        // Do nothing
                    }
                }

                // Advancing last keeps isAfterLast as the only loop exit, after every row has been
                // counted.
                data.moveToNext();
            }

            // if only one marker on map, zoom reasonably
            if (mapQueryCount == 1) {
                mapQueryString = mapQueryString + "zoom=5&";
            }

            // Calculate total elapsed time&duration
            mTotalEntry.setText(String.format("%d", count));
            // Duration is in milliseconds: 5,400,000 ms becomes 5400 s, then 1.50 hours.
            double durationSecs = 0.001 * duration;
            double durationHours = durationSecs / 3600;
            mTotalDuration.setText(String.format("%.2f", durationHours));

            // Calculate info for frequencies used
            frequencyMap.remove("Unknown");
            // Removing "Unknown" first means entries without a frequency add nothing to the
            // distinct count or to the ranked rows.
            mTotalFreq.setText(String.format("%d", frequencyMap.size()));

            // Iteration order of the returned TreeMap is set by the ValueComparator built over the
            // same counts.
            TreeMap<String, Integer> sorted = sortMapByValue(frequencyMap);
            Set<Map.Entry<String, Integer>> freqSet = sorted.entrySet();

            int counter = 0;
            Iterator<Map.Entry<String, Integer>> iSet = freqSet.iterator();

            TextView [] mFrequencyCounts = new TextView [] {
                    mFreqCount1,
                    mFreqCount2,
                    mFreqCount3,
                    mFreqCount4,
                    mFreqCount5
            };

            TextView [] mFrequencyLabels = new TextView [] {
                    mFreqLabel1,
                    mFreqLabel2,
                    mFreqLabel3,
                    mFreqLabel4,
                    mFreqLabel5,
            };

            // At most five rows are filled. With fewer distinct values, the remaining rows are
            // left untouched.
            while(iSet.hasNext() && counter < 5) {
                Map.Entry<String, Integer> me = iSet.next();
                // Frequency keys are shown with " MHz" appended; counts come from the map values.
                mFrequencyLabels[counter].setText(me.getKey() + " MHz");
                mFrequencyLabels[counter].setVisibility(View.VISIBLE);
                mFrequencyCounts[counter].setText(String.format("%d", me.getValue()));
                mFrequencyCounts[counter].setVisibility(View.VISIBLE);
                counter++;
            }

            // Calculate info for modes used
            modeMap.remove("Unknown");
            mTotalModes.setText(String.format("%d", modeMap.size()));
            // The sorted variable and the iterator are reused for each category, so both are
            // reassigned before each loop.
            sorted = sortMapByValue(modeMap);
            Set<Map.Entry<String, Integer>> modeSet = sorted.entrySet();

            counter = 0;
            iSet = modeSet.iterator();

            TextView [] mModeCounts = new TextView [] {
                    mModeCount1,
                    mModeCount2,
                    mModeCount3,
                    mModeCount4,
                    mModeCount5,
            };

            TextView [] mModeLabels = new TextView [] {
                    mModeLabel1,
                    mModeLabel2,
                    mModeLabel3,
                    mModeLabel4,
                    mModeLabel5,
            };

            while(iSet.hasNext() && counter < 5) {
                Map.Entry<String, Integer> me = iSet.next();
                // Mode labels show the stored mode text unchanged, with no unit.
                mModeLabels[counter].setText(me.getKey());
                mModeLabels[counter].setVisibility(View.VISIBLE);
                mModeCounts[counter].setText(String.format("%d", me.getValue()));
                mModeCounts[counter].setVisibility(View.VISIBLE);
                counter++;
            }

            // Calculate info for bands used
            bandMap.remove("Unknown");
            mTotalBands.setText(String.format("%d", bandMap.size()));
            sorted = sortMapByValue(bandMap);
            Set<Map.Entry<String, Integer>> bandSet = sorted.entrySet();

            counter = 0;
            iSet = bandSet.iterator();

            TextView [] mBandCounts = new TextView [] {
                    mBandCount1,
                    mBandCount2,
                    mBandCount3,
                    mBandCount4,
                    mBandCount5,
            };

            TextView [] mBandLabels = new TextView [] {
                    mBandLabel1,
                    mBandLabel2,
                    mBandLabel3,
                    mBandLabel4,
                    mBandLabel5,
            };

            while(iSet.hasNext() && counter < 5) {
                Map.Entry<String, Integer> me = iSet.next();
                // Band keys are shown with " Meters" appended.
                mBandLabels[counter].setText(me.getKey() + " Meters");
                mBandLabels[counter].setVisibility(View.VISIBLE);
                mBandCounts[counter].setText(String.format("%d", me.getValue()));
                mBandCounts[counter].setVisibility(View.VISIBLE);
                counter++;
            }


            // The URL is the preference base (or its resource default), then the marker segments,
            // then fixed size and style parameters.
            String queryString = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(
                    getString(R.string.pref_map_url_key), getString(R.string.pref_map_url_default));
            queryString += mapQueryString;
            queryString += "size=600x300&style=feature%3Aadministrative%7Celement%3Ageometry.fill%7Cvisibility%3Aoff";

            // Launch an AsyncTask to fetch the image
            if (!queryString.equals(lastQueryString) && !mapQueryString.equals(""))
            {
                // A fetch starts only when at least one marker exists and the URL differs from the
                // cached one, so an unchanged logbook reuses the stored image.
                FetchSummaryMap bigMapTask = new FetchSummaryMap(getActivity(), mView);
                bigMapTask.execute(queryString);
            }
        }
    }

    /**
     * No cursor reference is kept by this fragment, so there is nothing to release here.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * The result holds every key of map. A TreeMap treats keys that the comparator ranks as equal
     * (compare returns 0) as the same key, so which entries survive and their order both depend on
     * ValueComparator.
     */
    public static TreeMap<String, Integer> sortMapByValue(HashMap<String, Integer> map){
        Comparator<String> comparator = new ValueComparator(map);
        //TreeMap is a map sorted by its keys.
        //The comparator is used to sort the TreeMap by keys.
        TreeMap<String, Integer> result = new TreeMap<>(comparator);
        result.putAll(map);

        return result;
    }
}
