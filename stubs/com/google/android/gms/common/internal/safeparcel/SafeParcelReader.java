package com.google.android.gms.common.internal.safeparcel;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Stand-in for the Play services safe-parcel reader that the sign-in creators call: reads what
 * SafeParcelWriter writes (see there for the layout). A field of size 0 reads as null.
 */
public final class SafeParcelReader {
    public static int readHeader(Parcel in) {
        return in.readInt();
    }

    public static int getFieldId(int header) {
        return header & 0xFFFF;
    }

    private static int readSize(Parcel in, int header) {
        if ((header & 0xFFFF0000) != 0xFFFF0000) {
            return header >>> 16;
        }
        return in.readInt();
    }

    public static int validateObjectHeader(Parcel in) {
        int header = readHeader(in);
        int size = readSize(in, header);
        int start = in.dataPosition();
        if (getFieldId(header) != SafeParcelWriter.OBJECT_HEADER) {
            throw new ParseException("Expected object header. Got 0x" + Integer.toHexString(header), in);
        }
        int end = start + size;
        if (end < start || end > in.dataSize()) {
            throw new ParseException("Size read is invalid start=" + start + " end=" + end, in);
        }
        return end;
    }

    public static void skipUnknownField(Parcel in, int header) {
        int size = readSize(in, header);
        in.setDataPosition(in.dataPosition() + size);
    }

    /**
     * Play services' reader throws ParseException when the header's size is not the one the type
     * needs (4 here and for readBoolean, 8 for readLong). This stub reads that size and ignores
     * it.
     */
    public static int readInt(Parcel in, int header) {
        readSize(in, header);
        return in.readInt();
    }

    public static long readLong(Parcel in, int header) {
        readSize(in, header);
        return in.readLong();
    }

    public static boolean readBoolean(Parcel in, int header) {
        readSize(in, header);
        return in.readInt() != 0;
    }

    public static String createString(Parcel in, int header) {
        int size = readSize(in, header);
        if (size == 0) {
            return null;
        }
        int start = in.dataPosition();
        String value = in.readString();
        in.setDataPosition(start + size);
        return value;
    }

    public static Bundle createBundle(Parcel in, int header) {
        int size = readSize(in, header);
        if (size == 0) {
            return null;
        }
        int start = in.dataPosition();
        Bundle value = in.readBundle();
        in.setDataPosition(start + size);
        return value;
    }

    public static <T extends Parcelable> T createParcelable(Parcel in, int header, Parcelable.Creator<T> creator) {
        int size = readSize(in, header);
        if (size == 0) {
            return null;
        }
        int start = in.dataPosition();
        T value = creator.createFromParcel(in);
        in.setDataPosition(start + size);
        return value;
    }

    public static <T> ArrayList<T> createTypedList(Parcel in, int header, Parcelable.Creator<T> creator) {
        int size = readSize(in, header);
        if (size == 0) {
            return null;
        }
        int start = in.dataPosition();
        int count = in.readInt();
        ArrayList<T> values = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            values.add(in.readInt() != 0 ? creator.createFromParcel(in) : null);
        }
        in.setDataPosition(start + size);
        return values;
    }

    public static class ParseException extends RuntimeException {
        public ParseException(String message, Parcel in) {
            super(message + " Parcel: pos=" + in.dataPosition() + " size=" + in.dataSize());
        }
    }
}
