/*
 * Room entity for the "durations" table, pairing a product identifier with a duration string under
 * one project, keyed by a non-null id.
 */
package com.allalin.articlelibrary.data.room.models;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "durations")
public class TWXDuration {
    @PrimaryKey
    @NonNull
    public String id = "";
    @ColumnInfo(name = "project_id")
    public String projectId;
    @ColumnInfo(name = "product_identifier")
    public String productIdentifier;
    public String duration;
}
