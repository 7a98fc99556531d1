/*
 * Holds the immutable result of canOfflineDownload.
 */
package com.allalin.articlelibrary.data.download.models;

/**
 * What an offline download would take: the files still missing, their size in bytes and the
 * free space.
 */
public class TWXOfflineInfo {
    /**
     * Null when the download fits; otherwise its message is ERROR_NOT_ENOUGH_SPACE.
     */
    private final Throwable throwable;
    private final int articleCount;
    private final int imageCount;
    /**
     * Sum of the missing items' contentSize values.
     */
    private final long toDownload;
    /**
     * Usable bytes of the local folder at the time of counting.
     */
    private final long maxSize;

    public TWXOfflineInfo(Throwable throwable, int articleCount, int imageCount, long toDownload, long maxSize) {
        this.throwable = throwable;
        this.articleCount = articleCount;
        this.imageCount = imageCount;
        this.toDownload = toDownload;
        this.maxSize = maxSize;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public int getArticleCount() {
        return articleCount;
    }

    public int getImageCount() {
        return imageCount;
    }

    public long getToDownload() {
        return toDownload;
    }

    public long getMaxSize() {
        return maxSize;
    }
}
