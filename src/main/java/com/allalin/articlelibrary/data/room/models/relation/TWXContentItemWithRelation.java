/*
 * Room query result that embeds a content item's columns and attaches the item style whose id
 * equals the item's cell_style_id.
 */
package com.allalin.articlelibrary.data.room.models.relation;

import androidx.room.Embedded;
import androidx.room.Relation;

import com.allalin.articlelibrary.data.room.models.TWXContentItem;
import com.allalin.articlelibrary.data.room.models.TWXItemStyle;

/**
 * A content item together with its cell style.
 */
public class TWXContentItemWithRelation {
    @Embedded
    public TWXContentItem item;

    @Relation(parentColumn = "cell_style_id", entityColumn = "id")
    public TWXItemStyle itemStyle;
}
