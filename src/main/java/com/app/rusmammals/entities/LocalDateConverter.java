package com.app.rusmammals.entities;

import androidx.room.TypeConverter;

import org.joda.time.LocalDate;

public class LocalDateConverter {
    @TypeConverter
    public static LocalDate toLocalDate(String date) {
        // Expects ISO text in the form yyyy-MM-dd; null stays null.
        return date == null ? null : LocalDate.parse(date);
    }

    @TypeConverter
    public static String toString(LocalDate date) {
        return date == null ? null : date.toString();
    }
}
