package com.sydalio.hamradiocompanion;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provide an interface for fetching callsign information by callsign lookup
 *
 * Usage example:
 *
 * FetchCallsignTask task = new FetchCallsignTask(context, view, listener, fetchMap);
 * task.execute(callsign);
 */
public class FetchCallsignTask extends AsyncTask<String, Void, CallsignEntity> {

    private final String LOG_TAG = FetchCallsignTask.class.getSimpleName();

    private OnFetchCallsignTaskCompleted listener;

    private final Context mContext;
    /**
     * The prefix lookup and the JSON parse both fill this one object, so the license result is the
     * same instance as the prefix result. The country set by the prefix lookup therefore survives
     * the parse. An AsyncTask runs only once, so the object is never reused.
     */
    private CallsignEntity mCallsignEntity = new CallsignEntity();
    private Boolean mDoFetchMap;

    public FetchCallsignTask(Context context, View view, OnFetchCallsignTaskCompleted listener, Boolean doFetchMap) {
      mDoFetchMap = doFetchMap;
      mContext = context;
      this.listener = listener;
    }

    /**
     * Look up the country of the callsign by its prefix, trying the first three,
     * then two, then one character(s).
     *
     * @param callsign The callsign to look up
     * @return the callsign entity with callsign and country set, or null if no prefix matched
     */

    private CallsignEntity getCallsignCountry(String callsign) {
      // Longest prefix first, so a more specific prefix wins. For example, "W1AW" tries "W1A",
      // then "W1", then "W". Math.min keeps substring in range for short input: a one-character
      // callsign is looked up three times as itself.
      String prefix = callsign.substring(0,Math.min(callsign.length(),3));

      String result = CallsignCodeMap.myMap.get(prefix);

      // Fill in the result if we found it
      if (result != null) {
        mCallsignEntity.setCallsign(callsign);
        mCallsignEntity.setCountry(result);

        return mCallsignEntity;
      }

      else {
        prefix = callsign.substring(0,Math.min(callsign.length(),2));
        result = CallsignCodeMap.myMap.get(prefix);

        // Fill in the result if we found it
        if (result != null) {
          mCallsignEntity.setCallsign(callsign);
          mCallsignEntity.setCountry(result);

          return mCallsignEntity;
        }

        else {
          prefix = callsign.substring(0,Math.min(callsign.length(),1));
          result = CallsignCodeMap.myMap.get(prefix);

          // Fill in the result if we found it
          if (result != null) {
            mCallsignEntity.setCallsign(callsign);
            mCallsignEntity.setCountry(result);

            return mCallsignEntity;
          }
        }
      }

      return null;
    }

    /**
     * Take the String representing the callsign license data in JSON Format and
     * pull out the fields into the callsign entity.
     *
     * Returns null if the JSON could not be parsed.
     */
    private CallsignEntity getLicenseDataFromJson(String callsignJsonStr, String callsign)
            throws JSONException {

      // Every key is read with getString or getJSONObject, so any missing key ends the parse with
      // null. Fields set before the missing key stay on the shared entity.
      try {
        // Here we're going to decode the JSON string
        JSONObject licenseJson = new JSONObject(callsignJsonStr);

        mCallsignEntity.setCallsignStatus(licenseJson.getString("status"));
        mCallsignEntity.setCallsignType(licenseJson.getString("type"));

        JSONObject currentJson = licenseJson.getJSONObject("current");
        mCallsignEntity.setCallsign(currentJson.getString("callsign"));
        mCallsignEntity.setOperClass(currentJson.getString("operClass"));

        mCallsignEntity.setCallsignName(licenseJson.getString("name"));

        JSONObject addressJson = licenseJson.getJSONObject("address");
        mCallsignEntity.setAddressLine1(addressJson.getString("line1"));
        mCallsignEntity.setAddressLine2(addressJson.getString("line2"));
        mCallsignEntity.setAddressAttn(addressJson.getString("attn"));

        JSONObject locationJson = licenseJson.getJSONObject("location");
        mCallsignEntity.setLocationLatitude(locationJson.getString("latitude"));
        mCallsignEntity.setLocationLongitude(locationJson.getString("longitude"));
        mCallsignEntity.setGridSquare(locationJson.getString("gridsquare"));

        JSONObject trusteeJson = licenseJson.getJSONObject("trustee");
        mCallsignEntity.setTrusteeCallsign(trusteeJson.getString("callsign"));
        mCallsignEntity.setTrusteeName(trusteeJson.getString("name"));

        JSONObject otherInfoJson = licenseJson.getJSONObject("otherInfo");
        mCallsignEntity.setGrantDate(otherInfoJson.getString("grantDate"));
        mCallsignEntity.setExpireDate(otherInfoJson.getString("expiryDate"));
        mCallsignEntity.setUlsUrl(otherInfoJson.getString("ulsUrl"));

        return mCallsignEntity;
      } catch (JSONException e) {
        Log.e(LOG_TAG, e.getMessage(), e);

        e.printStackTrace();

        return null;
      }
    }

