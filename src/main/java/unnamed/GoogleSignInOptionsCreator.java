/*
 * Converts GoogleSignInOptions to and from the SafeParcel id-tagged layout. writeOptions emits ids
 * 1 to 9 inside an object header, and readFromParcel reads field headers until the object's end,
 * assigning each value by id before calling the nine-argument constructor. The Creator methods
 * createFromParcel and newArray just forward to the typed variants.
 */
package unnamed;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.GoogleSignInOptionsExtensionParcelable;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import java.util.ArrayList;

public class GoogleSignInOptionsCreator implements Parcelable.Creator {
    public GoogleSignInOptionsCreator() {
    }

    /**
     * Ids 1 to 9 must match readFromParcel. Id 3 is an Account, 4 to 6 are booleans and 9 is a
     * list read back with GoogleSignInOptionsExtensionParcelable.CREATOR.
     */
    public static void writeOptions(GoogleSignInOptions options, Parcel dest, int flags) {
        // The start position is handed to finishObjectHeader after the last field so that the
        // header can record the object's size.
        int headerStart = SafeParcelWriter.beginObjectHeader(dest);
        SafeParcelWriter.writeInt(dest, 1, options.versionCode);
        // Id 2 is the Scope list; readFromParcel rebuilds it with Scope.CREATOR, so the elements
        // written here must be Scope.
        SafeParcelWriter.writeTypedList(dest, 2, options.a(), false);
        SafeParcelWriter.writeParcelable(dest, 3, options.b(), flags, false);
        SafeParcelWriter.writeBoolean(dest, 4, options.c());
        SafeParcelWriter.writeBoolean(dest, 5, options.d());
        SafeParcelWriter.writeBoolean(dest, 6, options.e());
        SafeParcelWriter.writeString(dest, 7, options.f(), false);
        SafeParcelWriter.writeString(dest, 8, options.g(), false);
        SafeParcelWriter.writeTypedList(dest, 9, options.h(), false);
        SafeParcelWriter.finishObjectHeader(dest, headerStart);
    }

    public GoogleSignInOptions readFromParcel(Parcel in) {
        // Missing ids leave these defaults: a parcel with only id 1 gives null scopes, account,
        // strings and configs, and false for all three flags.
        ArrayList configs = null;
        String text8 = null;
        String text7 = null;
        boolean flag6 = false;
        boolean flag5 = false;
        boolean flag4 = false;
        Account account = null;
        ArrayList scopes = null;
        // validateObjectHeader returns the absolute position where this object's fields stop,
        // which is the loop bound below.
        int end = SafeParcelReader.validateObjectHeader(in);
        int intField1 = 0;

        while(in.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(in);
            switch (SafeParcelReader.getFieldId(header)) {
            case 1:
                intField1 = SafeParcelReader.readInt(in, header);
                break;
            case 2:
                scopes = SafeParcelReader.createTypedList(in, header, Scope.CREATOR);
                break;
            case 3:
                account = SafeParcelReader.createParcelable(in, header, Account.CREATOR);
                break;
            case 4:
                flag4 = SafeParcelReader.readBoolean(in, header);
                break;
            case 5:
                flag5 = SafeParcelReader.readBoolean(in, header);
                break;
            case 6:
                flag6 = SafeParcelReader.readBoolean(in, header);
                break;
            case 7:
                text7 = SafeParcelReader.createString(in, header);
                break;
            case 8:
                text8 = SafeParcelReader.createString(in, header);
                break;
            case 9:
                // Elements are rebuilt with GoogleSignInOptionsExtensionParcelable.CREATOR, whose
                // reader expects ids 1 to 3.
                configs = SafeParcelReader.createTypedList(in, header, GoogleSignInOptionsExtensionParcelable.CREATOR);
                break;
            default:
                // Unrecognized ids are skipped by length instead of failing the read.
                SafeParcelReader.skipUnknownField(in, header);
            }
        }

        // A position past end means a field overran the object's declared size, so parsing fails
        // with ParseException.
        if (in.dataPosition() != end) {
            throw new SafeParcelReader.ParseException("Overread allowed size end=" + end, in);
        } else {
            // Arguments are passed in id order 1 to 9, not in the order the locals were declared.
            return new GoogleSignInOptions(intField1, scopes, account, flag4, flag5, flag6, text7, text8, configs);
        }
    }

    public GoogleSignInOptions[] newOptionsArray(int size) {
        return new GoogleSignInOptions[size];
    }

    @Override
    public Object createFromParcel(Parcel in) {
        return this.readFromParcel(in);
    }

    @Override
    public Object[] newArray(int size) {
        return this.newOptionsArray(size);
    }
}
