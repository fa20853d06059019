/*
 * Holds the licence record for one call sign as strings and turns its location into a map image
 * URL or a geo URI. Latitude decides which path is taken: when it is set, both builders use
 * latitude and longitude, and when it is null they fall back to the country name. The class is
 * Parcelable so it can be passed between Android components. writeToParcel and the private Parcel
 * constructor handle the same seventeen string fields in the same order, while the map Drawable is
 * left out of the parcel.
 */
package com.sydalio.hamradiocompanion;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;

public class CallsignEntity implements Parcelable {
    // Defines the calls/information this data structure maintains
    protected String callsignName;
    protected String callsignType;
    protected String callsignStatus;
    protected String callsign;
    protected String country;
    protected String operClass;
    // If the call sign is being held in trust this field lists the trustees name
    protected String trusteeName;
    // The call sign of a trustee
    protected String trusteeCallsign;
    protected String addressLine1;
    protected String addressLine2;
    protected String addressAttn;
    /**
     * Coordinates are kept as text and pasted into URLs unchanged; only latitude is checked for
     * null, and longitude is used without a check whenever latitude is set.
     */
    protected String locationLatitude;
    protected String locationLongitude;
    protected String gridSquare;
    protected String grantDate;
    protected String expireDate;
    protected String ulsUrl;
    
    /**
     * Held in memory only; it is not written to the parcel, so an entity rebuilt by CREATOR has a
     * null map image until setMapImage is called again.
     */
    protected Drawable mapImage;

    /**
     * Used to build an entity through the setters; every field starts null.
     */
    public CallsignEntity() {
        
    }

    // parcelling part
    private CallsignEntity(Parcel in) {
        // Reads must follow exactly the order used in writeToParcel; the Parcel carries no field
        // names, so reordering either side shifts every later value into the wrong field.
        callsignName = in.readString();
        callsignType = in.readString();
        callsignStatus = in.readString();
        callsign = in.readString();
        country = in.readString();
        operClass = in.readString();
        trusteeName = in.readString();
        trusteeCallsign = in.readString();
        addressLine1 = in.readString();
        addressLine2 = in.readString();
        addressAttn = in.readString();
        locationLatitude = in.readString();
        locationLongitude = in.readString();
        gridSquare = in.readString();
        grantDate = in.readString();
        expireDate = in.readString();
        ulsUrl = in.readString();
    }
    
    public void setCountry(String country)
    {
        this.country = country;
    }
    
    public String getCountry()
    {
        return country;
    }
    
    public void setMapImage(Bitmap image) {
        // The bitmap is stored wrapped as a Drawable, and getMapImage returns this wrapper rather
        // than the original Bitmap.
        this.mapImage = new BitmapDrawable(image);
    }
    
    public Drawable getMapImage() {
        return mapImage;
    }
        
    public void setCallsignName(String name) {
        this.callsignName = name;
    }

    public String getMapUrl(Context context)
    {
        // Get the shared preferences to determine the map zoom level
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The zoom comes from preferences as a string, defaulting to "10", and is appended to the
        // URL as is.
        String zoomLevel = sharedPrefs.getString(context.getString(R.string.pref_zoom_key), "10");
        
        // The size parameter is appended directly to the stored or default base URL, with no
        // separator added.
        String url = sharedPrefs.getString(context.getString(R.string.pref_map_url_key),
                context.getString(R.string.pref_map_url_default)) + "size=600x300&";
        // %7C is the URL-encoded "|", giving a red marker labelled Q followed by its position.
        url += "markers=color:red%7Clabel:Q%7C";
        // With a latitude, the marker is "lat,lng" and the preferred zoom is kept. Without one,
        // the country name is used with spaces turned into "+" (so "New Zealand" becomes
        // "New+Zealand"), and zoom is forced to 3.
        if (locationLatitude != null)
        {
            url += locationLatitude + "," + locationLongitude;
        }
        else
        {
            url += country.replaceAll(" ", "+");
            zoomLevel = "3";
        }
        url += "&zoom=" + zoomLevel;
        // Decoded, the style reads feature:administrative|element:geometry.fill|visibility:off,
        // which turns off the fill of administrative areas.
        url += "&style=feature%3Aadministrative%7Celement%3Ageometry.fill%7Cvisibility%3Aoff";
        
        return url;
    }
    
