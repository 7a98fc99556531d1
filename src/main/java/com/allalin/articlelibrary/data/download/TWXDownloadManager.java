/*
 * Runs three kinds of background download jobs through Needle: a project's zipped resources with
 * ETag checks, its search database file, and the offline copy of a collection's articles and
 * images. A single shared instance holds the application context, so getJobManager must be called
 * before any job is added. The runningDownloads map links each project id to the tag of its
 * current offline job. Starting a job replaces the tag and stopping removes it, and the worker
 * checks this before each item. Files are written by download(), which streams one response to
 * disk. itemsToDownload picks items whose recorded local file is missing, and progress goes out
 * through TWXDownloadSubscribe.
 */
package com.allalin.articlelibrary.data.download;

import android.content.Context;

import com.allalin.articlelibrary.data.callbacks.TWXCallback;
import com.allalin.articlelibrary.data.download.models.IProjectResourcesDownloadListener;
import com.allalin.articlelibrary.data.download.models.TWXArticleUpdate;
import com.allalin.articlelibrary.data.download.models.TWXOfflineInfo;
import com.allalin.articlelibrary.data.retrofit.base.TWXRetrofitBase;
import com.allalin.articlelibrary.data.retrofit.calls.ApplicationCalls;
import com.allalin.articlelibrary.data.room.TWXDatabase;
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper;
import com.allalin.articlelibrary.data.room.models.TWXCollection;
import com.allalin.articlelibrary.data.room.models.TWXContentItem;
import com.allalin.articlelibrary.data.room.models.TWXProject;
import com.allalin.articlelibrary.kits.TWXFileKit;
import com.allalin.articlelibrary.kits.core.TWXLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import needle.Needle;

import okhttp3.ResponseBody;

import retrofit2.Response;

/**
 * Downloads a project's resources, search database and offline content, off the main thread.
 */
public class TWXDownloadManager {
    /**
     * Message of the throwable in TWXOfflineInfo when the missing bytes exceed the usable space,
     * so callers can compare getThrowable().getMessage() against it.
     */
    public static final String ERROR_NOT_ENOUGH_SPACE = "ERROR_NOT_ENOUGH_SPACE";

    private static TWXDownloadManager instance;

    /**
     * Set again on every getJobManager call and read by the jobs when they run, not when they are
     * queued.
     */
    private Context context;
    /**
     * The tag of each project's running offline download; a stopped download is removed here and
     * its worker ends before the next file.
     */
    private final Map<String, String> runningDownloads = new ConcurrentHashMap<>();

    public interface OfflineInfoCallback {
        void onOfflineInfo(TWXOfflineInfo offlineInfo);
    }

    /**
     * Creates the instance on the first call and stores the application context on every call;
     * synchronized so two first callers cannot create two instances.
     */
    public static synchronized TWXDownloadManager getJobManager(Context context) {
        if (instance == null) {
            instance = new TWXDownloadManager();
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    /**
     * Downloads the project's resources unless they are unchanged since the stored ETag, and
     * unpacks them into the project's resources folder.
     */
    public void addResourceJob(String projectId, IProjectResourcesDownloadListener listener) {
        Needle.onBackgroundThread().withTaskType("resources").execute(() -> {
            // Stays 0 when the failure comes before any response, so onError then gets 0 rather
            // than an HTTP status.
            int code = 0;
            try {
                TWXDatabase database = TWXDatabaseHelper.getDatabase(context);
                TWXProject project = database.projectsDao().getProjectById(projectId);
                Map<String, String> params = TWXRetrofitBase.getBaseValues(context);
                // Sending the stored ETag lets the server answer 304 for an unchanged resource
                // set; a project with no row or no ETag yet always downloads.
                if (project != null && project.getResourceEtag() != null) {
                    params.put("etag", project.getResourceEtag());
                }
                Response<ResponseBody> response = ApplicationCalls.resources(context, projectId, params);
                code = response.code();
                // On 304 no files are touched and the stored ETag stays as it was.
                if (code == 304) {
                    listener.onNothingChanged();
                    return;
                }
                // Any other non-2xx status becomes an IOException, and the catch below hands it to
                // onError with this code.
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + code);
                }
                // Unzips into <localPath><projectId>/resources; entries overwrite files of the
                // same name, and older files missing from the archive stay.
                unzip(response.body().byteStream(), new File(TWXFileKit.localPath(context) + projectId + File.separator + "resources"));
                String etag = response.headers().get("ETag");
                // Re-reads the row after the unzip so the insert writes the latest row with only
                // the ETag changed; the ETag is saved only after a full unzip, so a failed one is
                // downloaded again next time.
                project = database.projectsDao().getProjectById(projectId);
                if (etag != null && project != null) {
                    project.setResourceEtag(etag);
                    database.projectsDao().insert(project);
                }
                // The only progress report is 100 at the end; there are no partial values.
                listener.onProgress(100);
            } catch (Exception e) {
                listener.onError(code, e);
            }
        });
    }

