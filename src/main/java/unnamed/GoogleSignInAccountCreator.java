/*
 * Converts GoogleSignInAccount to and from a SafeParcel layout, where each value is stored under a
 * numeric field id inside a size-prefixed object header. writeAccount emits ids 1 to 12 in order.
 * readFromParcel walks field headers until the recorded end and dispatches on id, so field order
 * in the parcel does not matter and absent ids keep their defaults. createFromParcel and newArray
 * only delegate to the typed methods, which lets the class serve as a Parcelable.Creator.
 */
package unnamed;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import java.util.ArrayList;

public class GoogleSignInAccountCreator implements Parcelable.Creator {
    public GoogleSignInAccountCreator() {
    }

    public static void writeAccount(GoogleSignInAccount account, Parcel dest, int flags) {
        // The returned position is passed to finishObjectHeader, which fills in the object's size
        // once all fields are written; the reader relies on that size for its end.
        int headerStart = SafeParcelWriter.beginObjectHeader(dest);
        // Each id here must match the case that reads it back; id 6 is a Uri and id 10 a Scope
        // list, read with Uri.CREATOR and Scope.CREATOR.
        SafeParcelWriter.writeInt(dest, 1, account.versionCode);
        SafeParcelWriter.writeString(dest, 2, account.a(), false);
        SafeParcelWriter.writeString(dest, 3, account.b(), false);
        SafeParcelWriter.writeString(dest, 4, account.c(), false);
        SafeParcelWriter.writeString(dest, 5, account.d(), false);
        SafeParcelWriter.writeParcelable(dest, 6, account.g(), flags, false);
        SafeParcelWriter.writeString(dest, 7, account.h(), false);
        SafeParcelWriter.writeLong(dest, 8, account.i());
        SafeParcelWriter.writeString(dest, 9, account.j(), false);
        SafeParcelWriter.writeTypedList(dest, 10, account.grantedScopes, false);
        SafeParcelWriter.writeString(dest, 11, account.e(), false);
        SafeParcelWriter.writeString(dest, 12, account.f(), false);
        SafeParcelWriter.finishObjectHeader(dest, headerStart);
    }

    public GoogleSignInAccount readFromParcel(Parcel in) {
        int end = SafeParcelReader.validateObjectHeader(in);
        // These are the defaults for fields not present in the parcel: 0, null or 0L. A parcel
        // holding only ids 1 and 2 yields an account with text3 through text12 null, scopes null
        // and longField8 0.
        int intField1 = 0;
        String text2 = null;
        String text3 = null;
        String text4 = null;
        String text5 = null;
        Uri uri = null;
        String text7 = null;
        long longField8 = 0L;
        String text9 = null;
        ArrayList scopes = null;
        String text11 = null;
        String text12 = null;

        while(in.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(in);
            switch (SafeParcelReader.getFieldId(header)) {
            case 1:
                intField1 = SafeParcelReader.readInt(in, header);
                break;
            case 2:
                text2 = SafeParcelReader.createString(in, header);
                break;
            case 3:
                text3 = SafeParcelReader.createString(in, header);
                break;
            case 4:
                text4 = SafeParcelReader.createString(in, header);
                break;
            case 5:
                text5 = SafeParcelReader.createString(in, header);
                break;
            case 6:
                uri = SafeParcelReader.createParcelable(in, header, Uri.CREATOR);
                break;
            case 7:
                text7 = SafeParcelReader.createString(in, header);
                break;
            case 8:
                longField8 = SafeParcelReader.readLong(in, header);
                break;
            case 9:
                text9 = SafeParcelReader.createString(in, header);
                break;
            case 10:
                scopes = SafeParcelReader.createTypedList(in, header, Scope.CREATOR);
                break;
            case 11:
                text11 = SafeParcelReader.createString(in, header);
                break;
            case 12:
                text12 = SafeParcelReader.createString(in, header);
                break;
            default:
                // Unknown ids are skipped by their encoded length, so extra fields do not stop
                // parsing.
                SafeParcelReader.skipUnknownField(in, header);
            }
        }

        // Ending past end means the last field ran beyond the object's declared size, which is
        // reported as a ParseException rather than returning partial data.
        if (in.dataPosition() != end) {
            throw new SafeParcelReader.ParseException("Overread allowed size end=" + end, in);
        } else {
            return new GoogleSignInAccount(intField1, text2, text3, text4, text5, uri, text7, longField8, text9, scopes, text11, text12);
        }
    }

    public GoogleSignInAccount[] newAccountArray(int size) {
        return new GoogleSignInAccount[size];
    }

    @Override
    public Object createFromParcel(Parcel in) {
        return this.readFromParcel(in);
    }

    @Override
    public Object[] newArray(int size) {
        return this.newAccountArray(size);
    }
}
