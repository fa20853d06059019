package com.sydalio.hamradiocompanion;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Hosts EntryFragment for a new entry, or for the entry whose URI is the intent's data.
 */
public class EntryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            arguments.putParcelable(EntryFragment.ENTRY_URI, getIntent().getData());

            EntryFragment fragment = new EntryFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment)
                    .commit();
        }
    }
}
