// Stand-in for the Amazon mobile ads SDK, which no package registry here serves: an ad service is
// not rebuilt. It keeps the calls the app makes and shows no ads.
package com.amazon.device.ads;

public final class AdRegistration {

    private AdRegistration() {
    }

    public static void setAppKey(String key) {
    }
}
