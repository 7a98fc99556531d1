/*
 * Room entity for the "item_styles" table: a style row keyed by id whose table-of-contents
 * settings are flattened into the same row instead of a table of their own.
 */
package com.allalin.articlelibrary.data.room.models;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Embedded;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.allalin.articlelibrary.data.room.models.style.TWXTocStyle;

@Entity(tableName = "item_styles")
public class TWXItemStyle {
    @PrimaryKey
    @NonNull
    private String id = "";
    /**
     * Left unset by the preview, so it may be null.
     */
    @ColumnInfo(name = "project_id")
    private String projectId;
    /**
     * Room stores each TWXTocStyle field as a column with "toc_" put in front, so a null tocStyle
     * leaves all those columns null and reads back as null.
     */
    @Embedded(prefix = "toc_")
    private TWXTocStyle tocStyle;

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

    public TWXTocStyle getTocStyle() {
        return tocStyle;
    }

    public void setTocStyle(TWXTocStyle tocStyle) {
        this.tocStyle = tocStyle;
    }
}
