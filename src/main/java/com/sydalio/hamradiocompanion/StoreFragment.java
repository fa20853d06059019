/*
 * Inflates the fragment_store layout without attaching it to the container, and keeps no state or
 * behaviour beyond that.
 */
package com.sydalio.hamradiocompanion;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The drawer's shop screen.
 */
public class StoreFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_store, container, false);
    }
}
