/*
 * Room type converters that persist a DeterminationMethod as its constant name and rebuild it with
 * valueOf, keeping null as null in both directions.
 */
package com.app.rusmammals.entities;

import androidx.room.TypeConverter;

import com.app.rusmammals.entities.enums.DeterminationMethod;

public class DeterminationMethodConverter {
    @TypeConverter
    public static DeterminationMethod toDeterminationMethod(String dm) {
        // Renaming a constant breaks rows that hold the old name, because valueOf then throws
        // IllegalArgumentException.
        return dm == null ? null : DeterminationMethod.valueOf(dm);
    }

    @TypeConverter
    public static String toString(DeterminationMethod dm) {
        return dm == null ? null : dm.name();
    }
}
