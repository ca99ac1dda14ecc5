/*
 * Writes and reads GoogleSignInOptionsExtensionParcelable as a three-field SafeParcel object: id 1
 * holds the version code, id 2 an int from a() and id 3 a Bundle from b(). readFromParcel loops
 * over field headers until the end returned by validateObjectHeader, then passes the values to the
 * three-argument constructor.
 */
package unnamed;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.internal.GoogleSignInOptionsExtensionParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public class SignInConfigurationCreator implements Parcelable.Creator {
    public SignInConfigurationCreator() {
    }

    public static void writeConfig(GoogleSignInOptionsExtensionParcelable config, Parcel dest, int flags) {
        int headerStart = SafeParcelWriter.beginObjectHeader(dest);
        // Ids 1 to 3 here must match the cases in readFromParcel, which matches fields by id, not
        // by position.
        SafeParcelWriter.writeInt(dest, 1, config.versionCode);
        SafeParcelWriter.writeInt(dest, 2, config.a());
        SafeParcelWriter.writeBundle(dest, 3, config.b(), false);
        SafeParcelWriter.finishObjectHeader(dest, headerStart);
    }

    public GoogleSignInOptionsExtensionParcelable readFromParcel(Parcel in) {
        // Absent fields stay 0, 0 and null, so a parcel carrying only id 3 still builds an object
        // whose versionCode and type are 0.
        int versionCode = 0;
        int end = SafeParcelReader.validateObjectHeader(in);
        int type = 0;
        Bundle bundle = null;

        while(in.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(in);
            switch (SafeParcelReader.getFieldId(header)) {
            case 1:
                versionCode = SafeParcelReader.readInt(in, header);
                break;
            case 2:
                type = SafeParcelReader.readInt(in, header);
                break;
            case 3:
                bundle = SafeParcelReader.createBundle(in, header);
                break;
            default:
                SafeParcelReader.skipUnknownField(in, header);
            }
        }

        // Overrunning end means a field extended past the object's size, which is reported as a
        // ParseException.
        if (in.dataPosition() != end) {
            throw new SafeParcelReader.ParseException("Overread allowed size end=" + end, in);
        } else {
            return new GoogleSignInOptionsExtensionParcelable(versionCode, type, bundle);
        }
    }

    public GoogleSignInOptionsExtensionParcelable[] newConfigArray(int size) {
        return new GoogleSignInOptionsExtensionParcelable[size];
    }

    @Override
    public Object createFromParcel(Parcel in) {
        return this.readFromParcel(in);
    }

    @Override
    public Object[] newArray(int size) {
        return this.newConfigArray(size);
    }
}
