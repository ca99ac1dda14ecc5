package com.privito.sdk.listeners;

import android.support.annotation.NonNull;

import com.privito.sdk.banner.BannerAd;
import com.privito.sdk.mediation.ResponseStatus;

/**
 * Stand-in for the Privito SDK's banner listener: told of the banner's load result and its events.
 */
public interface BannerAdCallback {
    void onAdLoaded(@NonNull BannerAd bannerAd);

    void onAdFailed(@NonNull BannerAd bannerAd, @NonNull ResponseStatus status);

    void onAdOpened(@NonNull BannerAd bannerAd);

    void onAdClicked(@NonNull BannerAd bannerAd);

    void onAdClosed(@NonNull BannerAd bannerAd);
}
