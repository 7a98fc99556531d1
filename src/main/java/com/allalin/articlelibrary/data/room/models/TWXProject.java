/*
 * Room entity for the "projects" table, holding a project's title, owner, visit and favourite
 * state, offline flags, entitlement token and rules, navigation bar colours, reload schedule,
 * resource ETag and title font size. Most fields go through getter and setter pairs, while summary
 * and isFavourite are public. The advanced filter log is not part of the row. It only reaches the
 * preferences when saveAdvancedFilterLog is called, keyed by the project id, so the id has to be
 * set before that call.
 */
package com.allalin.articlelibrary.data.room.models;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import com.allalin.articlelibrary.data.userSettings.TWXPreferences;

import java.util.Date;

@Entity(tableName = "projects")
public class TWXProject {
    @PrimaryKey
    @NonNull
    private String id = "";
    private String title;
    public String summary;
    private String owner;
    @ColumnInfo(name = "last_visit")
    private Date lastVisit;
    @ColumnInfo(name = "is_favourite")
    public boolean isFavourite;
    @ColumnInfo(name = "keep_all_data_offline")
    private boolean keepAllDataOffline;
    @ColumnInfo(name = "offline_mode")
    private boolean offlineMode;
    /**
     * hasEntitlementToken counts a null and an empty string alike as no token.
     */
    @ColumnInfo(name = "entitlement_token")
    private String entitlementToken;
    @ColumnInfo(name = "entitlements_required")
    private boolean entitlementsRequired;
    @ColumnInfo(name = "entitlements_auto_logout")
    private boolean entitlementsAutoLogout;
    @ColumnInfo(name = "nav_bar_background_color")
    private String navBarBackgroundColor;
    @ColumnInfo(name = "nav_bar_tint_color")
    private String navBarTintColor;
    @ColumnInfo(name = "nav_bar_foreground_color")
    private String navBarForegroundColor;
    /**
     * Field and column share this spelling; changing the column name changes the stored schema and
     * would need a migration.
     */
    @ColumnInfo(name = "last_recieved_uri")
    private String lastRecievedUri;
    @ColumnInfo(name = "next_full_reload")
    private Date nextFullReload;
    @ColumnInfo(name = "resource_etag")
    private String resourceEtag;
    /**
     * An int column, so a project that never had it set is stored and read back as 0.
     */
    @ColumnInfo(name = "title_font_size")
    private int titleFontSize;
    /**
     * Sent by the server for the settings screen; kept in the preferences, not in the database.
     */
    @Ignore
    private String advancedFilterLog;

    /**
     * TextUtils.isEmpty covers both null and "", so true needs at least one character.
     */
    public boolean hasEntitlementToken() {
        return !TextUtils.isEmpty(entitlementToken);
    }

    /**
     * Stores under "advanced_filter_log_" plus the id; on a project read from the database the log
     * is null, and putString with null removes the key, so getAdvancedFilterLog then gives its
     * empty default.
     */
    public void saveAdvancedFilterLog(Context context) {
        TWXPreferences.setAdvancedFilterLog(id, advancedFilterLog, context);
    }

    @NonNull
    public String getId() {
        return id;
    }

    public void setId(@NonNull String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public Date getLastVisit() {
        return lastVisit;
    }

    public void setLastVisit(Date lastVisit) {
        this.lastVisit = lastVisit;
    }

    public boolean isKeepAllDataOffline() {
        return keepAllDataOffline;
    }

    public void setKeepAllDataOffline(boolean keepAllDataOffline) {
        this.keepAllDataOffline = keepAllDataOffline;
    }

    public boolean isOfflineMode() {
        return offlineMode;
    }

    public void setOfflineMode(boolean offlineMode) {
        this.offlineMode = offlineMode;
    }

    public String getEntitlementToken() {
        return entitlementToken;
    }

    public void setEntitlementToken(String entitlementToken) {
        this.entitlementToken = entitlementToken;
    }

    public boolean isEntitlementsRequired() {
        return entitlementsRequired;
    }

    public void setEntitlementsRequired(boolean entitlementsRequired) {
        this.entitlementsRequired = entitlementsRequired;
    }

    public boolean isEntitlementsAutoLogout() {
        return entitlementsAutoLogout;
    }

    public void setEntitlementsAutoLogout(boolean entitlementsAutoLogout) {
        this.entitlementsAutoLogout = entitlementsAutoLogout;
    }

    public String getNavBarBackgroundColor() {
        return navBarBackgroundColor;
    }

    public void setNavBarBackgroundColor(String navBarBackgroundColor) {
        this.navBarBackgroundColor = navBarBackgroundColor;
    }

    public String getNavBarTintColor() {
        return navBarTintColor;
    }

    public void setNavBarTintColor(String navBarTintColor) {
        this.navBarTintColor = navBarTintColor;
    }

    public String getNavBarForegroundColor() {
        return navBarForegroundColor;
    }

    public void setNavBarForegroundColor(String navBarForegroundColor) {
        this.navBarForegroundColor = navBarForegroundColor;
    }

    public String getLastRecievedUri() {
        return lastRecievedUri;
    }

    public void setLastRecievedUri(String lastRecievedUri) {
        this.lastRecievedUri = lastRecievedUri;
    }

    public Date getNextFullReload() {
        return nextFullReload;
    }

    public void setNextFullReload(Date nextFullReload) {
        this.nextFullReload = nextFullReload;
    }

    public String getResourceEtag() {
        return resourceEtag;
    }

    public void setResourceEtag(String resourceEtag) {
        this.resourceEtag = resourceEtag;
    }

    public int getTitleFontSize() {
        return titleFontSize;
    }

    public void setTitleFontSize(int titleFontSize) {
        this.titleFontSize = titleFontSize;
    }
}
