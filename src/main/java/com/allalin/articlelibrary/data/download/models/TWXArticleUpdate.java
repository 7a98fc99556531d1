package com.allalin.articlelibrary.data.download.models;

/**
 * One file of an offline download: stage 4 is an article, 5 an image; a failure carries its
 * throwable.
 */
public class TWXArticleUpdate {
    public static final int STAGE_ARTICLE = 4;
    public static final int STAGE_IMAGE = 5;

    private final int stage;
    /**
     * The tag is "offline_", the download's tag, then an item id or an image URI.
     */
    private final String tag;
    /**
     * Null when the file was saved.
     */
    private final Throwable throwable;

    public TWXArticleUpdate(int stage, String tag, Throwable throwable) {
        this.stage = stage;
        this.tag = tag;
        this.throwable = throwable;
    }

    public int getStage() {
        return stage;
    }

    public String getTag() {
        return tag;
    }

    public Throwable getThrowable() {
        return throwable;
    }
}
