package com.app.rusmammals.entities;

import com.app.rusmammals.entities.enums.CharacterData;

public class CharacterDataConverter {
    /**
     * Null maps to null both ways; an unknown name makes valueOf throw IllegalArgumentException.
     */
    public static CharacterData toCharacterData(String cd) {
        return cd == null ? null : CharacterData.valueOf(cd);
    }

    public static String toString(CharacterData cd) {
        return cd == null ? null : cd.name();
    }
}
