/*
 * Checks that SignInStore gives null for both the default account and the default options when
 * nothing is stored. It then stores an account and options as JSON under a default id and reads
 * them back. Finally it checks that options whose JSON no longer parses come back as null.
 */
package unnamed;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignInStoreTest {
    @Test
    public void readsTheDefaultAccountAndOptionsAndNullWhenNoneOrBroken() {
        Context context = RuntimeEnvironment.getApplication();
        SignInStore store = new SignInStore(context);
        assertNull(store.getDefaultAccount());
        assertNull(store.getDefaultOptions());

        // The test depends on SignInStore reading this preferences file, a default id key, and
        // account and options keys that end with that id (here "42").
        SharedPreferences prefs = context.getSharedPreferences("com.google.android.gms.signin", 0);
        // The numeric JSON keys follow the stub's constructor order: "2" id, "4" email, "6" photo
        // Uri, "8" expiry, "10" scope strings.
        prefs.edit().putString("defaultGoogleSignInAccount", "42")
                .putString("googleSignInAccount:42", "{\"1\":3,\"2\":\"id\",\"4\":\"e@x\",\"6\":\"http://h/p.png\",\"8\":99,\"10\":[\"email\"]}")
                .putString("googleSignInOptions:42", "{\"1\":2,\"2\":[\"email\"],\"3\":{\"name\":\"e@x\",\"type\":\"t\"},\"5\":true}").commit();
        GoogleSignInAccount account = store.getDefaultAccount();
        assertEquals("id", account.a());
        assertEquals("e@x", account.c());
        assertEquals(Uri.parse("http://h/p.png"), account.g());
        assertEquals(99L, account.i());
        assertEquals(Collections.singletonList("email"), SignInCreatorsTest.names(account.grantedScopes));
        GoogleSignInOptions options = store.getDefaultOptions();
        // b() is the Account built from key "3", and d() is the boolean stored under key "5".
        assertEquals("e@x", options.b().name);
        assertTrue(options.d());

        // Only the options entry is broken, so this null shows that a parse failure is turned into
        // null rather than thrown.
        prefs.edit().putString("googleSignInOptions:42", "{broken").commit();
        assertNull(store.getDefaultOptions());
    }
}
