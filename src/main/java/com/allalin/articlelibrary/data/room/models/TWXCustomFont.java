/*
 * Room entity for the "fonts" table: one row per named font url, keyed by id and tied to a project
 * through its project_id column.
 */
package com.allalin.articlelibrary.data.room.models;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "fonts")
public class TWXCustomFont {
    @PrimaryKey
    @NonNull
    public String id = "";
    @ColumnInfo(name = "project_id")
    private String projectId;
    public String name;
    public String url;

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }
}
