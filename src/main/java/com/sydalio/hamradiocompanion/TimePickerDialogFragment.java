/*
 * Shows a 24-hour TimePickerDialog preset to the current time and sends the chosen time to the
 * fragment given by setFragmentCallback. That fragment must implement
 * TimePickerDialog.OnTimeSetListener and be set before the dialog is created.
 */
package com.sydalio.hamradiocompanion;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import java.util.Calendar;

public class TimePickerDialogFragment extends DialogFragment {

    private Fragment mFragment;

    public void setFragmentCallback(Fragment fragment){
        mFragment = fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        final Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        // Create a new instance of TimePickerDialog and return it
        return new TimePickerDialog(getActivity(), (TimePickerDialog.OnTimeSetListener)mFragment, hour, minute,
                true);
    }
}
