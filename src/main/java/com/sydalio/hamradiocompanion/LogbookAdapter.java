/*
 * Binds rows of the logbook cursor to list items. The cursor uses LogbookFragment's projection and
 * COL_LOG_* indexes. newView inflates a row and stores a ViewHolder in its tag; bindView reads
 * that tag back, so every bound view must come from newView. bindView formats the start date and
 * time in local or UTC zone according to a preference, computes the duration, and shows the map
 * thumbnail or a default drawable. It hides band, frequency and mode, along with their labels,
 * when they are empty.
 */
package com.sydalio.hamradiocompanion;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class LogbookAdapter extends CursorAdapter {

    /**
     * Looks up each child view once per inflated row, so recycled rows are rebound without
     * repeated findViewById calls.
     */
    public static class ViewHolder {

        public final TextView theirCallsign;
        public final TextView frequencyText;
        public final TextView modeText;
        public final TextView bandText;
        public final TextView frequencyLabel;
        public final TextView modeLabel;
        public final TextView bandLabel;
        public final TextView startTime;
        public final TextView startDate;
        public final TextView duration;
        public final ImageView mapIcon;

        public ViewHolder(View view) {
            theirCallsign = (TextView) view.findViewById(R.id.their_callsign);
            frequencyText = (TextView) view.findViewById(R.id.frequency);
            frequencyLabel = (TextView) view.findViewById(R.id.frequency_label);
            modeText = (TextView) view.findViewById(R.id.mode);
            modeLabel = (TextView) view.findViewById(R.id.mode_label);
            bandText = (TextView) view.findViewById(R.id.band);
            bandLabel = (TextView) view.findViewById(R.id.band_label);
            startTime = (TextView) view.findViewById(R.id.start_time);
            startDate = (TextView) view.findViewById(R.id.date);
            duration = (TextView) view.findViewById(R.id.duration);
            mapIcon = (ImageView) view.findViewById(R.id.map_icon);
        }
    }

    public LogbookAdapter(Context context, Cursor c, int flags) {

        super(context, c, flags);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        int viewLayout = R.layout.list_item_logbook;
        View view = LayoutInflater.from(context).inflate(viewLayout, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        view.setTag(viewHolder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        ViewHolder viewHolder = (ViewHolder) view.getTag();
        // These indexes are positions in LogbookFragment's column array, so changing that array's
        // order means changing the constants with it.
        String theirCallsign = cursor.getString(LogbookFragment.COL_LOG_THEIR_CALLSIGN);
        String band = cursor.getString(LogbookFragment.COL_LOG_BAND);
        String freq = cursor.getString(LogbookFragment.COL_LOG_FREQUENCY);
        String mode = cursor.getString(LogbookFragment.COL_LOG_MODE);
        // Blob written by FetchLogMapImage for 100x100 requests; it is null when no thumbnail was
        // stored.
        byte[] byteArray = cursor.getBlob(LogbookFragment.COL_LOG_MAP_THUMB);
    
        // Duration
        long startTime = cursor.getLong(LogbookFragment.COL_LOG_START_TIME);
        long endTime = cursor.getLong(LogbookFragment.COL_LOG_END_TIME);
        long diff = endTime - startTime;
        // Times are in milliseconds: a difference of 5400000 gives 5400 seconds, which is 1.5
        // hours.
        double durationHours = diff * .001 / 3600;
    
        // Date/Time
        Date date = new Date(startTime);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Only the exact value "UTC" switches to UTC. Any other value, including the default
        // "LOCAL", keeps the device's default zone.
        String timeZone = sharedPrefs.getString(context.getString(R.string.pref_time_key), "LOCAL");
        SimpleDateFormat shortDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        if (timeZone.equals("UTC"))
            shortDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String shortDate = shortDateFormat.format(date);
        SimpleDateFormat hmFormat = new SimpleDateFormat("HH:mm");
        // The "z" pattern gives the short zone name, for example "UTC" when the zone was set
        // above.
        SimpleDateFormat zoneFormat = new SimpleDateFormat("z");
        if (timeZone.equals("UTC")) {
            hmFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            zoneFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        String time = hmFormat.format(date);
        String zone = zoneFormat.format(date);

        // A missing callsign is shown as "???".
        if (theirCallsign == null)
            theirCallsign = "???";
        viewHolder.theirCallsign.setText(theirCallsign);
        
        if (byteArray != null) {

            Bitmap bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
            Drawable d = new BitmapDrawable(context.getResources(), bitmap);
    
            viewHolder.mapIcon.setImageDrawable(d);
        } else {
            // Recycled rows need an explicit fallback, or the previous entry's thumbnail would
            // stay visible.
            viewHolder.mapIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.staticmap));
        }
        
        // Both branches set visibility, because a recycled row may have had these views hidden or
        // shown for another entry. For example, band "20" is shown as "20 (meters)".
        if (band == null || band.equals("")) {
            viewHolder.bandText.setVisibility(View.GONE);
            viewHolder.bandLabel.setVisibility(View.GONE);
        } else {
            viewHolder.bandText.setVisibility(View.VISIBLE);
            viewHolder.bandLabel.setVisibility(View.VISIBLE);
            viewHolder.bandText.setText(String.format("%s (meters)", band));
        }
    
        if (freq == null || freq.equals("")) {
            viewHolder.frequencyText.setVisibility(View.GONE);
            viewHolder.frequencyLabel.setVisibility(View.GONE);
        } else {
            // For example, frequency "14.074" is shown as "14.074 (MHz)".
            viewHolder.frequencyText.setText(String.format("%s (MHz)", freq));
            viewHolder.frequencyText.setVisibility(View.VISIBLE);
            viewHolder.frequencyLabel.setVisibility(View.VISIBLE);
        }
        
        if (mode == null || mode.equals("")) {
            viewHolder.modeText.setVisibility(View.GONE);
            viewHolder.modeLabel.setVisibility(View.GONE);
        } else {
            viewHolder.modeText.setText(mode);
            viewHolder.modeText.setVisibility(View.VISIBLE);
            viewHolder.modeLabel.setVisibility(View.VISIBLE);
        }
    
        // A start time of zero or less counts as unknown: the time shows as "???" with the zone,
        // and date and duration are hidden.
        if (startTime <= 0) {
            viewHolder.startTime.setText(String.format("??? %s", zone));
            viewHolder.startDate.setVisibility(View.GONE);
            viewHolder.duration.setVisibility(View.GONE);
        } else {
            viewHolder.startTime.setText(String.format("%s %s", time, zone));
            viewHolder.startDate.setVisibility(View.VISIBLE);
            viewHolder.startDate.setText(String.format("%s", shortDate));
    
            // Duration is shown only when both start and end times are positive.
            if (endTime <= 0) {
                viewHolder.duration.setVisibility(View.GONE);
            } else {
                viewHolder.duration.setVisibility(View.VISIBLE);
                // Under one hour the value is shown in minutes: 0.5 hours gives "30.00 min", while
                // 1.5 hours gives "1.50 hrs".
                if (durationHours < 1)
                    viewHolder.duration.setText(String.format("%.2f min", durationHours*60));
                else
                    viewHolder.duration.setText(String.format("%.2f hrs", durationHours));
            }
        }
    }
}
