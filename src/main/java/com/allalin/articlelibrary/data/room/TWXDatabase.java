/*
 * Defines the Room database of projects, collections, content items, their styles, custom fonts
 * and subscription durations, with one DAO accessor per area. Dates are stored through
 * DateTypeConverter and string maps, such as a content item's image library, through
 * StringMapConverter.
 */
package com.allalin.articlelibrary.data.room;

import androidx.room.Database;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

import com.allalin.articlelibrary.data.room.converter.DateTypeConverter;
import com.allalin.articlelibrary.data.room.converter.StringMapConverter;
import com.allalin.articlelibrary.data.room.dao.TWXCollectionStyleDao;
import com.allalin.articlelibrary.data.room.dao.TWXCollectionsDao;
import com.allalin.articlelibrary.data.room.dao.TWXContentItemDao;
import com.allalin.articlelibrary.data.room.dao.TWXCustomFontDao;
import com.allalin.articlelibrary.data.room.dao.TWXDurationDao;
import com.allalin.articlelibrary.data.room.dao.TWXNewItemStyleDao;
import com.allalin.articlelibrary.data.room.dao.TWXProjectsDao;
import com.allalin.articlelibrary.data.room.models.TWXCollection;
import com.allalin.articlelibrary.data.room.models.TWXCollectionStyle;
import com.allalin.articlelibrary.data.room.models.TWXContentItem;
import com.allalin.articlelibrary.data.room.models.TWXCustomFont;
import com.allalin.articlelibrary.data.room.models.TWXDuration;
import com.allalin.articlelibrary.data.room.models.TWXItemStyle;
import com.allalin.articlelibrary.data.room.models.TWXProject;

/**
 * Version 17 is the target of TWXMigration16To17; a change to any entity needs a higher version
 * and a Migration for that step, or Room cannot open an older database unless the builder allows
 * destructive fallback.
 */
@Database(entities = {TWXProject.class, TWXCollection.class, TWXContentItem.class, TWXCollectionStyle.class,
        TWXItemStyle.class, TWXCustomFont.class, TWXDuration.class}, version = 17, exportSchema = false)
@TypeConverters({DateTypeConverter.class, StringMapConverter.class})
public abstract class TWXDatabase extends RoomDatabase {
    // The download manager reads and rewrites a project's resource ETag through this DAO.
    public abstract TWXProjectsDao projectsDao();

    public abstract TWXCollectionsDao collectionsDao();

    // The offline download saves each item's local path and disk usage through this DAO.
    public abstract TWXContentItemDao itemDao();

    public abstract TWXNewItemStyleDao itemStyleDao();

    public abstract TWXCollectionStyleDao collectionStyleDao();

    public abstract TWXDurationDao durationDao();

    public abstract TWXCustomFontDao fontsDao();
}
