// Stand-in for the Amazon mobile ads SDK (see AdRegistration): a view that layouts can hold and
// that loads no ad, so it takes no room on screen.
package com.amazon.device.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdLayout extends FrameLayout {

    public AdLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean loadAd(AdTargetingOptions options) {
        return false;
    }
}
