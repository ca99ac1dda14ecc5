package com.google.android.gms.common.internal.safeparcel;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Stand-in for the Play services safe-parcel writer that the sign-in creators call. An object is an
 * object header (id 0x4F45) followed by fields; each field is a header int (the id in the low 16
 * bits, the byte size in the high 16 bits, or 0xFFFF there with the size in the next int) and its
 * data. SafeParcelReader reads this back. A null value with writeNull false writes nothing.
 */
public final class SafeParcelWriter {
    static final int OBJECT_HEADER = 0x4F45;

    public static int beginObjectHeader(Parcel dest) {
        return beginVariableData(dest, OBJECT_HEADER);
    }

    public static void finishObjectHeader(Parcel dest, int start) {
        finishVariableData(dest, start);
    }

    public static void writeInt(Parcel dest, int id, int value) {
        writeHeader(dest, id, 4);
        dest.writeInt(value);
    }

    public static void writeLong(Parcel dest, int id, long value) {
        writeHeader(dest, id, 8);
        dest.writeLong(value);
    }

    public static void writeBoolean(Parcel dest, int id, boolean value) {
        writeHeader(dest, id, 4);
        dest.writeInt(value ? 1 : 0);
    }

    public static void writeString(Parcel dest, int id, String value, boolean writeNull) {
        if (value == null) {
            writeNullField(dest, id, writeNull);
            return;
        }
        int start = beginVariableData(dest, id);
        dest.writeString(value);
        finishVariableData(dest, start);
    }

    public static void writeParcelable(Parcel dest, int id, Parcelable value, int flags, boolean writeNull) {
        if (value == null) {
            writeNullField(dest, id, writeNull);
            return;
        }
        int start = beginVariableData(dest, id);
        value.writeToParcel(dest, flags);
        finishVariableData(dest, start);
    }

    public static <T extends Parcelable> void writeTypedList(Parcel dest, int id, List<T> values, boolean writeNull) {
        if (values == null) {
            writeNullField(dest, id, writeNull);
            return;
        }
        int start = beginVariableData(dest, id);
        dest.writeInt(values.size());
        for (T value : values) {
            if (value == null) {
                dest.writeInt(0);
            } else {
                dest.writeInt(1);
                value.writeToParcel(dest, 0);
            }
        }
        finishVariableData(dest, start);
    }

    public static void writeBundle(Parcel dest, int id, Bundle value, boolean writeNull) {
        if (value == null) {
            writeNullField(dest, id, writeNull);
            return;
        }
        int start = beginVariableData(dest, id);
        dest.writeBundle(value);
        finishVariableData(dest, start);
    }

    private static void writeNullField(Parcel dest, int id, boolean writeNull) {
        if (writeNull) {
            writeHeader(dest, id, 0);
        }
    }

    /**
     * Play services' writer moves a size of 0xFFFF or more into a following int. This stub always
     * packs the size into the high 16 bits, and only sizes 0, 4 and 8 reach it.
     */
    private static void writeHeader(Parcel dest, int id, int size) {
        dest.writeInt(id | size << 16);
    }

    private static int beginVariableData(Parcel dest, int id) {
        dest.writeInt(id | 0xFFFF0000);
        dest.writeInt(0);
        return dest.dataPosition();
    }

    private static void finishVariableData(Parcel dest, int start) {
        int end = dest.dataPosition();
        dest.setDataPosition(start - 4);
        dest.writeInt(end - start);
        dest.setDataPosition(end);
    }
}
