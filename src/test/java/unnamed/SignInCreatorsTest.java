/*
 * Round-trips sign-in objects through Parcels using the account, options and configuration
 * creators, checking that each value written is read back. The write helpers and SafeParcelWriter
 * put a header and numbered fields into the parcel. rewound resets the position so each creator
 * reads from the start. The last test builds parcels by hand: a field number the reader does not
 * use must be skipped, and a parcel whose header is altered so reading would run past its data
 * must be refused.
 */
package unnamed;

import static org.junit.Assert.*;

import android.accounts.Account;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.GoogleSignInOptionsExtensionParcelable;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInCreatorsTest {
    /**
     * Creators read from the current position, which after writing sits at the end, so it is reset
     * to 0.
     */
    private static Parcel rewound(Parcel p) {
        p.setDataPosition(0);
        return p;
    }

    /** The scope strings, read back through each Scope's parcel form. */
    static List<String> names(List<Scope> scopes) {
        List<String> names = new ArrayList<>();
        for (Scope scope : scopes) {
            Parcel p = Parcel.obtain();
            scope.writeToParcel(p, 0);
            names.add(rewound(p).readString());
        }
        return names;
    }

    @Test
    public void accountRoundTrips() {
        ArrayList<Scope> scopes = new ArrayList<>(Arrays.asList(new Scope("email"), new Scope("profile")));
        GoogleSignInAccount in = new GoogleSignInAccount(3, "id", null, "e@x", "Name", Uri.parse("http://h/p.png"), "code", 99L, "obf", scopes, "Given", "Family");
        Parcel p = Parcel.obtain();
        GoogleSignInAccountCreator.writeAccount(in, p, 0);
        GoogleSignInAccount out = (GoogleSignInAccount) new GoogleSignInAccountCreator().createFromParcel(rewound(p));
        assertEquals(3, out.versionCode);
        // Eight string values, including a null, are checked as one list so their order is part of
        // the check.
        assertEquals(Arrays.asList("id", null, "e@x", "Name", "code", "obf", "Given", "Family"), Arrays.asList(out.a(), out.b(), out.c(), out.d(), out.h(), out.j(), out.e(), out.f()));
        // Compared against the input's own value rather than a literal.
        assertEquals(in.g(), out.g());
        assertEquals(99L, out.i());
        assertEquals(Arrays.asList("email", "profile"), names(out.grantedScopes));
        // Reading must stop exactly at the end of the written data, so nothing was left unread or
        // read twice.
        assertEquals(p.dataSize(), p.dataPosition());
    }

    @Test
    public void optionsRoundTripWithTheirExtensions() {
        Bundle bundle = new Bundle();
        bundle.putString("k", "v");
        // One extension built with 1, 7 and a bundle holding k=v; the bundle must survive being
        // nested inside the options.
        ArrayList<GoogleSignInOptionsExtensionParcelable> extensions = new ArrayList<>(Arrays.asList(new GoogleSignInOptionsExtensionParcelable(1, 7, bundle)));
        Account account = new Account("e@x", "com.example");
        GoogleSignInOptions in = new GoogleSignInOptions(2, new ArrayList<>(Arrays.asList(new Scope("email"))), account, true, false, true, "server", "host", extensions);
        Parcel p = Parcel.obtain();
        GoogleSignInOptionsCreator.writeOptions(in, p, 0);
        GoogleSignInOptions out = (GoogleSignInOptions) new GoogleSignInOptionsCreator().createFromParcel(rewound(p));
        assertEquals(2, out.versionCode);
        assertEquals(Arrays.asList("email"), names(out.a()));
        assertEquals(account, out.b());
        // The booleans true, false, true and the strings server and host passed in must come back
        // through these accessors in this order.
        assertEquals(Arrays.asList(true, false, true, "server", "host"), Arrays.asList(out.c(), out.d(), out.e(), out.f(), out.g()));
        GoogleSignInOptionsExtensionParcelable ext = out.h().get(0);
        assertEquals(1, ext.versionCode);
        assertEquals(7, ext.a());
        assertEquals("v", ext.b().getString("k"));
    }

    @Test
    public void unknownFieldsAreSkippedAndOverreadIsRefused() {
        Parcel p = Parcel.obtain();
        // Field 40 is one the creator does not read; it must be skipped by its length so field 2
        // after it still reads as 5.
        int start = SafeParcelWriter.beginObjectHeader(p);
        SafeParcelWriter.writeString(p, 40, "future", false);
        SafeParcelWriter.writeInt(p, 2, 5);
        SafeParcelWriter.finishObjectHeader(p, start);
        Parcelable.Creator creator = new SignInConfigurationCreator();
        GoogleSignInOptionsExtensionParcelable out = (GoogleSignInOptionsExtensionParcelable) creator.createFromParcel(rewound(p));
        assertEquals(5, out.a());
        // A field absent from the parcel stays null.
        assertNull(out.b());

        Parcel bad = Parcel.obtain();
        start = SafeParcelWriter.beginObjectHeader(bad);
        SafeParcelWriter.writeInt(bad, 1, 4);
        SafeParcelWriter.finishObjectHeader(bad, start);
        // Overwrites the int at byte offset 4 of the finished header with 4; the creator must then
        // throw ParseException instead of reading past the data.
        bad.setDataPosition(4);
        bad.writeInt(4);
        assertThrows(SafeParcelReader.ParseException.class, () -> creator.createFromParcel(rewound(bad)));
    }
}
