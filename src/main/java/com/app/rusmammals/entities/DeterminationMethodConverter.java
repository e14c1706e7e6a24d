package com.app.rusmammals.entities;

import com.app.rusmammals.entities.enums.DeterminationMethod;

public class DeterminationMethodConverter {
    /**
     * Null maps to null both ways; an unknown or misspelled name makes valueOf throw
     * IllegalArgumentException.
     */
    public static DeterminationMethod toDataSource(String dm) {
        return dm == null ? null : DeterminationMethod.valueOf(dm);
    }

    public static String toString(DeterminationMethod dm) {
        return dm == null ? null : dm.name();
    }
}