    @Override
    protected CallsignEntity doInBackground(String... params) {

      String callsignQuery;
      String callsignJsonStr = "";

      // No callsign given means no lookup and a null result.
      if (params.length == 0) {
        return null;
      }

      // Set the callsign query equal to the provided String.
      callsignQuery = params[0];

      HttpURLConnection urlConnection = null;
      BufferedReader reader = null;

      // First determine the country of origin for respective callsign
      CallsignEntity callsignEntity = getCallsignCountry(callsignQuery);

      // No prefix match means no network access at all.
      if (callsignEntity == null) {
        // TODO handle this case by telling the user that this is an invalid callsign.
        // Keep the bad value out of the database entry
        return null;
      }

      // Now based on the country determine how to get the rest of the data
      else if (!callsignEntity.getCountry().equals("United States of America")) {
        // FIXME currently only support US callsigns
        // TODO add support for other countries
        // TODO get location and hams in area, with some heuristic

        // If we select to not fetch the map, then skip it all.
        if (mDoFetchMap) {
          // Get the image to show the callsign region.
          String mapUrl = callsignEntity.getMapUrl(mContext);
          // A callsign whose country is not the United States gets no license lookup, only the
          // prefix result plus an optional map.
          FetchMapImage mapImageTask = new FetchMapImage();
          Bitmap mapBmp = mapImageTask.downloadImage(mapUrl);

          // Save the bitmap in the callsign entity
          callsignEntity.setMapImage(mapBmp);
        }

        return callsignEntity;
      }

      else {
        // Use callook.info to get US licensing information
        try {
          // Construct the URL for the callook.info query: https://callook.info/<callsign>/json

          final String CALLOOK_BASE_URL = PreferenceManager.getDefaultSharedPreferences(mContext)
                  .getString(mContext.getString(R.string.pref_callook_url_key), "https://callook.info/");
          final String CALLOOK_OP_PATH = "json";

          // Drop anything after a '/' from the call sign
          String[] full_callsign = callsignQuery.split("/");

          // Only the part before the first '/' is queried. For example, "W1AW/4" requests
          // W1AW/json. appendPath encodes the segment.
          Uri builtUri = Uri.parse(CALLOOK_BASE_URL).buildUpon()
                  .appendPath(full_callsign[0])
                  .appendPath(CALLOOK_OP_PATH)
                  .build();

          URL url = new URL(builtUri.toString());

          // Open the connection to the server
          urlConnection = (HttpURLConnection) url.openConnection();
          urlConnection.setRequestMethod("GET");
          // Only the connect step is bounded, at 10 s; reads use the connection's default timeout.
          urlConnection.setConnectTimeout(10000);
          urlConnection.connect();

          // Read the response
          InputStream inputStream = urlConnection.getInputStream();
          StringBuffer buffer = new StringBuffer();

          // if the inputstream is null then the program will just return null
          if (inputStream == null) {
            callsignJsonStr = null;
            return null;
          }

          // Grab the data off the server
          reader = new BufferedReader(new InputStreamReader(inputStream));

          String line;

          // Retrieve the data line-by-line and store it in a Sting buffer
          while ((line = reader.readLine()) != null) {
            // Line breaks are restored between lines; the JSON parser ignores them.
            buffer.append(line + "\n");
          }

          // Return null if nothing was read
          if (buffer.length() == 0) {
            // An empty body returns null rather than the prefix result.
            callsignJsonStr = null;
            return null;
          }

          // Retrieve the string we just constructed
          callsignJsonStr = buffer.toString();
        } catch (IOException e) {
          // Something went wrong.
          Log.e(LOG_TAG, "Error ", e);

          // TODO Push up a toast to tell the user what failed?

          // Get the image to show the callsign region as backup
          if (mDoFetchMap) {
            // On a network error the prefix result, with the country known, is still returned,
            // with a map if requested.
            String mapUrl = callsignEntity.getMapUrl(mContext);
            FetchMapImage mapImageTask = new FetchMapImage();
            Bitmap mapBmp = mapImageTask.downloadImage(mapUrl);

            // Save the bitmap in the callsign entity
            callsignEntity.setMapImage(mapBmp);
          }

          // return the default operator entity
          return callsignEntity;
        } finally {
          // This runs on every exit from the try, including the early returns, so the connection
          // and reader are always released.
          if (urlConnection != null) {
            urlConnection.disconnect();
          }
          if (reader != null) {
            try {
              reader.close();
            } catch (final IOException e) {
              Log.e(LOG_TAG, "Error closing stream", e);
            }
          }
        }

        try {
          // Unpack the JSON string into the callsign entity fields
          CallsignEntity licenseEntity = getLicenseDataFromJson(callsignJsonStr, callsignQuery);

          // Replace the callsign in the entity with the originally queried version.
          if (licenseEntity != null) {
            // The parse overwrote the callsign with the one from the JSON. This puts back the
            // query exactly as given, including any '/' suffix.
            licenseEntity.setCallsign(callsignQuery);

            // If we select to not fetch the map, then skip it all.
            if (mDoFetchMap) {
              // Get the image to show the callsign region.
              String mapUrl = licenseEntity.getMapUrl(mContext);
              FetchMapImage mapImageTask = new FetchMapImage();
              Bitmap mapBmp = mapImageTask.downloadImage(mapUrl);

              // Save the bitmap in the callsign entity
              licenseEntity.setMapImage(mapBmp);
            }

            // Good, return this
            return licenseEntity;
          }

          // A parse that failed after reading the callsign puts back the query as given.
          callsignEntity.setCallsign(callsignQuery);

          // If we selected no to fetch the map, then skip it all.
          if (mDoFetchMap) {
            // Get the image to show the callsign region as backup
            String mapUrl = callsignEntity.getMapUrl(mContext);
            // The parse failed, so the prefix result is returned. Fields set before the failing
            // key remain on it, because it is the same object.
            FetchMapImage mapImageTask = new FetchMapImage();
            Bitmap mapBmp = mapImageTask.downloadImage(mapUrl);

            // Save the bitmap in the callsign entity
            callsignEntity.setMapImage(mapBmp);
          }

          // Return the best effort result
          return callsignEntity;
        } catch (JSONException e) {  // In case JSON gets malformed include a fallback

          Log.e(LOG_TAG, e.getMessage(), e);

          e.printStackTrace();

          // Get the image to show the callsign region as backup
          String mapUrl = callsignEntity.getMapUrl(mContext);
          FetchMapImage mapImageTask = new FetchMapImage();
          Bitmap mapBmp = mapImageTask.downloadImage(mapUrl);

          // Save the bitmap in the callsign entity
          callsignEntity.setMapImage(mapBmp);

          // Return the best effort result
          return callsignEntity;
        }
      }
    }

  /**
   * Runs on the UI thread after every run, including runs where no lookup succeeded.
   */
  @Override
  protected void onPostExecute(CallsignEntity result) {

    // Tell the listener the work is finished
    listener.processFinish(mCallsignEntity);
  }
}