    /**
     * Downloads the project's search index; the callback comes on the main thread, also after a
     * failure.
     */
    public void addSearchDatabaseJob(String projectId, TWXCallback callback) {
        Needle.onBackgroundThread().withTaskType("search").execute(() -> {
            try {
                // Overwrites the project's search database file; a failure is only logged.
                download(projectId, "search.sqlite", TWXDatabaseHelper.getSearchDBPath(context, projectId));
            } catch (Exception e) {
                TWXLogger.error("Search database download failed", e);
            }
            Needle.onMainThread().execute(callback::callback);
        });
    }

    /**
     * Counts what an offline download of these collections still needs; the callback comes off
     * the main thread.
     */
    public String canOfflineDownload(TWXProject project, TWXCollection[] collections, OfflineInfoCallback callback) {
        String tag = UUID.randomUUID().toString();
        Needle.onBackgroundThread().withTaskType("offline").execute(() -> {
            int articles = 0;
            int images = 0;
            long toDownload = 0;
            // Each missing item counts one article plus the size of its image map, and adds its
            // stored contentSize; for example, items of 1000 and 2500 bytes, one with 3 images,
            // give 2 articles, 3 images and 3500 bytes.
            for (TWXContentItem item : itemsToDownload(project, collections)) {
                articles++;
                images += item.getImageLibrary() == null ? 0 : item.getImageLibrary().size();
                toDownload += item.getContentSize();
            }
            File local = new File(TWXFileKit.localPath(context));
            // The folder is created first because getUsableSpace returns 0 for a path that does
            // not exist, which would flag every download as too large.
            TWXFileKit.createDirectory(local.getPath());
            long maxSize = local.getUsableSpace();
            // The error is set only when the total is strictly greater than the free space; an
            // exact fit passes.
            Throwable throwable = toDownload > maxSize ? new Throwable(ERROR_NOT_ENOUGH_SPACE) : null;
            callback.onOfflineInfo(new TWXOfflineInfo(throwable, articles, images, toDownload, maxSize));
        });
        return tag;
    }

    /**
     * Downloads each missing article and its images into the project's local folder, one update
     * per file, then marks the collections offline.
     */
    public String startDownloadingCollections(TWXProject project, TWXCollection[] collections) {
        // A second start for the same project replaces this tag, so the earlier worker stops at
        // its next item check.
        String tag = UUID.randomUUID().toString();
        runningDownloads.put(project.getId(), tag);
        Needle.onBackgroundThread().withTaskType("offline").execute(() -> {
            TWXDatabase database = TWXDatabaseHelper.getDatabase(context);
            // A failed item does not end the loop; it only keeps the collections from being marked
            // offline.
            boolean failed = false;
            for (TWXContentItem item : itemsToDownload(project, collections)) {
                // Each item gets its own folder, <localPath><projectId>/<itemId>, which holds the
                // article and its images.
                File folder = new File(TWXFileKit.localPath(context) + project.getId() + File.separator + item.getId());
                long diskUsage = 0;
                // Tracks which file was being fetched, so a failure update reports the article or
                // image stage.
                int stage = TWXArticleUpdate.STAGE_ARTICLE;
                try {
                    // The stop check runs once per item, before its article, so a stop during an
                    // item still lets that item's images finish.
                    if (!tag.equals(runningDownloads.get(project.getId()))) break;
                    // Named after the last segment of the article URL, so a URL ending in
                    // "a/index.html" is saved as "index.html".
                    File article = new File(folder, fileName(item.getArticleUrl()));
                    diskUsage += download(project.getId(), item.getArticleUrl(), article);
                    // Update tags are offline_<tag>_<itemId> for an article and
                    // offline_<tag>_<imageUri> for an image, so subscribers can match them to this
                    // job.
                    TWXDownloadSubscribe.postArticleUpdate(new TWXArticleUpdate(stage, "offline_" + tag + "_" + item.getId(), null));
                    stage = TWXArticleUpdate.STAGE_IMAGE;
                    if (item.getImageLibrary() != null) {
                        for (String image : item.getImageLibrary().values()) {
                            diskUsage += download(project.getId(), image, new File(folder, fileName(image)));
                            TWXDownloadSubscribe.postArticleUpdate(new TWXArticleUpdate(stage, "offline_" + tag + "_" + image, null));
                        }
                    }
                    // The path and byte count are stored only after the article and every image
                    // are saved, so itemsToDownload still treats a partly downloaded item as
                    // missing.
                    item.setContentUrlString(article.getPath());
                    item.setDiskUsage(diskUsage);
                    database.itemDao().insert(item);
                } catch (Exception e) {
                    // Files this item already wrote stay on disk; the loop goes on with the next
                    // item.
                    failed = true;
                    TWXDownloadSubscribe.postArticleUpdate(new TWXArticleUpdate(stage, "offline_" + tag + "_" + item.getId(), e));
                }
            }
            // The two-argument remove deletes the entry only if it still holds this job's tag, so
            // a newer job's entry survives; false means this job was stopped or replaced.
            boolean stopped = !runningDownloads.remove(project.getId(), tag);
            // Collections are marked offline only when every item succeeded and the job still
            // owned its tag; the caller's collection objects are changed in place.
            if (!failed && !stopped) {
                for (TWXCollection collection : collections) {
                    collection.setOffline(true);
                }
                database.collectionsDao().insert(collections);
            }
            // Posted on every end, including a stop, a replacement or a failure.
            TWXDownloadSubscribe.postOfflineComplete();
        });
        return tag;
    }

