/*
 * Computes vertical antenna element lengths from a frequency typed in MHz and shows them in six
 * result fields plus a header. Both the button handler and a preference-change listener pass the
 * current text to CalculateResults. That method reads the units preference, divides fixed
 * constants by the frequency and formats each length through Utils as imperial or metric.
 * ClearResults resets every field to a dash and is the fallback whenever parsing fails. mView is
 * set in onCreateView before either method runs, and the listener registered there is unregistered
 * in onDestroyView.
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

public class CalcVerticalFragment extends Fragment {
    private EditText verticalValue;
    // SharedPreferences only keeps a weak reference to its listeners
    private SharedPreferences.OnSharedPreferenceChangeListener prefListener;
    
    /**
     * Root of the inflated layout; ClearResults and CalculateResults look up every field through
     * it, so neither may run before onCreateView assigns it.
     */
    protected View mView;
    
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_calc_vertical, container, false);
        
        verticalValue = (EditText) mView.findViewById(R.id.calculator_vertical_value);
        
        // Clear all of the result values
        ClearResults(); 

        // Load Advertisement
        AdLayout adView = (AdLayout)getActivity().findViewById(R.id.adview);
        // The ad view is looked up in the hosting activity, not in mView, so the activity layout
        // must contain R.id.adview; the request enables geolocation targeting.
        AdTargetingOptions adOptions = new AdTargetingOptions().enableGeoLocation(true);
        adView.loadAd(adOptions);
        
        Button button = (Button) mView.findViewById(R.id.calculator_vertical_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String value = verticalValue.getText().toString();
                try {
                    // Parse failures are already handled inside CalculateResults; this catch
                    // covers anything else thrown while updating the fields and falls back to
                    // blank results.
                    CalculateResults(value);
                } catch (Exception e) {
                    ClearResults();
                };
            }
        });
        
        // This will detect a change in a shared preference setting
        // and update the calculations accordingly.
        prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                // Only a change to the key literally named "units" triggers a recalculation from
                // the current field text; empty or non-numeric text makes CalculateResults clear
                // the results instead.
                if (key.equals("units"))
                {
                    CalculateResults(verticalValue.getText().toString());
                }
            }
        };

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Registered here so that a units change made elsewhere re-renders the lengths while this
        // view exists.
        sharedPrefs.registerOnSharedPreferenceChangeListener(prefListener);
        
        return mView;
    }
    
    @Override
    public void onDestroyView() {
        // Unregistering before super stops the listener, which touches fields found through mView,
        // from firing after the view is torn down.
        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .unregisterOnSharedPreferenceChangeListener(prefListener);
        super.onDestroyView();
    }

    /**
     * Called at creation so the fields start blank, and again whenever the input cannot be parsed;
     * each result shows "-" and the header shows "- MHz".
     */
    private void ClearResults()
    {
        // Reset every result to a placeholder
        TextView result = (TextView) mView.findViewById(R.id.calculator_vertical_quarter);
        result.setText("-");
        result = (TextView) mView.findViewById(R.id.calculator_vertical_half);
        result.setText("-");
        result = (TextView) mView.findViewById(R.id.calculator_vertical_five_eights);
        result.setText("-");
        result = (TextView) mView.findViewById(R.id.calculator_vertical_three_quarter);
        result.setText("-");
        result = (TextView) mView.findViewById(R.id.calculator_vertical_full);
        result.setText("-");
        result = (TextView) mView.findViewById(R.id.calculator_vertical_radial);
        result.setText("-");
        result = (TextView) mView.findViewById(R.id.calculator_vertical_header);
        result.setText("- MHz");
    }
    
    private void CalculateResults(String value) {
        // Stays "imperial" if the preference lookup throws or has no value; any stored value other
        // than exactly "imperial" selects metric formatting below.
        String units = "imperial";
        
        // Check for the units preference
        try {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            units = sharedPrefs.getString(getActivity().getString(R.string.pref_units_key), "imperial");
        } catch (Exception e) { };
        
        // Vertical Antenna Length = 234 / f(MHz)
        // 1/4 wavelength vertical with full size counterpoise = 1/4 wavelength dipole
        // 1/2 wavelength vertical with full size counterpoise = full wavelength dipole
        // 5/8 wavelength vertical without counterpoise
        // Full-size radial system = 1/4 wavelength
        TextView header = (TextView) mView.findViewById(R.id.calculator_vertical_header);
        
        Double sectionA, sectionB, sectionC, sectionD, sectionE, sectionF;
        
        // Each length is a multiple of 234 divided by the frequency: 468, 585, 702 and 936 are 2,
        // 2.5, 3 and 4 times 234. For "14.2", sectionA is about 16.48 and sectionE about 65.92. An
        // empty or non-numeric string makes parseDouble throw, which lands in the catch below.
        try {
            sectionA = 234.0 / Double.parseDouble(value);
            sectionB = 468 / Double.parseDouble(value);
            sectionC = 585 / Double.parseDouble(value);
            sectionD = 702 / Double.parseDouble(value);
            sectionE = 936 / Double.parseDouble(value);
            // The radial length reuses the quarter-wave value, matching the rule in the comment
            // above.
            sectionF = sectionA;
        }
        catch (Exception ex) {
            ClearResults();
            header.setText("- MHz");
            return;
        };
        
        // The header echoes the raw input text, not the parsed number, so "14.20" displays as
        // "14.20 MHz".
        header.setText(value + " MHz");
        TextView result = (TextView) mView.findViewById(R.id.calculator_vertical_quarter);
        // The same units test is repeated for each of the six fields; each value goes unchanged to
        // Utils.FormatImperial or Utils.FormatMetric.
        if (units.equals("imperial"))
        {
            result.setText(Utils.FormatImperial(sectionA));     
        }
        else
        {
            result.setText(Utils.FormatMetric(sectionA));
        }
        result = (TextView) mView.findViewById(R.id.calculator_vertical_half);
        if (units.equals("imperial"))
        {
            result.setText(Utils.FormatImperial(sectionB));
        }
        else
        {
            result.setText(Utils.FormatMetric(sectionB));
        }
        result = (TextView) mView.findViewById(R.id.calculator_vertical_five_eights);
        if (units.equals("imperial"))
        {
            result.setText(Utils.FormatImperial(sectionC));
        }
        else
        {
            result.setText(Utils.FormatMetric(sectionC));
        }
        result = (TextView) mView.findViewById(R.id.calculator_vertical_three_quarter);
        if (units.equals("imperial"))
        {
            result.setText(Utils.FormatImperial(sectionD));
        }
        else
        {
            result.setText(Utils.FormatMetric(sectionD));
        }
        result = (TextView) mView.findViewById(R.id.calculator_vertical_full);
        if (units.equals("imperial"))
        {
            result.setText(Utils.FormatImperial(sectionE));
        }
        else
        {
            result.setText(Utils.FormatMetric(sectionE));
        }
        result = (TextView) mView.findViewById(R.id.calculator_vertical_radial);
        if (units.equals("imperial"))
        {
            result.setText(Utils.FormatImperial(sectionF));
        }
        else
        {
            result.setText(Utils.FormatMetric(sectionF));
        }
    }
}
