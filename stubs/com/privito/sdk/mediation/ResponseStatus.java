package com.privito.sdk.mediation;

/**
 * Stand-in for the Privito SDK's ad response status: the stand-in only ever answers that there is
 * no ad.
 */
public enum ResponseStatus {
    NO_AD
}
