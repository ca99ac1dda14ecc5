package com.privito.sdk.banner;

import android.app.Activity;
import android.view.ViewGroup;

import com.privito.sdk.listeners.BannerAdCallback;
import com.privito.sdk.mediation.BannerSize;
import com.privito.sdk.mediation.ResponseStatus;

/**
 * Stand-in for the Privito SDK's banner loader: it loads no ad. The container is left untouched
 * and the callback is answered at once with a failure.
 */
public class BannerAdPool {
    public static BannerAd load(Activity activity, String placementId, ViewGroup container, BannerSize size, BannerAdCallback callback) {
        BannerAd bannerAd = new BannerAd();
        callback.onAdFailed(bannerAd, ResponseStatus.NO_AD);
        return bannerAd;
    }
}
