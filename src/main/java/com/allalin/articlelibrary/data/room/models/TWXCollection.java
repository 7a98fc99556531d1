/*
 * Defines the Room entity for the collections table: a project's collection with its display and
 * behaviour flags. The download manager sets the offline flag only after every missing item of the
 * collection was saved. Fields with @ColumnInfo use snake_case columns, while name and title use
 * the field names.
 */
package com.allalin.articlelibrary.data.room.models;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "collections")
public class TWXCollection {
    @PrimaryKey
    @NonNull
    private String id = "";
    @ColumnInfo(name = "project_id")
    private String projectId;
    private String name;
    private String title;
    @ColumnInfo(name = "is_root")
    private boolean isRoot;
    @ColumnInfo(name = "is_hamburger_menu")
    public boolean isHamburgerMenu;
    @ColumnInfo(name = "is_offline")
    private boolean isOffline;
    /**
     * Room stores these booleans as integer 0 or 1.
     */
    @ColumnInfo(name = "is_free")
    private boolean isFree;
    @ColumnInfo(name = "open_collection_as")
    private String openCollectionAs;
    @ColumnInfo(name = "collection_style_id")
    private String collectionStyleId;

    @NonNull
    public String getId() {
        return id;
    }

    public void setId(@NonNull String id) {
        this.id = id;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isRoot() {
        return isRoot;
    }

    public void setRoot(boolean root) {
        isRoot = root;
    }

    public boolean isOffline() {
        return isOffline;
    }

    public void setOffline(boolean offline) {
        isOffline = offline;
    }

    public boolean isFree() {
        return isFree;
    }

    public void setFree(boolean free) {
        isFree = free;
    }

    public String getOpenCollectionAs() {
        return openCollectionAs;
    }

    public void setOpenCollectionAs(String openCollectionAs) {
        this.openCollectionAs = openCollectionAs;
    }

    public String getCollectionStyleId() {
        return collectionStyleId;
    }

    public void setCollectionStyleId(String collectionStyleId) {
        this.collectionStyleId = collectionStyleId;
    }
}
