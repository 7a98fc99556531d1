/*
 * Provides Room access to a project's custom fonts: delete all of a project's fonts, or insert
 * some.
 */
package com.allalin.articlelibrary.data.room.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.allalin.articlelibrary.data.room.models.TWXCustomFont;

@Dao
public interface TWXCustomFontDao {
    @Query("DELETE FROM fonts WHERE project_id=:projectId")
    void deleteAllByProjectId(String projectId);

    /**
     * REPLACE means a font whose id already exists overwrites that row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(TWXCustomFont... fonts);
}
