/*
 * Shows a list of CW codes with their meanings. Each entry of the cw_code_list string array is
 * split at ';' into a code and a meaning and stored in a map under the keys listed in from.
 * SimpleAdapter then binds those keys to the two TextViews named in to, in each list_item_cw row.
 * Creating the view also starts an ad load in the host activity's ad view.
 */
package com.sydalio.hamradiocompanion;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdTargetingOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CWCodeFragment extends Fragment {

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout and get the view from the layout
        View mView = inflater.inflate(R.layout.fragment_ref_cw, container, false);

        // Create an ad and load it
        final AdLayout adView = (AdLayout) getActivity().findViewById(R.id.adview);
        // The ad view is looked up in the activity's layout, not this fragment's, so the host must
        // contain R.id.adview.
        AdTargetingOptions adOptions = (new AdTargetingOptions())
                .enableGeoLocation(true);
        adView.loadAd(adOptions);

        /*
         * Load list and display values
         */
        ListView mListView = (ListView) mView.findViewById(R.id.cw_code_listview);
        String[] from = {"cw_code", "meaning"};
        int[] to = { R.id.cw_code, R.id.cw_code_meaning };
        List<HashMap<String, String>> fillMaps = new ArrayList<HashMap<String, String>>();

        String[] cw_phrase_list = getResources().getStringArray(R.array.cw_code_list);

        for (String item: cw_phrase_list){
            // Each entry needs at least one ';', or parts[1] throws. Any text after a second ';'
            // is dropped.
            String[] parts = item.split(";");
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("cw_code", parts[0]);
            map.put("meaning", parts[1]);
            fillMaps.add(map);
        }
        SimpleAdapter mSimpleAdapter = new SimpleAdapter(getActivity(), fillMaps, R.layout.list_item_cw,
                from, to);
        mListView.setAdapter(mSimpleAdapter);

        return mView;
    }
}
