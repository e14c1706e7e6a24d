/*
 * Pairs each kind of breeding evidence with a Russian label for display and an integer id, exposed
 * through getters; getDescriptions gives the labels as one array for list-style pickers.
 */
package com.app.rusmammals.entities.enums;

public enum CharacterData {

    OTHER("Иное", 9),
    SINGING_MALE("Поющий самец", 1),
    BIRD_IN_NESTING_HABITAT("Птица в гнездовом биотопе в период размножения", 2),
    NESTING_BEHAVIOR("Брачные демонстрации / птица с материалом для гнезда / птица отводит от гнезда / иное гнездовое поведение", 3),
    BIRD_WITH_BROOD_PATCH("Птица с наседным пятном или иными физиологическими признаками гнездования", 4),
    ADULT_WITH_FOOD("Взрослая особь с кормом или фекальной капсулой", 5),
    NEST_OCCUPIED("Жилое гнездо, в т.ч. скорлупа яиц / старое гнездо", 6),
    FLEDGLINGS("Слётки / пуховики / нераспавшийся выводок молодых лётных птиц", 7);

    private String description;
    private int id;

    CharacterData(String description, int id) {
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
     * Labels follow declaration order, not id order, so an array position is not an id: index 0 is
     * OTHER with id 9, and index 1 is SINGING_MALE with id 1, so a picked position must be mapped
     * back to its constant before its id is read.
     */
    public static String[] getDescriptions() {
        return new String[] { OTHER.getDescription(),
                SINGING_MALE.getDescription(),
                BIRD_IN_NESTING_HABITAT.getDescription(),
                NESTING_BEHAVIOR.getDescription(),
                BIRD_WITH_BROOD_PATCH.getDescription(),
                ADULT_WITH_FOOD.getDescription(),
                NEST_OCCUPIED.getDescription(),
                FLEDGLINGS.getDescription() };
    }
}
