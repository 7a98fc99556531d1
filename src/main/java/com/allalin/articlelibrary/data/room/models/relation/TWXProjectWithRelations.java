/*
 * Plain holder without Room annotations for a whole project payload: the project, its entitlements
 * and the lists of durations, fonts, collection styles, collections, item styles and items. Rows
 * are linked only through their own project id columns, so each list is stored on its own.
 */
package com.allalin.articlelibrary.data.room.models.relation;

import com.allalin.articlelibrary.data.room.models.TWXCollection;
import com.allalin.articlelibrary.data.room.models.TWXCollectionStyle;
import com.allalin.articlelibrary.data.room.models.TWXContentItem;
import com.allalin.articlelibrary.data.room.models.TWXCustomFont;
import com.allalin.articlelibrary.data.room.models.TWXDuration;
import com.allalin.articlelibrary.data.room.models.TWXEntitlements;
import com.allalin.articlelibrary.data.room.models.TWXItemStyle;
import com.allalin.articlelibrary.data.room.models.TWXProject;

import java.util.List;

/**
 * The distribution server's application response: a project with everything it holds.
 */
public class TWXProjectWithRelations {
    public TWXProject project;
    /**
     * The single part that is no Room entity; the token is all it exposes.
     */
    public TWXEntitlements entitlements;
    public List<TWXDuration> durations;
    public List<TWXCustomFont> fonts;
    public List<TWXCollectionStyle> collectionStyles;
    public List<TWXCollection> collections;
    public List<TWXItemStyle> itemStyles;
    public List<TWXContentItem> items;
}
