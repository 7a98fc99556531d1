/*
 * Defines the Room entity for the content_items table: one article of a collection with its
 * display settings, server paths and local download state. The download manager treats an item as
 * downloaded only when contentUrlString names a file that exists. It writes that path and
 * diskUsage after the article and every image in imageLibrary are saved. contentSize is the
 * estimate summed for the space check, and diskUsage is the bytes actually written.
 */
package com.allalin.articlelibrary.data.room.models;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.Date;
import java.util.Map;

@Entity(tableName = "content_items")
public class TWXContentItem {
    /**
     * The key is the id alone, so the same id in another project or collection refers to the same
     * row.
     */
    @PrimaryKey
    @NonNull
    private String id = "";
    @ColumnInfo(name = "project_id")
    private String projectId;
    @ColumnInfo(name = "collection_id")
    private String collectionId;
    private String name;
    private String title;
    @ColumnInfo(name = "content_type")
    private String contentType;
    /**
     * Summed by canOfflineDownload to compare with the free space before downloading.
     */
    @ColumnInfo(name = "content_size")
    private long contentSize;
    /**
     * Bytes written for the article plus all its images; 0 until the item is downloaded.
     */
    @ColumnInfo(name = "disk_usage")
    private long diskUsage;
    @ColumnInfo(name = "sort_order")
    private int sortOrder;
    @ColumnInfo(name = "show_in_toc")
    private boolean showInToc;
    @ColumnInfo(name = "show_in_detail")
    private boolean showInDetail;
    @ColumnInfo(name = "is_free")
    private boolean isFree;
    /**
     * Public, with no accessors; Room reads and writes the field directly.
     */
    @ColumnInfo(name = "target_content_item_id")
    public String targetContentItemId;
    @ColumnInfo(name = "cell_style_id")
    private String cellStyleId;
    /**
     * Path relative to the project on the server: it is fetched as projects/{id}/{articleUrl}, and
     * its last segment names the local file.
     */
    @ColumnInfo(name = "article_url")
    private String articleUrl;
    /**
     * Local path of the downloaded content; null until it is downloaded.
     */
    @ColumnInfo(name = "content_url_string")
    private String contentUrlString;
    /**
     * Stored as milliseconds since the epoch through DateTypeConverter; null stays null.
     */
    @ColumnInfo(name = "last_visit")
    private Date lastVisit;
    /**
     * Stored through StringMapConverter; the download fetches each value as an image path relative
     * to the project and ignores the keys, and null means no images.
     */
    @ColumnInfo(name = "image_library")
    private Map<String, String> imageLibrary;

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

    public String getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(String collectionId) {
        this.collectionId = collectionId;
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

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public long getContentSize() {
        return contentSize;
    }

    public void setContentSize(long contentSize) {
        this.contentSize = contentSize;
    }

    public long getDiskUsage() {
        return diskUsage;
    }

    public void setDiskUsage(long diskUsage) {
        this.diskUsage = diskUsage;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public boolean isShowInToc() {
        return showInToc;
    }

    public void setShowInToc(boolean showInToc) {
        this.showInToc = showInToc;
    }

    public boolean isShowInDetail() {
        return showInDetail;
    }

    public void setShowInDetail(boolean showInDetail) {
        this.showInDetail = showInDetail;
    }

    public boolean isFree() {
        return isFree;
    }

    public void setFree(boolean free) {
        isFree = free;
    }

    public String getCellStyleId() {
        return cellStyleId;
    }

    public void setCellStyleId(String cellStyleId) {
        this.cellStyleId = cellStyleId;
    }

    public String getArticleUrl() {
        return articleUrl;
    }

    public void setArticleUrl(String articleUrl) {
        this.articleUrl = articleUrl;
    }

    public String getContentUrlString() {
        return contentUrlString;
    }

    /**
     * The offline download sets this to the saved article's local path.
     */
    public void setContentUrlString(String contentUrlString) {
        this.contentUrlString = contentUrlString;
    }

    public Date getLastVisit() {
        return lastVisit;
    }

    public void setLastVisit(Date lastVisit) {
        this.lastVisit = lastVisit;
    }

    public Map<String, String> getImageLibrary() {
        return imageLibrary;
    }

    public void setImageLibrary(Map<String, String> imageLibrary) {
        this.imageLibrary = imageLibrary;
    }
}
