package com.allalin.articlelibrary.data.room.converter;

import androidx.room.TypeConverter;

import java.util.Date;

/**
 * Room converter storing a date as its milliseconds since the epoch.
 */
public class DateTypeConverter {
    /**
     * Null stays null both ways, so an unset date is stored as NULL.
     */
    @TypeConverter
    public static Date toDate(Long value) {
        return value == null ? null : new Date(value);
    }

    @TypeConverter
    public static Long toTimestamp(Date date) {
        return date == null ? null : date.getTime();
    }
}
