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
    public final int b;
    public final List<Scope> c;
    private final String text2;
    private final String text3;
    private final String text4;
    private final String text5;
    private final Uri uri;
    private final String text7;
    private final long longField8;
    private final String text9;
    private final String text11;
    private final String text12;

    public GoogleSignInAccount(int intField1, String text2, String text3, String text4, String text5, Uri uri, String text7, long longField8, String text9, List<Scope> scopes, String text11, String text12) {
        this.b = intField1;
        this.text2 = text2;
        this.text3 = text3;
        this.text4 = text4;
        this.text5 = text5;
        this.uri = uri;
        this.text7 = text7;
        this.longField8 = longField8;
        this.text9 = text9;
        this.c = scopes;
        this.text11 = text11;
        this.text12 = text12;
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
        return text2;
    }

    public String b() {
        return text3;
    }

    public String c() {
        return text4;
    }

    public String d() {
        return text5;
    }

    public String e() {
        return text11;
    }

    public String f() {
        return text12;
    }

    public Uri g() {
        return uri;
    }

    public String h() {
        return text7;
    }

    public long i() {
        return longField8;
    }

    public String j() {
        return text9;
    }
}
