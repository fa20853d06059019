/*
 * Downloads an image from a given URL on a background thread, shows it in the summary_map_view of
 * the given view, and saves its JPEG bytes with the URL in the summary table row whose _id is 1.
 * doInBackground stores the URL in mUrl, and onPostExecute later writes that field next to the
 * image.
 */
package com.sydalio.hamradiocompanion;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.sydalio.hamradiocompanion.data.LogbookDbHelper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

public class FetchSummaryMap extends AsyncTask<String, Void, BitmapDrawable> {

    private final String LOG_TAG = FetchSummaryMap.class.getSimpleName();
    private String mUrl;
    private Context mContext;
    private View mView;

    public FetchSummaryMap(Context context, View view) {
        mContext = context;
        mView = view;
    }

    @Override
    protected BitmapDrawable doInBackground(String... params) {

        // The URL is kept so onPostExecute can save it alongside the image.
        mUrl = params[0];
        Log.e(LOG_TAG, mUrl);
        URL url;
        InputStream inputStream;
        BufferedInputStream bufferedInputStream;
        BitmapDrawable b;

        try {
            
            url = new URL(params[0]);
    
            inputStream = url.openStream();
    
            bufferedInputStream = new BufferedInputStream(inputStream);
    
            Bitmap bMap = BitmapFactory.decodeStream(bufferedInputStream);
    
            if (inputStream != null) {
                inputStream.close();
            }
            if (bufferedInputStream != null) {
                bufferedInputStream.close();
            }
            // A body that is no image decodes to null and counts as a failed download.
            b = (bMap == null) ? null : new BitmapDrawable(bMap);
            
        } catch (Exception e) {
            Log.e("Error reading file", e.toString());
            b = null;
        }
        return b;
    }

    @Override
    protected void onPostExecute(BitmapDrawable bd) {

        // A failed download leaves both the view and the database unchanged.
        if (bd != null) {

            ImageView mapImage = (ImageView) mView.findViewById(R.id.summary_map_view);
            mapImage.setImageDrawable(bd);
    
            Bitmap bitmap;
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            ContentValues summaryValues = new ContentValues();
    
            // If compressing fails, the image stays on screen but nothing is saved.
            try {
                bitmap = bd.getBitmap();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            } catch (Exception e) {
                return;
            }
            byte imageInByte[] = stream.toByteArray();
    
            summaryValues.put("map", imageInByte);
            summaryValues.put("map_query", mUrl);
    
            // Writes go straight through the database helper, not a content resolver, and the
            // helper is closed after the single update. If no row has _id 1, the update changes
            // zero rows.
            SQLiteOpenHelper dh = new LogbookDbHelper(mContext);
            SQLiteDatabase db = dh.getWritableDatabase();
            db.update("summary", summaryValues, "_id = ?", new String[] {"1"});
            dh.close();
        }
    }
}
