/*
 * Three-valued flag stored as 0, 1 or 2; toString gives fixed English text, while getLabel takes
 * the yes and no texts from resources and keeps "N/A" for NONE.
 */
package unnamed;

import android.content.Context;

import unnamed.ResourceIds2.StringIds;

public enum TriState {
    NONE(0),
    YES(1),
    NO(2);

    private final int value;

    TriState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value == 1 ? "Yes" : value == 2 ? "No" : "N/A";
    }

    public String getLabel(Context context) {
        return value == 1 ? context.getString(StringIds.yes) :
                        value == 2 ? context.getString(StringIds.no) : "N/A";
    }

}