    /**
     * False as soon as a stop removes the entry, even while the worker is still finishing its
     * current item.
     */
    public boolean isDownloadingProject(String projectId) {
        return runningDownloads.containsKey(projectId);
    }

    /**
     * Stops the project's current offline job as a whole, through stopArticles.
     */
    public void stopDownloadingCollections(TWXProject project, TWXCollection[] collections) {
        stopArticles(project);
    }

    /**
     * Removing the entry is the whole stop: the worker sees its tag gone at the next item and
     * breaks, and a file that is transferring still completes; a null project is ignored.
     */
    public void stopArticles(TWXProject project) {
        if (project != null) {
            runningDownloads.remove(project.getId());
        }
    }

    /**
     * The items of these collections whose content is not on disk yet.
     */
    private List<TWXContentItem> itemsToDownload(TWXProject project, TWXCollection[] collections) {
        List<TWXContentItem> items = new ArrayList<>();
        for (TWXCollection collection : collections) {
            for (TWXContentItem item : TWXDatabaseHelper.getDatabase(context).itemDao().getAllFromCollectionId(project.getId(), collection.getId())) {
                // Counted as missing when no path is recorded, or when a path is recorded but the
                // file is gone, so deleted files are fetched again.
                if (item.getContentUrlString() == null || !new File(item.getContentUrlString()).exists()) {
                    items.add(item);
                }
            }
        }
        return items;
    }

    /**
     * Text after the last '/'; with no '/', lastIndexOf gives -1 and the whole string is returned,
     * as "img/photo.jpg" gives "photo.jpg" and "photo.jpg" stays "photo.jpg".
     */
    private static String fileName(String uri) {
        return uri.substring(uri.lastIndexOf('/') + 1);
    }

    /**
     * Saves the server's file at relativeUri to target and gives its size.
     */
    private long download(String projectId, String relativeUri, File target) throws IOException {
        Response<ResponseBody> response = ApplicationCalls.uriForDownload(context, projectId, relativeUri, TWXRetrofitBase.getBaseValues(context));
        // A non-2xx status or an empty body throws before the target file is created.
        if (!response.isSuccessful() || response.body() == null) {
            throw new IOException("HTTP " + response.code() + " for " + relativeUri);
        }
        // Parent folders must exist before FileOutputStream can open the target.
        TWXFileKit.createDirectory(target.getParent());
        // Both streams are closed even when the copy fails, which can leave a partial target file
        // behind.
        try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(target)) {
            return TWXFileKit.copy(in, out);
        }
    }

    /**
     * Handles entries in archive order: directory entries become folders, and each file entry gets
     * its parent folders and then its own bytes; closing the ZipInputStream also closes the
     * response stream.
     */
    private static void unzip(InputStream stream, File folder) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(stream)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File target = new File(folder, entry.getName());
                if (entry.isDirectory()) {
                    TWXFileKit.createDirectory(target.getPath());
                } else {
                    TWXFileKit.createDirectory(target.getParent());
                    try (OutputStream out = new FileOutputStream(target)) {
                        // Reads only up to the end of the current entry, because ZipInputStream
                        // reports end of stream there; only out is closed, so getNextEntry can
                        // continue.
                        TWXFileKit.copy(zip, out);
                    }
                }
            }
        }
    }
}
