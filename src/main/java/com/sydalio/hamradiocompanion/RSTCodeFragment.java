/*
 * Shows the RST signal-report table. Each string-array entry is split on semicolons into a number
 * plus readability, strength and tone meanings, which are bound in that order to the row's views.
 * Unlike the other reference screens, it requests the ad before it builds the list.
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

public class RSTCodeFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View mView = inflater.inflate(R.layout.fragment_ref_rst, container, false);

        // The ad view is looked up in the hosting activity's layout, so it must exist there before
        // this fragment's view is created.
        AdLayout adView = (AdLayout) getActivity().findViewById(R.id.adview);
        AdTargetingOptions adOptions = new AdTargetingOptions()
                .enableGeoLocation(true);
        adView.loadAd(adOptions);

        ListView mListView = (ListView) mView.findViewById(R.id.rst_code_listview);

        SimpleAdapter mSimpleAdapter;

        String[] from = {"number", "r_meaning", "s_meaning", "t_meaning"};
        int to[] = {R.id.rst_number, R.id.rst_r_meaning, R.id.rst_s_meaning, R.id.rst_t_meaning};

        List<HashMap<String, String>> fillMaps = new ArrayList<HashMap<String, String>>();
        String[] items = getResources().getStringArray(R.array.rst_code_list);

        for (String s : items) {
            // Needs four fields per entry, or parts[3] throws. Example: "1;A;B;C" maps to number 1
            // with meanings A, B and C.
            String[] parts = s.split(";");
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("number", parts[0]);
            map.put("r_meaning", parts[1]);
            map.put("s_meaning", parts[2]);
            map.put("t_meaning", parts[3]);
            fillMaps.add(map);
        }

        mSimpleAdapter = new SimpleAdapter(getActivity(), fillMaps, R.layout.list_item_rst, from, to);
        mListView.setAdapter(mSimpleAdapter);

        return mView;

    }

}
