package com.sydalio.hamradiocompanion;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads a static map image. It blocks, so it is called from a background thread, as
 * FetchCallsignTask does in doInBackground.
 */
public class FetchMapImage {

    private final String LOG_TAG = FetchMapImage.class.getSimpleName();

    /**
     * Returns the decoded image, or null when the download or the decoding fails.
     */
    public Bitmap downloadImage(String url) {
        try {
            InputStream inputStream = new URL(url).openStream();
            try {
                return BitmapFactory.decodeStream(new BufferedInputStream(inputStream));
            } finally {
                inputStream.close();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, e.toString());
            return null;
        }
    }
}
