/*
 * Gives three filter values fixed serials and maps a serial back to its value through a table
 * built once when the enum loads.
 */
package com.selbero.azimov.model;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum LocogTopFilterEnum {
    SPORT(1), SEE_AND_DO(2), TORCH(3);

    private static final Map<Integer, LocogTopFilterEnum> lookup = new HashMap<Integer, LocogTopFilterEnum>();

    static {
        for (LocogTopFilterEnum s : EnumSet.allOf(LocogTopFilterEnum.class)) {
            lookup.put(s.getSerial(), s);
        }
    }

    private int mSerial;

    private LocogTopFilterEnum(int serial) {
        mSerial = serial;
    }

    public int getSerial() {
        return mSerial;
    }

    /**
     * Returns null for a serial that no value has, such as 0 or 4.
     */
    public static LocogTopFilterEnum fromSerial(int serial) {
        return lookup.get(serial);
    }

}
