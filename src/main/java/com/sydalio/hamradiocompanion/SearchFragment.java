/*
 * Lets the user submit a callsign, fetches its record with FetchCallsignTask behind a modal
 * spinner, and fills the result views from the returned CallsignEntity. The submit listener
 * creates mDialog and hides the add-entry button; the task's completion callback stores the entity
 * in mSearchResult and calls setResults, which dismisses that dialog and picks one of three
 * displays. The floating button later hands mSearchResult to EntryActivity. Each submit hides that
 * button, and only setResults shows it again, for a result that has a country. A banner ad in the
 * host activity is also loaded each time the view is created.
 */
package com.sydalio.hamradiocompanion;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdTargetingOptions;

/**
 * A simple {@link Fragment} subclass.
 */
public class SearchFragment extends Fragment {

    /**
     * Root of the inflated layout. The listeners and setResults look up every view through it, so
     * it must be set before any of them runs.
     */
    private View mView;
    /**
     * Replaced with a new dialog on each submit. setResults dismisses whichever dialog is current,
     * so setResults depends on a submit having created one first.
     */
    ProgressDialog mDialog;
    /**
     * Last entity delivered by the fetch callback, null until the first search finishes. It is
     * stored even when the result has no country, but the button that reads it stays hidden in
     * that case.
     */
    CallsignEntity mSearchResult;

    public SearchFragment() {
        // Required empty public constructor
    }

