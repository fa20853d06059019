/*
 * Shows the Q-code reference list by splitting each string-array entry on semicolons into code,
 * meaning and example. SimpleAdapter binds these in order to the row's views, and an ad is
 * requested for the activity's ad view.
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

public class QCodeFragment extends Fragment{

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View mView = inflater.inflate(R.layout.fragment_ref_qcode, container, false);
        ListView mListView = (ListView) mView.findViewById(R.id.q_code_listview);

        SimpleAdapter mSimpleAdapter;
        String[] from = {"q_code","meaning","example"};
        int to[] = {R.id.q_code,R.id.q_code_meaning,R.id.q_code_example};
        List<HashMap<String, String>> fillMaps = new ArrayList<HashMap<String, String>>();
        String[] items = getResources().getStringArray(R.array.q_codes_list);

        for (String s : items) {
            // Each entry needs at least three ;-separated fields, or parts[2] throws.
            String[] parts = s.split(";");
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("q_code", parts[0]);
            map.put("meaning", parts[1]);
            // Example: a third field "X" is displayed as "e.g. - X".
            map.put("example", "e.g. - "+parts[2]);
            fillMaps.add(map);
        }
        mSimpleAdapter = new SimpleAdapter(getActivity(), fillMaps, R.layout.list_item_qcode, from, to);
        mListView.setAdapter(mSimpleAdapter);

        // The ad view lives in the activity layout, so this lookup goes through getActivity() and
        // not through mView.
        AdLayout adView = (AdLayout) getActivity().findViewById(R.id.adview);
        AdTargetingOptions adOptions = new AdTargetingOptions()
                .enableGeoLocation(true);
        adView.loadAd(adOptions);

        return mView;
    }

}
