package com.sydalio.hamradiocompanion;

import android.content.Context;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

/**
 * What the tests share: the app's context and a stored callsign, with which MainActivity skips
 * the first-launch login.
 */
final class TestSupport {

    private TestSupport() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static void login() {
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putString(context().getString(R.string.pref_my_callsign_key), "W1XYZ").commit();
    }
}
