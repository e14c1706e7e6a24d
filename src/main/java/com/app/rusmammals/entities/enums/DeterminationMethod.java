/*
 * Each way a species was identified carries a Russian label and an integer id; getDescriptions
 * collects the labels for selection lists.
 */
package com.app.rusmammals.entities.enums;

public enum DeterminationMethod {

    MORPHOLOGY("Морфология (внешний вид)", 7),
    BIOACOUSTIC("Биоакустика", 3),
    LIFE_TRACE("Следы жизнедеятельности", 5),
    PAW_TRACK("Следы лап", 4);

    private String description;
    private int id;

    DeterminationMethod(String description, int id) {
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
     * Order is declaration order, not id order: index 0 is MORPHOLOGY with id 7 and index 2 is
     * LIFE_TRACE with id 5.
     */
    public static String[] getDescriptions() {
        return new String[] { MORPHOLOGY.getDescription(),
                BIOACOUSTIC.getDescription(),
                LIFE_TRACE.getDescription(),
                PAW_TRACK.getDescription() };
    }
}
