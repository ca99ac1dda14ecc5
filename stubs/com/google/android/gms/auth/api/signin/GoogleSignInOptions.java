package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

import com.google.android.gms.auth.api.signin.internal.zzg;
import com.google.android.gms.common.api.Scope;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Google Play services' GoogleSignInOptions: a plain holder of the nine values that the
 * app's GoogleSignInOptionsCreator writes and reads (safe-parcel ids 1 to 9: an int, a list of
 * Scope, an Account, three booleans, two strings, a list of zzg). a(json) reads a JSON object whose
 * keys are those same ids ("1" to "8"; scopes as an array of strings, the account as an object with
 * "name" and "type"); the zzg list has no JSON form and stays null, as does any missing value.
 */
public class GoogleSignInOptions {
    public final int g;
    private final List<Scope> scopes;
    private final Account account;
    private final boolean flag4;
    private final boolean flag5;
    private final boolean flag6;
    private final String text7;
    private final String text8;
    private final List<zzg> configs;

    public GoogleSignInOptions(int intField1, List<Scope> scopes, Account account, boolean flag4, boolean flag5, boolean flag6, String text7, String text8, List<zzg> configs) {
        this.g = intField1;
        this.scopes = scopes;
        this.account = account;
        this.flag4 = flag4;
        this.flag5 = flag5;
        this.flag6 = flag6;
        this.text7 = text7;
        this.text8 = text8;
        this.configs = configs;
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
        return flag4;
    }

    public boolean d() {
        return flag5;
    }

    public boolean e() {
        return flag6;
    }

    public String f() {
        return text7;
    }

    public String g() {
        return text8;
    }

    public List<zzg> h() {
        return configs;
    }
}
