/*
 * Room data access for collection style rows: reads by style id and project id, plus inserts and
 * deletes for one project or for all projects.
 */
package com.allalin.articlelibrary.data.room.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.allalin.articlelibrary.data.room.models.TWXCollectionStyle;

import java.util.List;

@Dao
public interface TWXCollectionStyleDao {
    @Query("SELECT * FROM collection_styles")
    List<TWXCollectionStyle> getAll();

    /**
     * Both id and project must match, and Room returns null when no row matches.
     */
    @Query("SELECT * FROM collection_styles WHERE id=:styleId AND project_id=:projectId")
    TWXCollectionStyle getFromCollectionStyleId(String styleId, String projectId);

    @Query("DELETE FROM collection_styles WHERE project_id=:projectId")
    void deleteAllByProjectId(String projectId);

    /**
     * A row with an existing primary key is overwritten instead of causing a failure.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(TWXCollectionStyle... styles);

    @Query("DELETE FROM collection_styles")
    void clearAll();
}
