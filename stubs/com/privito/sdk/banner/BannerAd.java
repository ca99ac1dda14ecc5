package com.privito.sdk.banner;

/**
 * Stand-in for the Privito SDK's banner ad: a banner that shows nothing, so its activity
 * lifecycle calls do nothing.
 */
public class BannerAd {
    public void onActivityPaused() {
    }

    public void onActivityResumed() {
    }

    public void onActivityDestroyed() {
    }

    public void destroy() {
    }
}
