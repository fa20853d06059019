/*
 * Converts a length in feet into a display string in metric or imperial units, picking the larger
 * or smaller unit by size.
 */
package com.sydalio.hamradiocompanion;

public class Utils {

    public static String FormatMetric(double length_in_feet) {
        String resultString;

        // One foot is 0.3048 m. Above 1 m the result is in meters, otherwise in cm: 2 ft gives
        // 0.6096 m, so "60.9600 cm".
        double length_in_meter = length_in_feet * 0.3048d;

        if(length_in_meter > 1.0d) {
            resultString = String.format("%.4f meters", length_in_meter);
        } else {
            double length_in_cm = length_in_meter * 100.0d;
            resultString = String.format("%.4f cm", length_in_cm);
        }
        return resultString;
    }

    public static String FormatImperial(double length_in_feet) {
        String resultString;

        double length_in_inches = length_in_feet * 12.0d;

        // Above 1 ft the result splits into whole feet and leftover inches: 2.5 ft gives 30 in, so
        // "2 ft, 6.00 inches". Exactly 1 ft gives "12.00 inches".
        if(length_in_feet > 1.0d) {
            double inches = length_in_inches % 12.0d;
            double feet = Math.floor(length_in_inches / 12.0d);
            resultString = String.format("%.0f ft, %.2f inches", feet, inches);
        } else {
            resultString = String.format("%.2f inches", length_in_inches);
        }

        return resultString;
    }
}
