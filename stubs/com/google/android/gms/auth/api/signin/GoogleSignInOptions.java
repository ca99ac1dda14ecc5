package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

import com.google.android.gms.auth.api.signin.internal.GoogleSignInOptionsExtensionParcelable;
import com.google.android.gms.common.api.Scope;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Google Play services' GoogleSignInOptions: a plain holder of the nine values that the
 * app's GoogleSignInOptionsCreator writes and reads (safe-parcel ids 1 to 9: an int, a list of
 * Scope, an Account, three booleans, two strings, a list of GoogleSignInOptionsExtensionParcelable).
 * a(json) reads a JSON object whose keys are those same ids ("1" to "8"; scopes as an array of
 * strings, the account as an object with "name" and "type"); the extension list has no JSON form
 * and stays null, as does any missing value.
 */
public class GoogleSignInOptions {
    public final int versionCode;
    private final List<Scope> scopes;
    private final Account account;
    private final boolean idTokenRequested;
    private final boolean serverAuthCodeRequested;
    private final boolean forceCodeForRefreshToken;
    private final String serverClientId;
    private final String hostedDomain;
    private final List<GoogleSignInOptionsExtensionParcelable> extensions;

    /**
     * Unlike Play services' GoogleSignInOptions, which is Parcelable and overrides equals and
     * hashCode, this stub is neither, so two options with equal values compare unequal.
     */
    public GoogleSignInOptions(int versionCode, List<Scope> scopes, Account account, boolean idTokenRequested, boolean serverAuthCodeRequested, boolean forceCodeForRefreshToken, String serverClientId, String hostedDomain, List<GoogleSignInOptionsExtensionParcelable> extensions) {
        this.versionCode = versionCode;
        this.scopes = scopes;
        this.account = account;
        this.idTokenRequested = idTokenRequested;
        this.serverAuthCodeRequested = serverAuthCodeRequested;
        this.forceCodeForRefreshToken = forceCodeForRefreshToken;
        this.serverClientId = serverClientId;
        this.hostedDomain = hostedDomain;
        this.extensions = extensions;
    }

    public static GoogleSignInOptions a(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        JSONObject account = o.optJSONObject("3");
        return new GoogleSignInOptions(o.optInt("1"), GoogleSignInAccount.scopes(o, "2"), account == null ? null : new Account(account.getString("name"), account.getString("type")), o.optBoolean("4"), o.optBoolean("5"), o.optBoolean("6"), GoogleSignInAccount.text(o, "7"), GoogleSignInAccount.text(o, "8"), null);
    }

    public List<Scope> a() {
        return scopes;
    }

    public Account b() {
        return account;
    }

    public boolean c() {
        return idTokenRequested;
    }

    public boolean d() {
        return serverAuthCodeRequested;
    }

    public boolean e() {
        return forceCodeForRefreshToken;
    }

    public String f() {
        return serverClientId;
    }

    public String g() {
        return hostedDomain;
    }

    public List<GoogleSignInOptionsExtensionParcelable> h() {
        return extensions;
    }
}
