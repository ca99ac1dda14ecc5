package com.google.android.gms.common.internal;

/**
 * Stand-in for the Play services argument checks that SignInStore and GmsDialogFragment call:
 * each returns its argument, or throws NullPointerException when it is null.
 */
public final class Preconditions {
    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException("null reference");
        }
        return reference;
    }

    public static <T> T checkNotNull(T reference, Object errorMessage) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(errorMessage));
        }
        return reference;
    }
}
