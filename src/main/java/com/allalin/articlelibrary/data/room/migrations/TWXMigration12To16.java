/*
 * Moves a version 12 database straight to version 16 by creating two tables, once the migration is
 * registered with the Room builder.
 */
package com.allalin.articlelibrary.data.room.migrations;

import androidx.annotation.NonNull;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

/**
 * Version 16 added the tables of a project's custom fonts and subscription durations.
 */
public class TWXMigration12To16 extends Migration {
    public TWXMigration12To16() {
        super(12, 16);
    }

    @Override
    public void migrate(@NonNull SupportSQLiteDatabase database) {
        // IF NOT EXISTS makes a repeated run harmless; the columns must match the entity
        // definitions exactly, or Room's schema check fails after migrating.
        database.execSQL("CREATE TABLE IF NOT EXISTS `fonts` (`id` TEXT NOT NULL, `project_id` TEXT, `name` TEXT, `url` TEXT, PRIMARY KEY(`id`))");
        database.execSQL("CREATE TABLE IF NOT EXISTS `durations` (`id` TEXT NOT NULL, `project_id` TEXT, `product_identifier` TEXT, `duration` TEXT, PRIMARY KEY(`id`))");
    }
}
