package com.app.rusmammals.entities;

import org.joda.time.LocalDate;

public class LocalDateConverter {
    public static LocalDate toLocalDate(String date) {
        // Expects ISO text in the form yyyy-MM-dd; null stays null.
        return date == null ? null : LocalDate.parse(date);
    }

    public static String toString(LocalDate date) {
        return date == null ? null : date.toString();
    }
}
