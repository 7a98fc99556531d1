/*
 * Room data access for content items, queried by project and collection, by name or title, by
 * target link and by last visit. Some queries join collections and projects to report offline
 * flags. One query feeds a paged table-of-contents list, and two queries return raw cursors that
 * the caller must close.
 */
package com.allalin.articlelibrary.data.room.dao;

import android.database.Cursor;

import androidx.paging.DataSource;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Transaction;

import com.allalin.articlelibrary.data.room.models.TWXContentItem;
import com.allalin.articlelibrary.data.room.models.relation.TWXContentItemWithRelation;

import java.util.Date;
import java.util.List;

@Dao
public interface TWXContentItemDao {
    @Query("SELECT * FROM content_items")
    List<TWXContentItem> getAll();

    @Query("SELECT * FROM content_items WHERE project_id=:projectId AND collection_id=:collectionId")
    List<TWXContentItem> getAll(String projectId, String collectionId);

    /**
     * Selects the same rows as getAll(projectId, collectionId) and getAllFromCollectionId.
     */
    @Query("SELECT * FROM content_items WHERE project_id=:projectId AND collection_id=:collectionId")
    List<TWXContentItem> getListOfHaveContent(String projectId, String collectionId);

    @Query("SELECT * FROM content_items WHERE id=:id")
    TWXContentItem getById(String id);

    @Query("SELECT count(id)>0 FROM content_items WHERE  id=:itemId")
    boolean hasContentItem(String itemId);

    @Query("SELECT content_size FROM content_items WHERE id=:id")
    long getContentSize(String id);

    @Query("SELECT count(id) FROM content_items WHERE project_id=:projectId AND collection_id=:collectionId")
    int getCount(String projectId, String collectionId);

    /**
     * Counts only the items that are shown in the table of contents.
     */
    @Query("SELECT count(id) FROM content_items WHERE project_id=:projectId AND collection_id=:collectionId AND show_in_toc=1 ORDER BY sort_order ASC")
    int getCountToc(String projectId, String collectionId);

    /**
     * Counts the items in offline collections that link to the target.
     */
    @Query("SELECT count(ci.id) FROM content_items ci JOIN collections c ON c.id=ci.collection_id AND c.is_offline=1 WHERE target_content_item_id=:targetId")
    Integer getByCountOfTarget(String targetId);

    /**
     * The id must match exactly, while name and title are compared in lower case against the
     * trimmed, lowercased argument, so " Intro " matches the name "intro".
     */
    @Query("SELECT * FROM content_items WHERE project_id=:projectId AND collection_id=:collectionId AND (id=:contentItemName OR lower(name)=trim(lower(:contentItemName)) OR lower(title)=trim(lower(:contentItemName)))")
    TWXContentItem findByCollection(String projectId, String collectionId, String contentItemName);

    /**
     * The boolean sort key puts items from origialCollection first, so a same-named item there is
     * chosen over one elsewhere in the project; when that collection has no match, an item from
     * another collection is returned.
     */
    @Query("SELECT * FROM content_items WHERE project_id=:projectId AND lower(name)=trim(lower(:contentItemName)) ORDER BY collection_id=:origialCollection DESC")
    TWXContentItem findbyProject(String projectId, String contentItemName, String origialCollection);

    /**
     * An item with an existing id is overwritten.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(TWXContentItem... items);

    @Query("SELECT * FROM content_items WHERE project_id=:projectId AND collection_id=:collectionId")
    List<TWXContentItem> getAllFromCollectionId(String projectId, String collectionId);

    @Query("SELECT * FROM content_items WHERE project_id=:projectId ORDER BY cell_style_id DESC")
    List<TWXContentItem> getAllFromProjectId(String projectId);

    @Delete
    void delete(TWXContentItem... items);

    @Query("DELETE FROM content_items WHERE id=:itemId")
    void delete(String itemId);

    @Query("SELECT * FROM content_items WHERE project_id=:projectId AND collection_id=:collectionId AND show_in_toc=1 ORDER BY sort_order ASC")
    @Transaction
    DataSource.Factory<Integer, TWXContentItemWithRelation> getTocItemsDatasourceFromCollection(String projectId, String collectionId);

    @Query("SELECT last_visit FROM content_items WHERE id=:id")
    Date getLastUpdateVisit(String id);

    /**
     * Selects only id, URL and last visit for every item of a project, and the caller must close
     * the cursor.
     */
    @Query("SELECT id,content_url_string,last_visit FROM content_items WHERE project_id=:projectId")
    Cursor getCursorAllByProjectId(String projectId);

    @Query("DELETE FROM content_items WHERE project_id=:id")
    void deleteByProjectId(String id);

    /**
     * Returns only visited items, oldest visit first. The inner joins drop items whose collection
     * or project row is missing, and each row shows whether its collection or its project is kept
     * offline.
     */
    @Query("SELECT ci.id,ci.last_visit,ci.title,ci.disk_usage,c.is_offline as is_collection_offline,(p.keep_all_data_offline OR p.offline_mode) as is_project_offline FROM content_items ci INNER JOIN collections c ON ci.collection_id=c.id INNER JOIN projects p ON ci.project_id=p.id WHERE ci.last_visit NOT NULL ORDER BY ci.last_visit ASC")
    Cursor getItemsByLastVisited();

    @Query("DELETE FROM content_items")
    void clearAll();
}
