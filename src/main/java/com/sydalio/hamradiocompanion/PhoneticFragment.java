/*
 * Shows the phonetic alphabet as a list. Each string-array entry is split on semicolons into
 * letter, codename and pronunciation, and SimpleAdapter binds those three keys, in order, to the
 * row's three text views. It also requests an ad for the activity's ad view.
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

public class PhoneticFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View mView = inflater.inflate(R.layout.fragment_ref_phonetic, container, false);

        ListView mListView = (ListView) mView.findViewById(R.id.phonetic_listview);

        SimpleAdapter mSimpleAdapter;

        String[] from = {"letter", "codename", "pronounciation"};
        int to[] = {R.id.phonetic_letter, R.id.phonetic_codename, R.id.phonetic_pronounciation};

        List<HashMap<String, String>> fillMaps = new ArrayList<HashMap<String, String>>();
        String[] items = getResources().getStringArray(R.array.phonetic_alphabet_list);

        for (String s : items) {
            // Each entry needs at least three ;-separated fields, or parts[2] throws. Example:
            // "A;B;C" gives letter A, codename B and pronunciation C.
            String[] parts = s.split(";");
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("letter", parts[0]);
            map.put("codename", parts[1]);
            map.put("pronounciation", parts[2]);
            fillMaps.add(map);

        }

        mSimpleAdapter = new SimpleAdapter(getActivity(), fillMaps, R.layout.list_item_phonetic, from, to);
        mListView.setAdapter(mSimpleAdapter);

        // The ad view is looked up in the hosting activity's layout, not in this fragment's view,
        // so the activity must provide it.
        AdLayout adView = (AdLayout) getActivity().findViewById(R.id.adview);
        AdTargetingOptions adOptions = new AdTargetingOptions()
                .enableGeoLocation(true);
        adView.loadAd(adOptions);

        return mView;
    }
}
