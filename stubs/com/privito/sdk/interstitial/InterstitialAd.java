package com.privito.sdk.interstitial;

/**
 * Stand-in for the Privito SDK's interstitial ad: an ad that never shows, so its activity
 * lifecycle calls do nothing.
 */
public class InterstitialAd {
    public void onActivityPaused() {
    }

    public void onActivityResumed() {
    }

    public void onActivityDestroyed() {
    }
}
