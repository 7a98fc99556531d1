/*
 * Value class holding the table-of-contents title and subtitle texts with their text transforms;
 * it has no table of its own and is stored as columns of whatever entity embeds it.
 */
package com.allalin.articlelibrary.data.room.models.style;

import androidx.room.ColumnInfo;

/**
 * The table-of-contents part of an item style, embedded in its row with the prefix "toc_".
 */
public class TWXTocStyle {
    private String id;
    /**
     * Explicit column names also get the embedding prefix, so inside item_styles this column is
     * named "toc_toc_title_text", and likewise for the three below.
     */
    @ColumnInfo(name = "toc_title_text")
    private String tocTitleText;
    @ColumnInfo(name = "toc_title_text_transform")
    private String tocTitleTextTransform;
    @ColumnInfo(name = "toc_subtitle_text")
    private String tocSubtitleText;
    @ColumnInfo(name = "toc_subtitle_text_transform")
    private String tocSubtitleTextTransform;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTocTitleText() {
        return tocTitleText;
    }

    public void setTocTitleText(String tocTitleText) {
        this.tocTitleText = tocTitleText;
    }

    public String getTocTitleTextTransform() {
        return tocTitleTextTransform;
    }

    public void setTocTitleTextTransform(String tocTitleTextTransform) {
        this.tocTitleTextTransform = tocTitleTextTransform;
    }

    public String getTocSubtitleText() {
        return tocSubtitleText;
    }

    public void setTocSubtitleText(String tocSubtitleText) {
        this.tocSubtitleText = tocSubtitleText;
    }

    public String getTocSubtitleTextTransform() {
        return tocSubtitleTextTransform;
    }

    public void setTocSubtitleTextTransform(String tocSubtitleTextTransform) {
        this.tocSubtitleTextTransform = tocSubtitleTextTransform;
    }
}
