/*
 * Room data access for collections. It looks rows up by id, name, title and project flags, inserts
 * rows and overwrites existing ones, deletes rows, and totals content sizes by reading content
 * items.
 */
package com.allalin.articlelibrary.data.room.dao;

import android.database.Cursor;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.allalin.articlelibrary.data.room.models.TWXCollection;

import java.util.List;

@Dao
public interface TWXCollectionsDao {
    @Query("DELETE FROM collections")
    void clearAll();

    @Query("SELECT * FROM collections")
    List<TWXCollection> getAll();

    @Query("SELECT * FROM collections WHERE  project_id=:projectId")
    List<TWXCollection> getByProjectId(String projectId);

    @Query("SELECT * FROM collections WHERE  id=:id")
    TWXCollection getById(String id);

    /**
     * The count comparison gives 0 or 1, which Room maps to false or true.
     */
    @Query("SELECT count(id)>0 FROM collections WHERE  id=:collectionId")
    boolean hasCollection(String collectionId);

    /**
     * The name must match exactly, the id is compared with the lowercased argument, and the title
     * is compared without regard to case; if several rows match, Room returns the first.
     */
    @Query("SELECT * FROM collections WHERE name=:collectionName OR id=lower(:collectionName) OR lower(title)=lower(:collectionName)")
    TWXCollection find(String collectionName);

    @Query("SELECT * FROM collections WHERE is_root=1 AND project_id=:projectId")
    TWXCollection getRoot(String projectId);

    @Query("SELECT * FROM collections WHERE is_hamburger_menu=1 AND project_id=:projectId")
    TWXCollection getHamburgerMenuCollection(String projectId);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(TWXCollection... collections);

    @Delete
    void delete(TWXCollection... collections);

    @Query("DELETE FROM collections WHERE id=:collectionId")
    void delete(String collectionId);

    /**
     * Each item is joined both to itself and to its target item, so a linking item adds both
     * sizes; with no items the sum is null, which is why the result is a boxed Long.
     */
    @Query("SELECT sum(ct.content_size) FROM content_items ci INNER JOIN content_items ct ON ci.target_content_item_id==ct.id OR ci.id==ct.id WHERE ci.project_id=:projectId AND ci.collection_id=:collectionId")
    Long getCollectionSize(String projectId, String collectionId);

    /**
     * Returns only three columns, and the caller owns the cursor and must close it.
     */
    @Query("SELECT id,is_offline,is_free FROM collections WHERE  project_id=:id")
    Cursor getCursorAllByProjectId(String id);
}