    /**
     * Views created here are reused across searches, so setResults has to set the visibility of
     * every optional section explicitly each time.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.fragment_search, container, false);

        // Ad View
        AdLayout adView = (AdLayout) getActivity().findViewById(R.id.adview);
        // The ad layout is looked up on the hosting activity, not on mView, so the activity's
        // layout must contain R.id.adview for this cast and call to work.
        AdTargetingOptions adOptions = new AdTargetingOptions().enableGeoLocation(true);
        adView.loadAd(adOptions);

        SearchView mSearchView = (SearchView) mView.findViewById(R.id.callsign_searchview);
        mSearchView.setSubmitButtonEnabled(true);
        mSearchView.setQueryHint("Callsign");
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // Returning false lets the SearchView also perform its default submit action after the
            // fetch has been started.
            public boolean onQueryTextSubmit(String callsign) {
                // Start Loading Indicator
                mDialog = new ProgressDialog(getActivity());
                mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mDialog.setMessage("Fetching Callsign From FCC...");
                mDialog.setIndeterminate(true);
                // Touches outside the dialog do not dismiss it, so the spinner normally stays up
                // until setResults dismisses it.
                mDialog.setCanceledOnTouchOutside(false);
                mDialog.show();
                // Hiding the button here stops the previous mSearchResult from being sent to
                // EntryActivity while the new fetch is still pending.
                mView.findViewById(R.id.action_add_logentry).setVisibility(View.GONE);
                FetchCallsignTask callsignTask = new FetchCallsignTask(getActivity(), mView, new OnFetchCallsignTaskCompleted() {
                    @Override
                    public void processFinish(CallsignEntity result) {
                        // Stored before setResults runs, so the add-entry button always passes the
                        // same entity that is on screen.
                        mSearchResult = result;
                        setResults(result);
                    }
                }, true);
                // The submitted text is passed unchanged; any trimming or case handling is up to
                // the task.
                callsignTask.execute(callsign);
                return false;
            }

            // Typing alone triggers no lookup; only a submit does.
            public boolean onQueryTextChange(String query) {
                return false;
            }
        });

        FloatingActionButton fab = (FloatingActionButton) mView.findViewById(R.id.action_add_logentry);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // putExtra accepts the entity only because CallsignEntity is Serializable or
                // Parcelable.
                Intent intent = new Intent(getContext(), EntryActivity.class);
                // Pass CallsignEntity to Entry Activity
                intent.putExtra("search_result", mSearchResult);
                startActivity(intent);
            }
        });

        return mView;
    }

    /**
     * Displays search results onscreen
     */
    private void setResults(final CallsignEntity result){
        // Dismissed before branching so that each of the three outcomes below clears the spinner.
        mDialog.dismiss();

        LinearLayout noResultLayout = (LinearLayout)mView.findViewById(R.id.callsign_no_result_layout);
        ScrollView resultLayout = (ScrollView) mView.findViewById(R.id.callsign_result_layout);

        // There are three outcomes. No country shows the no-result layout. A country with a null
        // latitude is prefix-only data. A country plus a latitude is a full record that shows
        // every section.
        if(result.getCountry() != null) {
			// Show Add Log Entry Button
            mView.findViewById(R.id.action_add_logentry).setVisibility(View.VISIBLE);
            // Map Image Display
            ImageView mapView = (ImageView) mView.findViewById(R.id.callsign_map_view);
            mapView.setImageDrawable(result.getMapImage());
            // Map Image onClickListener
            ImageButton launchMapButton = (ImageButton) mView.findViewById(R.id.launch_map);
            // A new listener replaces the old one on every result, and it captures this result, so
            // the map always opens the location being shown.
            launchMapButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri geoLocation = result.getGeoURI();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(geoLocation);
                    // The intent is only started if some installed app can handle the geo URI, so
                    // the click does nothing when no map app exists.
                    if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                        getActivity().startActivity(intent);
                    }
                }
            });

            resultLayout.setVisibility(View.VISIBLE);
            noResultLayout.setVisibility(View.GONE);

            TextView callsignHead = (TextView)mView.findViewById(R.id.callsign_header);
            callsignHead.setText(result.callsign);

            // If No Location Info is Found (Prefix Data Only)
            if(result.getLocationLatitude() == null){
                CharSequence text = "Callsign not in FCC database.\n Displaying prefix country.";
                int duration = Toast.LENGTH_SHORT;
                try {
                    Toast toast = Toast.makeText(getActivity(), text, duration);
                    toast.setGravity(Gravity.CENTER,0,0);
                    toast.show();
                } catch (Exception e) {
                    // The notice is optional; failures to show it are ignored
                }
                // Disable Fields
                TextView addressLine1 = (TextView) mView.findViewById(R.id.callsign_entity_line1);
                // In the prefix-only case the address lines, the attention line and the about,
                // location, trustee and license sections are hidden, leaving the header, the map
                // and the country.
                addressLine1.setVisibility(View.GONE);
                TextView addressLine1Title = (TextView) mView.findViewById(R.id.callsign_entity_line1_title);
                addressLine1Title.setVisibility(View.GONE);
                TextView addressLine2 = (TextView) mView.findViewById(R.id.callsign_entity_line2);
                addressLine2.setVisibility(View.GONE);
                TextView addressLine2Title = (TextView) mView.findViewById(R.id.callsign_entity_line2_title);
                addressLine2Title.setVisibility(View.GONE);
                TextView country = (TextView) mView.findViewById(R.id.callsign_entity_country);
                // The country is the only detail field filled in for a prefix-only result.
                country.setText(result.country);
                TextView addressAttn = (TextView) mView.findViewById(R.id.callsign_entity_attn);
                addressAttn.setVisibility(View.GONE);
                TextView addressAttnTitle = (TextView) mView.findViewById(R.id.callsign_entity_attn_title);
                addressAttnTitle.setVisibility(View.GONE);
                LinearLayout about = (LinearLayout)mView.findViewById(R.id.callsign_entity_about);
                about.setVisibility(View.GONE);
                LinearLayout location = (LinearLayout) mView.findViewById(R.id.callsign_entity_location);
                location.setVisibility(View.GONE);
                LinearLayout trustee = (LinearLayout) mView.findViewById(R.id.callsign_entity_trustee);
                trustee.setVisibility(View.GONE);
                LinearLayout lic = (LinearLayout) mView.findViewById(R.id.callsign_entity_license);
                lic.setVisibility(View.GONE);
            } else{ // Found In FCC Database
                // These sections are made visible again because a previous prefix-only search may
                // have hidden them in the same reused views.
                LinearLayout about = (LinearLayout)mView.findViewById(R.id.callsign_entity_about);
                about.setVisibility(View.VISIBLE);
                LinearLayout location = (LinearLayout) mView.findViewById(R.id.callsign_entity_location);
                location.setVisibility(View.VISIBLE);
                LinearLayout trustee = (LinearLayout) mView.findViewById(R.id.callsign_entity_trustee);
                trustee.setVisibility(View.VISIBLE);
                LinearLayout lic = (LinearLayout) mView.findViewById(R.id.callsign_entity_license);
                lic.setVisibility(View.VISIBLE);
                // Enable Fields
                TextView callsignView = (TextView)mView.findViewById(R.id.callsign_entity_name);
                callsignView.setText(result.callsignName);
                TextView callsignType = (TextView)mView.findViewById(R.id.callsign_entity_type);
                callsignType.setText(result.callsignType);
                TextView callsignClass = (TextView)mView.findViewById(R.id.callsign_entity_class);
                callsignClass.setText(result.operClass);
                TextView addressLine1 = (TextView)mView.findViewById(R.id.callsign_entity_line1);
                addressLine1.setText(result.addressLine1);
                addressLine1.setVisibility(View.VISIBLE);
                TextView addressLine1Title = (TextView)mView.findViewById(R.id.callsign_entity_line1_title);
                addressLine1Title.setVisibility(View.VISIBLE);
                TextView addressLine2 = (TextView)mView.findViewById(R.id.callsign_entity_line2);
                addressLine2.setText(result.addressLine2);
                addressLine2.setVisibility(View.VISIBLE);
                TextView addressLine2Title = (TextView)mView.findViewById(R.id.callsign_entity_line2_title);
                addressLine2Title.setVisibility(View.VISIBLE);
                TextView country = (TextView)mView.findViewById(R.id.callsign_entity_country);
                country.setText(result.country);
                TextView addressAttn = (TextView)mView.findViewById(R.id.callsign_entity_attn);
                addressAttn.setText(result.addressAttn);
                addressAttn.setVisibility(View.VISIBLE);
                TextView addressAttnTitle = (TextView)mView.findViewById(R.id.callsign_entity_attn_title);
                addressAttnTitle.setVisibility(View.VISIBLE);
                LinearLayout trusteeLayout = (LinearLayout) mView.findViewById(R.id.callsign_entity_trustee);
                // If No Trustee Information Is Provided
                if(result.getTrusteeCallsign().equals("") && result.getTrusteeName().equals("")){
                    // This overrides the VISIBLE set just above for the trustee section.
                    trusteeLayout.setVisibility(View.GONE);
                } else{
                    TextView trusteeCallsign = (TextView)mView.findViewById(R.id.callsign_entity_trustee_callsign);
                    trusteeCallsign.setText(result.trusteeCallsign);
                    TextView trusteeName = (TextView)mView.findViewById(R.id.callsign_entity_trustee_name);
                    trusteeName.setText(result.trusteeName);
                    trusteeLayout.setVisibility(View.VISIBLE);
                }
                // Location and license fields are set on every full result, so no values are left
                // over from an earlier search.
                TextView locationLat = (TextView)mView.findViewById(R.id.callsign_entity_latitude);
                locationLat.setText(result.locationLatitude);
                TextView locationLon = (TextView)mView.findViewById(R.id.callsign_entity_longitude);
                locationLon.setText(result.locationLongitude);
                TextView gridsquare = (TextView)mView.findViewById(R.id.callsign_entity_gridsquare);
                gridsquare.setText(result.gridSquare);
                TextView licenseGrant = (TextView)mView.findViewById(R.id.callsign_entity_license_grant_date);
                licenseGrant.setText(result.grantDate);
                TextView licenseExpire = (TextView)mView.findViewById(R.id.callsign_entity_license_expire_date);
                licenseExpire.setText(result.expireDate);
                TextView licenseStatus = (TextView)mView.findViewById(R.id.callsign_entity_license_status);
                licenseStatus.setText(result.callsignStatus);
            }
        } else{
            // With no country the detail views are left as they were but hidden, and the add-entry
            // button stays hidden from the submit step.
            resultLayout.setVisibility(View.GONE);
            noResultLayout.setVisibility(View.VISIBLE);
        }

    }
}
