/*
 * Each way an observation was recorded carries a Russian label and an integer id, read through
 * getters.
 */
package com.app.rusmammals.entities.enums;

public enum DataSource {

    PHOTO("Фото", 2),
    VIDEO("Видео", 7),
    DISTANCE("Дистантная регистрация", 6),
    HANDLE("Определён в руках", 5);

    private String description;
    private int id;

    DataSource(String description, int id) {
        this.description = description;
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public int getId() {
        return id;
    }

    /**
     * Array positions do not match ids: index 1 is VIDEO, whose id is 7, so map a chosen position
     * back to its constant before reading its id.
     */
    public static String[] getDescriptions() {
        return new String[] { PHOTO.getDescription(),
                VIDEO.getDescription(),
                DISTANCE.getDescription(),
                HANDLE.getDescription() };
    }
}
