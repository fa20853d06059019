/*
 * On first creation, passes the launching intent's URI to a new DetailFragment through its
 * arguments and adds the fragment to the activity's content view.
 */
package com.sydalio.hamradiocompanion;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Hosts DetailFragment for the entry whose URI is the intent's data.
 */
public class DetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After a recreation the fragment manager restores the existing fragment, so adding
        // another one here would stack a second copy.
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            arguments.putParcelable(DetailFragment.DETAIL_URI, getIntent().getData());

            DetailFragment fragment = new DetailFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment)
                    .commit();
        }
    }
}
