/*
 * Builds a map image request from two coordinate strings and a size, downloads and decodes the
 * image on a background thread, then, on the main thread, stores it as JPEG bytes in the log entry
 * row named by the content URI. The base URL comes from a preference, and markers, an optional
 * route line, the size and a style are appended as query parameters. doInBackground stores the
 * size in mSize, and onPostExecute reads it to pick the target column, so the size must be the
 * second parameter.
 */
package com.sydalio.hamradiocompanion;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

public class FetchLogMapImage extends AsyncTask<String, Void, BitmapDrawable> {

    private final String LOG_TAG = FetchLogMapImage.class.getSimpleName();
    private Context mContext;
    private Uri mUri;
    private String mSize;

    public FetchLogMapImage(Context context, Uri logUri) {
        mContext = context;
        mUri = logUri;
    }

    @Override
    protected BitmapDrawable doInBackground(String... params) {

        String a_latLng, z_latLng;
        // The first parameter holds both ends joined by ":::". For example,
        // "40.7,-74.0:::51.5,-0.1" gives input[0] "40.7,-74.0" and input[1] "51.5,-0.1".
        String[] input = params[0].split(":::");
        try {
            // Encoding makes the comma usable inside the query: "40.7,-74.0" becomes
            // "40.7%2C-74.0". An encoding failure ends the task with null, which onPostExecute
            // ignores.
            a_latLng = URLEncoder.encode((input[0] == null) ? "" : input[0], "UTF-8");
            z_latLng = URLEncoder.encode((input[1] == null) ? "" : input[1], "UTF-8");
        } catch (Exception e) {
            return null;
        }
        mSize = params[1];
        // Parameters are appended directly to this value, so it must already end where a query
        // parameter can start.
        String baseUrl = PreferenceManager.getDefaultSharedPreferences(mContext).getString(
                mContext.getString(R.string.pref_map_url_key), mContext.getString(R.string.pref_map_url_default));

        // An end given as the literal text "null" gets no marker, and encoding leaves that text
        // unchanged. %7C is the encoded "|" that separates style, label and location.
        if (!a_latLng.equals("null"))
            baseUrl += "markers=color:green" + "%7C" + "label:A"+"%7C" + a_latLng + "&";

        if (!z_latLng.equals("null"))
            baseUrl += "markers=color:red" + "%7C" + "label:Z" + "%7C" + z_latLng + "&";

        // The route line is drawn only when both ends are present.
        if (!a_latLng.equals("null") && !z_latLng.equals("null"))
            baseUrl += "path=color:0x0000ff" + "%7C" + "weight:3" + "%7C" + a_latLng + "%7C" + z_latLng + "&";

        // Size goes last with no trailing "&".
        baseUrl += "size=" + mSize + "&style=feature%3Aadministrative%7Celement%3Ageometry.fill%7Cvisibility%3Aoff";

        BitmapDrawable b;
        Log.e(LOG_TAG, baseUrl);
        try {
            URL url = new URL(baseUrl);
            InputStream inputStream;
            BufferedInputStream bufferedInputStream;
    
            // Any URL, network or stream error lands in the catch below and the task returns null.
            inputStream = url.openStream();
            bufferedInputStream = new BufferedInputStream(inputStream);
    
            Bitmap bMap = BitmapFactory.decodeStream(bufferedInputStream);
    
            if (inputStream != null)
                inputStream.close();
            if (bufferedInputStream != null)
                bufferedInputStream.close();
            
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

        Bitmap bitmap;
        ByteArrayOutputStream stream;
        ContentValues logValues = new ContentValues();
    
        // Without a row URI or an image there is nothing to write.
        if (mUri == null || bd == null)
            return;
        
        bitmap = bd.getBitmap();
        stream = new ByteArrayOutputStream();
        // The image is re-encoded as JPEG at quality 100 so it fits a blob column.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        byte imageInByte[] = stream.toByteArray();
    
        // "100x100" fills map_thumb, which LogbookAdapter shows in list rows, and "600x300" fills
        // map_img. Any other size puts no column into the values.
        if (mSize.equals("100x100")) 
            logValues.put("map_thumb", imageInByte);
        else if (mSize.equals("600x300"))
            logValues.put("map_img", imageInByte);
        // The selection is null, so the URI alone picks the row.
        mContext.getContentResolver().update(mUri, logValues, null, null);
    }
}
