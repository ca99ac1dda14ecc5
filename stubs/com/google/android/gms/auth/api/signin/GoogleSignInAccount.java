package com.google.android.gms.auth.api.signin;

import android.net.Uri;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Google Play services' GoogleSignInAccount: a plain holder of the twelve values that
 * the app's GoogleSignInAccountCreator writes and reads (safe-parcel ids 1 to 12: an int, strings,
 * a Uri at 6, a long at 8, a list of Scope at 10). a(json) reads a JSON object whose keys are those
 * same ids ("1" to "12"; the Uri as a string, the scopes as an array of strings); a missing key
 * leaves its value 0 or null.
 */
public class GoogleSignInAccount {
    public final int versionCode;
    public final List<Scope> grantedScopes;
    private final String id;
    private final String idToken;
    private final String email;
    private final String displayName;
    private final Uri photoUrl;
    private final String serverAuthCode;
    private final long expirationTimeSecs;
    private final String obfuscatedIdentifier;
    private final String givenName;
    private final String familyName;

    /**
     * Unlike Play services' GoogleSignInAccount, which is Parcelable and overrides equals, this
     * stub is neither, so two accounts with the same values compare by identity.
     */
    public GoogleSignInAccount(int versionCode, String id, String idToken, String email, String displayName, Uri photoUrl, String serverAuthCode, long expirationTimeSecs, String obfuscatedIdentifier, List<Scope> grantedScopes, String givenName, String familyName) {
        this.versionCode = versionCode;
        this.id = id;
        this.idToken = idToken;
        this.email = email;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
        this.serverAuthCode = serverAuthCode;
        this.expirationTimeSecs = expirationTimeSecs;
        this.obfuscatedIdentifier = obfuscatedIdentifier;
        this.grantedScopes = grantedScopes;
        this.givenName = givenName;
        this.familyName = familyName;
    }

    public static GoogleSignInAccount a(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        String uri = text(o, "6");
        return new GoogleSignInAccount(o.optInt("1"), text(o, "2"), text(o, "3"), text(o, "4"), text(o, "5"), uri == null ? null : Uri.parse(uri), text(o, "7"), o.optLong("8"), text(o, "9"), scopes(o, "10"), text(o, "11"), text(o, "12"));
    }

    static String text(JSONObject o, String key) throws JSONException {
        return o.isNull(key) ? null : o.getString(key);
    }

    /** The scopes of a JSON array of their strings, or null without one. */
    static ArrayList<Scope> scopes(JSONObject o, String key) throws JSONException {
        JSONArray array = o.optJSONArray(key);
        if (array == null) {
            return null;
        }
        ArrayList<Scope> scopes = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            scopes.add(new Scope(array.getString(i)));
        }
        return scopes;
    }

    public String a() {
        return id;
    }

    public String b() {
        return idToken;
    }

    public String c() {
        return email;
    }

    public String d() {
        return displayName;
    }

    public String e() {
        return givenName;
    }

    public String f() {
        return familyName;
    }

    public Uri g() {
        return photoUrl;
    }

    public String h() {
        return serverAuthCode;
    }

    public long i() {
        return expirationTimeSecs;
    }

    public String j() {
        return obfuscatedIdentifier;
    }
}
