// Stand-in for the Amazon mobile ads SDK (see AdRegistration): targeting options that no ad uses.
package com.amazon.device.ads;

public class AdTargetingOptions {

    public AdTargetingOptions enableGeoLocation(boolean enable) {
        return this;
    }
}
