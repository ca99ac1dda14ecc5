package com.privito.sdk.nativead;

import android.view.View;

/**
 * Stand-in for the Privito SDK's native ad: never ready, so it renders no view.
 */
public class NativeAd {
    public boolean isReady() {
        return false;
    }

    public void onActivityResumed() {
    }

    public View renderAdView() {
        return null;
    }
}
