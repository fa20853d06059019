/*
 * Computes four section lengths from a frequency in MHz entered by the user and shows them through
 * the Utils imperial or metric formatter. The button runs CalculateResults on the typed text. A
 * listener registered in onCreateView and removed in onDestroyView reruns it when the units
 * preference changes. ClearResults restores every field to "-" at creation and whenever the text
 * does not parse.
 */
package com.sydalio.hamradiocompanion;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdTargetingOptions;

public class CalcLoopFragment extends Fragment {

    /*
     * CLASS MEMBERS
     */
    // member variables
    protected View mView;
    /**
     * Frequency text field, read on each button press and on each units change.
     */
    private EditText loopValue;
    // SharedPreferences only keeps a weak reference to its listeners
    private SharedPreferences.OnSharedPreferenceChangeListener prefListener;

    /**
     * mView must be set before ClearResults runs, because every lookup goes through it.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout and get the view from the layout
        mView = inflater.inflate(R.layout.fragment_calc_loop, container, false);

        /*
         * Bind references to controls
         */
        loopValue = (EditText) mView.findViewById(R.id.calculator_loop_value);

        // Initialize the view
        ClearResults();

        // Create an ad and load it
        final AdLayout adView = (AdLayout) getActivity().findViewById(R.id.adview);
        AdTargetingOptions adOptions = (new AdTargetingOptions())
                .enableGeoLocation(true);
        adView.loadAd(adOptions);

        Button button = (Button) mView.findViewById(R.id.calculator_loop_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String value = loopValue.getText().toString();
                try {
                    // CalculateResults catches parse errors itself; this catch resets the view for
                    // any other exception.
                    CalculateResults(value);
                } catch (Exception e) {
                    ClearResults();
                }
            }
        });

        // Listen for preference changes
        prefListener =
                new SharedPreferences.OnSharedPreferenceChangeListener() {
                    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                        // Only the literal key "units" causes a recalculation.
                        if (key.equals("units")) {
                            CalculateResults(loopValue.getText().toString());
                        }
                    }
                };
        SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(getActivity());
        sharedPrefs.registerOnSharedPreferenceChangeListener(prefListener);

        return mView;
    }

    @Override
    public void onDestroyView() {
        // Removed before the view is destroyed, so later preference changes no longer touch this
        // layout.
        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .unregisterOnSharedPreferenceChangeListener(prefListener);
        super.onDestroyView();
    }

    /**
     * Sets the four results and the header to placeholders.
     */
    private void ClearResults() {
        TextView v;
        v = (TextView) mView.findViewById(R.id.calculator_loop_section_a);
        v.setText("-");
        v = (TextView) mView.findViewById(R.id.calculator_loop_section_b);
        v.setText("-");
        v = (TextView) mView.findViewById(R.id.calculator_loop_section_c);
        v.setText("-");
        v = (TextView) mView.findViewById(R.id.calculator_loop_section_d);
        v.setText("-");
        TextView header = (TextView) mView.findViewById(R.id.calculator_loop_header);
        header.setText("- MHz");
    }

    private void CalculateResults(String value) {
        // Stays imperial if the preference lookup throws, for example with no attached activity.
        // Any stored value other than exactly "imperial" selects metric.
        String units = "imperial";
        try {
            // Get the unit preference to use to display results
            SharedPreferences sharedPrefs = PreferenceManager
                    .getDefaultSharedPreferences(getActivity());
            units = sharedPrefs.getString(getActivity().getString(R.string.pref_units_key), "imperial");
        } catch (Exception ignore) {}

        Double sectionA;
        Double sectionB;
        Double sectionC;
        Double sectionD;
        TextView header = (TextView) mView.findViewById(R.id.calculator_loop_header);
        try {
            // Convert the measurement given to a double
            sectionA = 251.25 / Double.parseDouble(value);
            // Example for 7.1: A = 251.25 / 7.1 ≈ 35.39, B ≈ 17.69, and C = 335 / 7.1 ≈ 47.18.
            // Non-numeric or empty text throws from parseDouble; 0 yields Infinity without an
            // exception.
            sectionB = sectionA / 2.0;
            sectionC = 335 / Double.parseDouble(value);
            // D repeats A, so those two fields always show the same length.
            sectionD = sectionA;
        } catch (Exception ignore) {
            // On a parse failure every result goes back to "-".
            ClearResults();
            header.setText("- MHz");
            return;
        }
        // Echoes the raw input text rather than the parsed number.
        header.setText(value + " MHz");

        TextView v;
        v = (TextView) mView.findViewById(R.id.calculator_loop_section_a);
        // Each field applies the same units choice read at the start of the method.
        if (units.equals("imperial")) {
            v.setText(Utils.FormatImperial(sectionA));
        } else {
            v.setText(Utils.FormatMetric(sectionA));
        }

        v = (TextView) mView.findViewById(R.id.calculator_loop_section_b);
        if (units.equals("imperial")) {
            v.setText(Utils.FormatImperial(sectionB));
        } else {
            v.setText(Utils.FormatMetric(sectionB));
        }

        v = (TextView) mView.findViewById(R.id.calculator_loop_section_c);
        if (units.equals("imperial")) {
            v.setText(Utils.FormatImperial(sectionC));
        } else {
            v.setText(Utils.FormatMetric(sectionC));
        }

        v = (TextView) mView.findViewById(R.id.calculator_loop_section_d);
        if (units.equals("imperial")) {
            v.setText(Utils.FormatImperial(sectionD));
        } else {
            v.setText(Utils.FormatMetric(sectionD));
        }
    }

}
