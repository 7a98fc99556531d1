/*
 * Room data access for item styles: reads all styles or those of one project, inserts rows and
 * overwrites existing ones, and deletes per project or for all projects.
 */
package com.allalin.articlelibrary.data.room.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.allalin.articlelibrary.data.room.models.TWXItemStyle;

import java.util.List;

@Dao
public interface TWXNewItemStyleDao {
    @Query("SELECT * FROM item_styles")
    List<TWXItemStyle> getAll();

    @Query("SELECT * FROM item_styles WHERE project_id=:projectId")
    List<TWXItemStyle> getAll(String projectId);

    /**
     * Both project and id must match, and Room returns null when no row matches.
     */
    @Query("SELECT * FROM item_styles WHERE project_id=:projectId AND id=:id")
    TWXItemStyle getById(String projectId, String id);

    /**
     * A style with an existing primary key is overwritten rather than causing an error.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(TWXItemStyle... styles);

    @Query("DELETE FROM item_styles WHERE project_id=:projectId")
    void deleteAllByProjectId(String projectId);

    @Query("DELETE FROM item_styles")
    void clearAll();
}
