package com.sydalio.hamradiocompanion;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import standin.StandInServer;

/**
 * What the tests share: the app's context, the stand-in server, waiting for background work, and a
 * stored callsign, with which MainActivity skips the first-launch login.
 */
final class TestSupport {

    private static HttpServer sServer;

    private TestSupport() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Points the app's address settings at the stand-in server. */
    static void pointAtStandIn(HttpServer server) {
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putString(context().getString(R.string.pref_callook_url_key), base)
                .putString(context().getString(R.string.pref_map_url_key), base + "staticmap?")
                .commit();
    }

    /** The stand-in server, started once for all the tests. */
    static HttpServer standIn() {
        if (sServer == null) {
            try {
                sServer = StandInServer.start(0);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }
        pointAtStandIn(sServer);
        return sServer;
    }

    /** Runs the main looper until the condition holds; background work goes on meanwhile. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Installs an app that handles the action for the scheme, as a maps or mail app would. */
    static void handle(String action, String scheme) {
        ComponentName handler = new ComponentName("org.example.handler", "org.example.handler.Handler");
        ShadowPackageManager packageManager = shadowOf(context().getPackageManager());
        packageManager.addActivityIfNotPresent(handler);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        packageManager.addIntentFilterForActivity(handler, filter);
    }

    static void login() {
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putString(context().getString(R.string.pref_my_callsign_key), "W1XYZ").commit();
    }
}
