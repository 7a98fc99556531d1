/*
 * Moves a version 16 database to version 17 by adding one column, keeping all existing project
 * rows.
 */
package com.allalin.articlelibrary.data.room.migrations;

import androidx.annotation.NonNull;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

/**
 * Version 17 keeps the ETag of a project's downloaded resources.
 */
public class TWXMigration16To17 extends Migration {
    public TWXMigration16To17() {
        super(16, 17);
    }

    @Override
    public void migrate(@NonNull SupportSQLiteDatabase database) {
        // Added without a default, so existing projects get NULL and their next resources download
        // is unconditional.
        database.execSQL("ALTER TABLE `projects` ADD COLUMN `resource_etag` TEXT");
    }
}
