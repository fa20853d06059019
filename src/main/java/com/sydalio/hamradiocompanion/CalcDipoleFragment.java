/*
 * Computes dipole lengths from a frequency in MHz typed by the user. The button passes the text to
 * CalculateResults, which derives a total and a leg length, then a shortened total and leg using a
 * factor picked from the angle spinner. The four results are written through the Utils imperial or
 * metric formatter. A preference listener, registered in onCreateView and removed in
 * onDestroyView, repeats the calculation when the units setting changes. Bad input resets every
 * result to "-" through ClearResults.
 */
package com.sydalio.hamradiocompanion;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdTargetingOptions;

import java.util.ArrayList;
import java.util.List;

public class CalcDipoleFragment extends Fragment {

    /*
     * CLASS MEMBERS
     */
    // member variables
    protected View mView;
    /**
     * Frequency text field, read on each button press and again on each units change.
     */
    private EditText dipoleValue;
    // SharedPreferences only keeps a weak reference to its listeners
    private SharedPreferences.OnSharedPreferenceChangeListener prefListener;
    /**
     * Angle choice. Its labels must match the strings CalculateResults compares against.
     */
    private Spinner mSpinner;

    /**
     * Order matters here. mView must be inflated before ClearResults and the lookups use it, and
     * the spinner must have its adapter before any calculation reads its selection.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout and get the view from the layout
        mView = inflater.inflate(R.layout.fragment_calc_dipole, container, false);

        /*
         * Bind references to controls
         */
        dipoleValue = (EditText) mView.findViewById(R.id.calculator_dipole_value);

        // Initialize the view
        ClearResults();

        // Create an ad and load it
        final AdLayout adView = (AdLayout) getActivity().findViewById(R.id.adview);
        AdTargetingOptions adOptions = (new AdTargetingOptions())
                .enableGeoLocation(true);
        adView.loadAd(adOptions);

        // Get the spinner from the xml.
        mSpinner = (Spinner) mView.findViewById(R.id.calculator_dipole_angle_value);

        // Spinner Drop down elements
        List<String> categories = new ArrayList<String>();
        // Labels use the same "%s°" format that CalculateResults compares with. Changing only one
        // side makes every angle fall back to the 45° multiplier.
        categories.add(String.format("%s°", "45"));
        categories.add(String.format("%s°", "37"));
        categories.add(String.format("%s°", "30"));
        categories.add(String.format("%s°", "22"));

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, categories);

        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        mSpinner.setAdapter(dataAdapter);

        Button button = (Button) mView.findViewById(R.id.calculator_dipole_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CalculateResults handles parse errors itself; this catch resets the view for any
                // other exception it throws.
                String value = dipoleValue.getText().toString();
                try {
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
                        // Only the literal key "units" triggers a recalculation; other preference
                        // changes are ignored.
                        if (key.equals("units")) {
                            CalculateResults(dipoleValue.getText().toString());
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
        // Unregistered before the view is torn down, so a later units change no longer writes into
        // a destroyed layout.
        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .unregisterOnSharedPreferenceChangeListener(prefListener);
        super.onDestroyView();
    }

    /**
     * Resets the four lengths and the header to placeholders. It runs at creation and after a
     * failed calculation.
     */
    private void ClearResults() {
        TextView v;
        v = (TextView) mView.findViewById(R.id.calculator_dipole_total);
        v.setText("-");
        v = (TextView) mView.findViewById(R.id.calculator_dipole_leg);
        v.setText("-");
        v = (TextView) mView.findViewById(R.id.calculator_dipole_v_total);
        v.setText("-");
        v = (TextView) mView.findViewById(R.id.calculator_dipole_v_leg);
        v.setText("-");

        TextView header = (TextView) mView.findViewById(R.id.calculator_dipole_header);
        header.setText("- MHz");
    }

    private void CalculateResults(String value) {
        Double sectionA;
        Double sectionB;
        Double sectionC;
        Double sectionD;
        // Defaults to imperial, and the catch keeps that default if the lookup throws, for example
        // when getActivity returns null. Any stored value other than exactly "imperial" selects
        // metric.
        String units = "imperial";
        try {
            // Get the unit preference to use to display results
            SharedPreferences sharedPrefs = PreferenceManager
                    .getDefaultSharedPreferences(getActivity());
            units = sharedPrefs.getString(getActivity().getString(R.string.pref_units_key), "imperial");
        } catch (Exception ignore) {}

        // calculate the multiplier for the angled sections based on the angle spinner
        String angle = mSpinner.getSelectedItem().toString();
        // 0.05 applies to 45° and to any label not matched below.
        Double multiplier = 0.05;
        if (angle.equals(String.format("%s°", "37"))) {
            multiplier = 0.04;
        } else if (angle.equals(String.format("%s°", "30"))) {
            multiplier = 0.03;
        } else if (angle.equals(String.format("%s°", "22"))) {
            multiplier = 0.02;
        }

        TextView header = (TextView) mView.findViewById(R.id.calculator_dipole_header);
        try {
            // Convert the measurement given to a double
            sectionA = 468 / Double.parseDouble(value);
            // Example for 14.2: sectionA = 468 / 14.2 ≈ 32.96 and sectionB ≈ 16.48. At 45°,
            // sectionC = 32.96 − 32.96 × 0.05 ≈ 31.31 and sectionD ≈ 15.65. Empty or non-numeric
            // text throws from parseDouble and lands in the catch. An input of 0 gives Infinity
            // without an exception.
            sectionB = sectionA / 2;
            sectionC = sectionA - (sectionA * multiplier);
            sectionD = sectionC / 2;
        } catch (Exception ignore) {
            // The header then gets " - MHz" with a leading space, replacing the "- MHz" that
            // ClearResults just wrote.
            ClearResults();
            header.setText(" - MHz");
            return;
        }
        // The header echoes the raw input text, not the parsed number.
        header.setText(value + " MHz");

        TextView v;
        v = (TextView) mView.findViewById(R.id.calculator_dipole_total);
        // Each of the four fields picks its formatter from the same units value read above.
        if (units.equals("imperial")) {
            v.setText(Utils.FormatImperial(sectionA));
        } else {
            v.setText(Utils.FormatMetric(sectionA));
        }
        v = (TextView) mView.findViewById(R.id.calculator_dipole_leg);
        if (units.equals("imperial")) {
            v.setText(Utils.FormatImperial(sectionB));
        } else {
            v.setText(Utils.FormatMetric(sectionB));
        }
        v = (TextView) mView.findViewById(R.id.calculator_dipole_v_total);
        if (units.equals("imperial")) {
            v.setText(Utils.FormatImperial(sectionC));
        } else {
            v.setText(Utils.FormatMetric(sectionC));
        }
        v = (TextView) mView.findViewById(R.id.calculator_dipole_v_leg);
        if (units.equals("imperial")) {
            v.setText(Utils.FormatImperial(sectionD));
        } else {
            v.setText(Utils.FormatMetric(sectionD));
        }
    }

}
