package com.app.rusmammals.entities;

import androidx.room.TypeConverter;

import org.joda.time.LocalDateTime;

public class LocalDateTimeConverter {
    @TypeConverter
    public static LocalDateTime toLocalDateTime(String date) {
        // Expects ISO text in the form yyyy-MM-ddTHH:mm:ss.SSS; null stays null.
        return date == null ? null : LocalDateTime.parse(date);
    }

    @TypeConverter
    public static String toString(LocalDateTime date) {
        return date == null ? null : date.toString();
    }
}
