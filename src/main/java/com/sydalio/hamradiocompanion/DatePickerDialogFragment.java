package com.sydalio.hamradiocompanion;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import java.util.Calendar;

/**
 * A date picker dialog that reports the chosen date to the fragment given through
 * setFragmentCallback.
 */
public class DatePickerDialogFragment extends DialogFragment {

    private Fragment mFragment;

    public void setFragmentCallback(Fragment fragment){
        mFragment = fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        // The picker starts at today's local date. mFragment must implement OnDateSetListener, or
        // the cast fails when the dialog is created.
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and return it
        return new DatePickerDialog(getActivity(), (DatePickerDialog.OnDateSetListener)mFragment, year, month,
                day);
    }
}
