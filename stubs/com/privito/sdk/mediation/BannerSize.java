package com.privito.sdk.mediation;

/**
 * Stand-in for the Privito SDK's banner sizes: the one size the app asks for.
 */
public enum BannerSize {
    BANNER_SIZE_320x50
}
