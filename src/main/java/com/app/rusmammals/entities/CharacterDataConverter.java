/*
 * Room type converters that store a CharacterData value as its constant name and read it back,
 * passing null through unchanged in both directions.
 */
package com.app.rusmammals.entities;

import androidx.room.TypeConverter;

import com.app.rusmammals.entities.enums.CharacterData;

public class CharacterDataConverter {
    @TypeConverter
    public static CharacterData toCharacterData(String cd) {
        // valueOf throws IllegalArgumentException if the stored text matches no constant name, for
        // example after a constant is renamed.
        return cd == null ? null : CharacterData.valueOf(cd);
    }

    @TypeConverter
    public static String toString(CharacterData cd) {
        return cd == null ? null : cd.name();
    }
}
