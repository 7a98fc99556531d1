/*
 * Defines the Room entity for the collection_styles table, keyed on id and project id together.
 * The same style id in two projects therefore gives two separate rows. It holds whether swiping
 * between items is allowed in the detail view.
 */
package com.allalin.articlelibrary.data.room.models;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;

@Entity(tableName = "collection_styles", primaryKeys = {"id", "project_id"})
public class TWXCollectionStyle {
    // Both key parts are @NonNull with defaults, because Room requires non-null primary key
    // columns.
    @NonNull
    private String id = "";
    @NonNull
    @ColumnInfo(name = "project_id")
    private String projectId = "";
    @ColumnInfo(name = "allow_swiping_in_detail_view")
    private boolean allowSwipingInDetailView;

    @NonNull
    public String getId() {
        return id;
    }

    public void setId(@NonNull String id) {
        this.id = id;
    }

    @NonNull
    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(@NonNull String projectId) {
        this.projectId = projectId;
    }

    public boolean isAllowSwipingInDetailView() {
        return allowSwipingInDetailView;
    }

    public void setAllowSwipingInDetailView(boolean allowSwipingInDetailView) {
        this.allowSwipingInDetailView = allowSwipingInDetailView;
    }
}
