package com.google.android.gms.auth.api.signin.internal;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import unnamed.SignInConfigurationCreator;

/**
 * Stand-in for Google Play services' GoogleSignInOptionsExtensionParcelable, the sign-in options
 * extension: a parcelable holder of a version, a type and a Bundle. It is written and read through
 * the app's SignInConfigurationCreator (safe-parcel ids 1 to 3).
 */
public class GoogleSignInOptionsExtensionParcelable implements Parcelable {
    @SuppressWarnings("unchecked")
    public static final Parcelable.Creator<GoogleSignInOptionsExtensionParcelable> CREATOR = new SignInConfigurationCreator();

    public final int versionCode;
    private final int type;
    private final Bundle bundle;

    public GoogleSignInOptionsExtensionParcelable(int versionCode, int type, Bundle bundle) {
        this.versionCode = versionCode;
        this.type = type;
        this.bundle = bundle;
    }

    public int a() {
        return type;
    }

    public Bundle b() {
        return bundle;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        SignInConfigurationCreator.writeConfig(this, dest, flags);
    }
}
