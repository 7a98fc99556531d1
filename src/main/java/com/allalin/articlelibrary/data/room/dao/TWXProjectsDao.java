/*
 * Room data access for projects: paged lists, paged search by text with optional owner and
 * favourite filters, inserts that overwrite, and last-visited lookups returned either as a plain
 * value or as LiveData.
 */
package com.allalin.articlelibrary.data.room.dao;

import androidx.lifecycle.LiveData;
import androidx.paging.DataSource;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.allalin.articlelibrary.data.room.models.TWXProject;

import java.util.List;

@Dao
public interface TWXProjectsDao {
    @Query("SELECT * FROM projects")
    List<TWXProject> getAll();

    @Query("SELECT * FROM projects")
    DataSource.Factory<Integer, TWXProject> getDatasource();

    /**
     * Matches a substring of title, summary or id. The constant is pasted into the query
     * annotations at compile time, and an empty search string matches every row in which one of
     * these columns is not null.
     */
    String SEARCHQUERY = "(title LIKE '%' || :searchquery || '%' OR summary LIKE '%' || :searchquery || '%' OR id LIKE '%' || :searchquery || '%') ";

    /**
     * The unfiltered search lists the most recently visited projects first, while the
     * owner-filtered searches sort by trimmed, lowercased title.
     */
    @Query("SELECT * FROM projects p WHERE " + SEARCHQUERY + "  ORDER BY  last_visit DESC")
    DataSource.Factory<Integer, TWXProject> searchDatasource(String searchquery);

    @Query("SELECT * FROM projects p WHERE owner=:owner AND " + SEARCHQUERY + "  ORDER BY  lower(trim(title)) ASC")
    DataSource.Factory<Integer, TWXProject> searchDatasource(String owner, String searchquery);

    @Query("SELECT * FROM projects p WHERE owner=:owner AND " + SEARCHQUERY + " AND is_favourite=:isFavorite ORDER BY lower(trim(title)) ASC")
    DataSource.Factory<Integer, TWXProject> searchDatasource(String owner, boolean isFavorite, String searchquery);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(TWXProject... projects);

    @Query("SELECT * FROM projects WHERE id=:id")
    TWXProject getProjectById(String id);

    @Delete
    void remove(TWXProject project);

    /**
     * Room runs this query again and emits a new value when the projects table changes; the value
     * is null when the table is empty.
     */
    @Query("SELECT * FROM projects ORDER BY last_visit DESC LIMIT 1")
    LiveData<TWXProject> getLastVisitedLiveData();

    /**
     * Returns null when there are no projects.
     */
    @Query("SELECT * FROM projects ORDER BY last_visit DESC LIMIT 1")
    TWXProject getLastVisitedProject();

    @Query("DELETE FROM projects")
    void clearAll();
}