    /**
     * The q parameter holds either "lat,lng(callsign)", for example "45.0,-93.5(callsign)", or the
     * country name; appendQueryParameter encodes the text, so commas, spaces and parentheses need
     * no manual escaping.
     */
    public Uri getGeoURI() {
        Uri uri;
        if (locationLatitude != null)
        {
            String latLng = locationLatitude + "," + locationLongitude;
            String label = "(" + callsign + ")";
            uri = Uri.parse("geo:0,0?").buildUpon()
                    .appendQueryParameter("q", latLng + label)
                    .build();     
        }
        else
        {
            uri = Uri.parse("geo:0,0?").buildUpon()
                    .appendQueryParameter("q", country)
                    .build();             
        }
        return uri;
    }
    
    public String getCallsignName() {
        return callsignName;
    }
    
    public void setCallsignType(String type) {
        this.callsignType = type;
    }
    
    public String getCallsignType() {
        return callsignType;
    }

    public void setCallsignStatus(String status) {
        this.callsignStatus = status;
    }

    public String getCallsignStatus() {
        return callsignStatus;
    }
    
    public void setCallsign(String callsign) {
        this.callsign = callsign;
    }
    
    public String getCallsign() {
        return callsign;
    }
    
    public void setOperClass(String operClass) {
        this.operClass = operClass;
    }
    
    public String getOperClass() {
        return operClass;
    }
    
    public void setTrusteeName(String name) {
        this.trusteeName = name;
    }
    
    public String getTrusteeName() {
        return trusteeName;
    }
    
    public void setTrusteeCallsign(String callsign) {
        this.trusteeCallsign = callsign;
    }
    
    public String getTrusteeCallsign() {
        return trusteeCallsign;
    }
    
    public void setAddressLine1(String address) {
        this.addressLine1 = address;
    }
    
    public String getAddressLine1() {
        return addressLine1;
    }

    public void setAddressLine2(String address) {
        this.addressLine2 = address;
    }
    
    public String getAddressLine2() {
        return addressLine2;
    }
    
    public void setAddressAttn(String address) {
        this.addressAttn = address;
    }
    
    public String getAddressAttn() {
        return addressAttn;
    }
    
    public void setLocationLatitude(String latitude) {
        this.locationLatitude = latitude;
    }
    
    public String getLocationLatitude() {
        return locationLatitude;
    }
    
    public void setLocationLongitude(String longitude) {
        this.locationLongitude = longitude;
    }
    
    public String getLocationLongitude() {
        return locationLongitude;
    }
    
    public void setGridSquare(String square) {
        this.gridSquare = square;
    }
    
    public String getGridSquare() {
        return gridSquare;
    }
    
    public void setGrantDate(String date) {
        this.grantDate = date;
    }
    
    public String getGrantDate() {
        return grantDate;
    }
    
    public void setExpireDate(String date) {
        this.expireDate = date;
    }
    
    public String getExpireDate() {
        return expireDate;
    }
    
    public void setUlsUrl(String url) {
        this.ulsUrl = url;
    }
    
    public String getUlsUrl() {
        return ulsUrl;
    }
    
    // The following functions are involved with the Parcelling process
    
    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors; every field written is a plain string.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order defines the parcel layout and must match the Parcel constructor read by
        // read; null strings are written and read back as null.
        dest.writeString(callsignName);
        dest.writeString(callsignType);
        dest.writeString(callsignStatus);
        dest.writeString(callsign);
        dest.writeString(country);
        dest.writeString(operClass);
        dest.writeString(trusteeName);
        dest.writeString(trusteeCallsign);
        dest.writeString(addressLine1);
        dest.writeString(addressLine2);
        dest.writeString(addressAttn);
        dest.writeString(locationLatitude);
        dest.writeString(locationLongitude);
        dest.writeString(gridSquare);
        dest.writeString(grantDate);
        dest.writeString(expireDate);
        dest.writeString(ulsUrl);
    }
    
    /**
     * Parcelable requires this field under the name CREATOR; createFromParcel delegates to the
     * private constructor, and newArray only allocates an array of nulls of the given size.
     */
    public static final Parcelable.Creator<CallsignEntity> CREATOR
            = new Parcelable.Creator<CallsignEntity>() {
        @Override
        public CallsignEntity createFromParcel(Parcel in) {
            return new CallsignEntity(in);
        }

        @Override
        public CallsignEntity[] newArray(int size) {
            return new CallsignEntity[size];
        }
    };
}
