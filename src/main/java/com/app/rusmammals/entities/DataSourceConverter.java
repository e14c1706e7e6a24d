/*
 * Room type converters that store a DataSource value as its constant name and restore it, mapping
 * null to null both ways.
 */
package com.app.rusmammals.entities;

import androidx.room.TypeConverter;

import com.app.rusmammals.entities.enums.DataSource;

public class DataSourceConverter {
    @TypeConverter
    public static DataSource toDataSource(String ds) {
        // Stored text must equal a current constant name exactly, or valueOf throws
        // IllegalArgumentException.
        return ds == null ? null : DataSource.valueOf(ds);
    }

    @TypeConverter
    public static String toString(DataSource ds) {
        return ds == null ? null : ds.name();
    }
}
