package com.allalin.articlelibrary.data.download.models;

/**
 * Hears how the download of a project's resources ends; called off the main thread.
 */
public interface IProjectResourcesDownloadListener {
    /**
     * Code is the HTTP status, or 0 when the failure came before a response.
     */
    void onError(int code, Throwable e);

    void onProgress(int progress);

    void onNothingChanged();
}
