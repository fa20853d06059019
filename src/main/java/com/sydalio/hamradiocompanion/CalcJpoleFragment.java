/*
 * Computes four J-pole section lengths from a frequency in MHz entered by the user. Each length is
 * a constant divided by that frequency, and each is shown through the Utils imperial or metric
 * formatter. The button triggers CalculateResults, and a listener registered in onCreateView and
 * removed in onDestroyView repeats it when the units preference changes. ClearResults puts every
 * field back to "-".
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

public class CalcJpoleFragment extends Fragment {

    /*
     * CLASS MEMBERS
     */
    // member variables
    protected View mView;
    /**
     * Frequency text field, read on each button press and on each units change.
     */
    private EditText jPoleValue;
    // SharedPreferences only keeps a weak reference to its listeners
    private SharedPreferences.OnSharedPreferenceChangeListener prefListener;

    /**
     * mView is assigned first because ClearResults and every lookup below depend on it.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout and get the view from the layout
        mView = inflater.inflate(R.layout.fragment_calc_jpole, container, false);

        /*
         * Bind references to controls
         */
        jPoleValue = (EditText) mView.findViewById(R.id.calculator_jpole_value);

        // Initialize the view
        ClearResults();

        // Create an ad and load it
        final AdLayout adView = (AdLayout) getActivity().findViewById(R.id.adview);
        AdTargetingOptions adOptions = (new AdTargetingOptions())
                .enableGeoLocation(true);
        adView.loadAd(adOptions);

        Button button = (Button) mView.findViewById(R.id.calculator_jpole_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String value = jPoleValue.getText().toString();
                try {
                    // CalculateResults catches parse errors itself; this catch covers anything
                    // else it throws.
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
                        // Reacts only to the literal key "units".
                        if (key.equals("units")) {
                            CalculateResults(jPoleValue.getText().toString());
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
        // Removed here so that a units change after the view is destroyed no longer reaches
        // CalculateResults.
        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .unregisterOnSharedPreferenceChangeListener(prefListener);
        super.onDestroyView();
    }

    /**
     * Placeholder state, shown before any calculation and after invalid input.
     */
    private void ClearResults() {
        TextView v;
        v = (TextView) mView.findViewById(R.id.calculator_jpole_section_a);
        v.setText("-");
        v = (TextView) mView.findViewById(R.id.calculator_jpole_section_b);
        v.setText("-");
        v = (TextView) mView.findViewById(R.id.calculator_jpole_section_c);
        v.setText("-");
        v = (TextView) mView.findViewById(R.id.calculator_jpole_section_d);
        v.setText("-");
        TextView header = (TextView) mView.findViewById(R.id.calculator_jpole_header);
        header.setText("- MHz");
    }

    private void CalculateResults(String value) {
        // Stays imperial if the lookup throws, such as when the fragment has no activity. Any
        // stored value other than exactly "imperial" selects metric.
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
        TextView header = (TextView) mView.findViewById(R.id.calculator_jpole_header);
        try {
            // Convert the measurement given to a double
            sectionA = 705 / Double.parseDouble(value);
            // Each line parses the text again, and the first failure skips the rest. The integer
            // constants are promoted to double, so no integer division happens. Example for 146: A
            // = 705 / 146 ≈ 4.829, B = 234 / 146 ≈ 1.603, C = 23 / 146 ≈ 0.158, D = 22 / 146 ≈
            // 0.151. A zero frequency yields Infinity rather than an exception.
            sectionB = 234 / Double.parseDouble(value);
            sectionC = 23 / Double.parseDouble(value);
            sectionD = 22 / Double.parseDouble(value);
        } catch (Exception ignore) {
            // On a parse failure every result goes back to "-".
            ClearResults();
            header.setText("- MHz");
            return;
        }
        // Echoes the raw input text, not the parsed value.
        header.setText(value + " MHz");

        TextView v;
        v = (TextView) mView.findViewById(R.id.calculator_jpole_section_a);
        // All four fields use the units choice read at the top of the method.
        if (units.equals("imperial")) {
            v.setText(Utils.FormatImperial(sectionA));
        } else {
            v.setText(Utils.FormatMetric(sectionA));
        }

        v = (TextView) mView.findViewById(R.id.calculator_jpole_section_b);
        if (units.equals("imperial")) {
            v.setText(Utils.FormatImperial(sectionB));
        } else {
            v.setText(Utils.FormatMetric(sectionB));
        }

        v = (TextView) mView.findViewById(R.id.calculator_jpole_section_c);
        if (units.equals("imperial")) {
            v.setText(Utils.FormatImperial(sectionC));
        } else {
            v.setText(Utils.FormatMetric(sectionC));
        }

        v = (TextView) mView.findViewById(R.id.calculator_jpole_section_d);
        if (units.equals("imperial")) {
            v.setText(Utils.FormatImperial(sectionD));
        } else {
            v.setText(Utils.FormatMetric(sectionD));
        }
    }

}
