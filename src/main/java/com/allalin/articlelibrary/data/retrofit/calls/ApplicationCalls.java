/*
 * Refreshes a project from the distribution service and stores it locally, and also offers
 * blocking fetches for project resources and download URIs. application() starts two jobs from a
 * background thread: a resource download through the download manager, and an asynchronous
 * application request whose answer is written to the Room database in one transaction. Both jobs
 * share the state of one Runnable (first error, status code, two done flags). When each job ends,
 * it asks the main thread whether both are done, so the caller's callback fires once, after the
 * later of the two finishes. setProjectValues merges the stored project's local fields into the
 * downloaded one before it is saved.
 */
package com.allalin.articlelibrary.data.retrofit.calls;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import androidx.annotation.Nullable;

import com.allalin.articlelibrary.data.download.TWXDownloadManager;
import com.allalin.articlelibrary.data.download.models.IProjectResourcesDownloadListener;
import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback;
import com.allalin.articlelibrary.data.retrofit.base.TWXRetrofitBase;
import com.allalin.articlelibrary.data.room.RoomCallback;
import com.allalin.articlelibrary.data.room.TWXDatabase;
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper;
import com.allalin.articlelibrary.data.room.converter.DateTypeConverter;
import com.allalin.articlelibrary.data.room.models.TWXCollection;
import com.allalin.articlelibrary.data.room.models.TWXCollectionStyle;
import com.allalin.articlelibrary.data.room.models.TWXContentItem;
import com.allalin.articlelibrary.data.room.models.TWXCustomFont;
import com.allalin.articlelibrary.data.room.models.TWXDuration;
import com.allalin.articlelibrary.data.room.models.TWXItemStyle;
import com.allalin.articlelibrary.data.room.models.TWXProject;
import com.allalin.articlelibrary.data.room.models.relation.TWXProjectWithRelations;
import com.allalin.articlelibrary.data.userSettings.TWXCustomVars;
import com.allalin.articlelibrary.kits.core.TWXLogger;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import needle.Needle;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * Holds only static entry points; getBaseValues and the API factories are inherited from the base
 * class.
 */
public class ApplicationCalls extends TWXRetrofitBase {

    /**
     * The callback may be null; both jobs still run and write their results, but nothing is
     * reported. The reported code is 304 when the server confirms the cached copy and 200 when new
     * data was stored. It stays 0 for a successful response that is neither, such as 200 with an
     * empty body or another 2xx status. Any recorded error, from resources, an HTTP error status
     * or a failed request, turns the single report into onFailure, even if the other job
     * succeeded.
     */
    public static void application(final Activity activity, final String projectId, final String entitlementToken, @Nullable final TWXRetroCallback<Void> callback) {
        AsyncTask.execute(new Runnable() {
            // First error wins: every writer sets it only while it is still null, so a resource
            // error that arrives before an HTTP error is the one reported.
            private Throwable throwable;
            // Only the application side writes this: 304 or 200 from a response, 404 from a
            // transport failure.
            private int code = 0;
            // Each done flag is set when its job ends, whether it succeeded or not; hasReported
            // blocks a second report.
            private boolean resourceHasLoaded = false, appHasLoaded = false, hasReported = false;

            // Called by each job as it ends; the check runs later on the main thread, so it sees
            // the flags as they are at that moment.
            private void appAndResourceReady() {
                Needle.onMainThread()
                        .execute(() -> {
                            // Check if app and resource has been loaded since they are called async;
                            // both checks may run after the second one loaded, so report only once
                            if (resourceHasLoaded && appHasLoaded && callback != null && !hasReported) {
                                hasReported = true;
                                if (throwable == null) {
                                    // The body type is Void, so null is the only value passed.
                                    callback.onResponse(code, null);
                                } else {
                                    callback.onFailure(throwable);
                                }
                            }
                        });
            }

            @Override
            public void run() {
                // The resource job is queued first and runs independently of the request below;
                // its listener reports into the same shared fields.
                TWXDownloadManager.getJobManager(activity).addResourceJob(projectId, new IProjectResourcesDownloadListener() {
                    @Override
                    public void onError(int statusCode, Throwable e) {
                        TWXLogger.error("BASE COLLECTION RESOURCE JOB", e);
                        // If the error is not already set, then set it with resources error
                        if (throwable == null) {
                            throwable = e;
                        }
                        // An error still counts as the resource job ending; without this flag the
                        // callback would never fire after a resource failure.
                        resourceHasLoaded = true;
                        appAndResourceReady();
                    }

                    @Override
                    public void onProgress(int progress) {
                        // Progress values below 100 are ignored; only 100 ends the job.
                        if (progress == 100) {
                            resourceHasLoaded = true;
                            appAndResourceReady();
                        }
                    }

                    @Override
                    public void onNothingChanged() {
                        // No change on the server also ends the job, with no error recorded.
                        resourceHasLoaded = true;
                        appAndResourceReady();
                    }
                });

                // The map is extended in place below, so getBaseValues must return a mutable map
                // or put throws.
                Map<String, String> urlParams = getBaseValues(activity);

                // Each custom variable is sent with a prefix; for example, key region becomes the
                // parameter custom_region.
                for (Map.Entry<String, String> entry : TWXCustomVars.getInstance().all(activity, projectId).entrySet()) {
                    urlParams.put("custom_" + entry.getKey(), entry.getValue());
                }

                // Retrofit delivers onResponse for HTTP error statuses too, which is why
                // isSuccessful is checked inside; onFailure covers only requests that produced no
                // usable response.
                getDistributionApi(activity,
                        projectId).application(projectId, urlParams, entitlementToken,
                        1).enqueue(new Callback<TWXProjectWithRelations>() {
                    @Override
                    public void onResponse(Call<TWXProjectWithRelations> call, final Response<TWXProjectWithRelations> response) {
                        // onResult runs after executeQuery returns and marks the application job
                        // done.
                        TWXDatabaseHelper.executeTask(activity, new RoomCallback<TWXProjectWithRelations>() {
                            @Override
                            public TWXProjectWithRelations executeQuery(TWXDatabase twxDatabase) {
                                // One transaction covers every delete and insert, so an exception
                                // from any step rolls the whole update back.
                                twxDatabase.runInTransaction(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            if (response.isSuccessful()) {
                                                // With OkHttp's cache, the returned response carries
                                                // the cached status, so a conditional 304 shows only
                                                // on networkResponse; nothing is written in that
                                                // case.
                                                if (response.raw()
                                                        .networkResponse() != null && response.raw()
                                                        .networkResponse()
                                                        .code() == 304) { // Cached
                                                    code = response.raw()
                                                            .networkResponse()
                                                            .code();
                                                } else if (response.code() == 200 && response.body() != null) { // Updates came in
                                                    TWXProjectWithRelations applicationResponse = response.body();
                                                    code = response.code();
                                                    if (applicationResponse.project != null) {
                                                        // The stored row, possibly null, supplies the
                                                        // local-only fields kept by setProjectValues.
                                                        TWXProject existingProject = twxDatabase.projectsDao()
                                                                .getProjectById(applicationResponse.project.getId());

                                                        // The entitlement token from the response, when
                                                        // present, goes into the merge; passing null keeps
                                                        // the stored token.
                                                        if (applicationResponse.entitlements != null) {
                                                            twxDatabase.projectsDao()
                                                                    .insert(setProjectValues(existingProject,
                                                                            applicationResponse.project,
                                                                            applicationResponse.entitlements.getToken()));
                                                        } else {
                                                            twxDatabase.projectsDao()
                                                                    .insert(setProjectValues(existingProject,
                                                                            applicationResponse.project,
                                                                            null));
                                                        }

                                                        applicationResponse.project.saveAdvancedFilterLog(activity);
                                                    }

                                                    // Durations, fonts and collection styles are
                                                    // replaced wholesale: the project's rows are deleted
                                                    // even when the response list is null, which leaves
                                                    // none stored for this project.
                                                    twxDatabase.durationDao().deleteAllByProjectId(projectId);
                                                    if (applicationResponse.durations != null) {
                                                        for (TWXDuration duration : applicationResponse.durations) {
                                                            twxDatabase.durationDao()
                                                                    .insert(duration);
                                                        }
                                                    }

                                                    twxDatabase.fontsDao().deleteAllByProjectId(projectId);
                                                    if (applicationResponse.fonts != null) {
                                                        for (TWXCustomFont font : applicationResponse.fonts) {
                                                            // Fonts are stamped with the requested projectId
                                                            // before insert, so the next deleteAllByProjectId
                                                            // finds them.
                                                            font.setProjectId(projectId);
                                                            twxDatabase.fontsDao()
                                                                    .insert(font);
                                                        }
                                                    }

                                                    twxDatabase.collectionStyleDao().deleteAllByProjectId(projectId);
                                                    if (applicationResponse.collectionStyles != null) {
                                                        for (TWXCollectionStyle collectionStyle : applicationResponse.collectionStyles) {
                                                            twxDatabase.collectionStyleDao()
                                                                    .insert(collectionStyle);
                                                        }
                                                    }

                                                    // Collections are merged, not replaced, and only
                                                    // when the list is present; a null list leaves every
                                                    // stored collection untouched. Stored rows missing
                                                    // from the response are deleted, and matching ones
                                                    // are re-inserted with the local offline flag kept.
                                                    // Whatever remains in the list afterwards is new.
                                                    if (applicationResponse.collections != null) {
                                                        // Cursor loops through the existing content downloaded and removes the ones which are still existing, so we can delete the others
                                                        try (Cursor downloadedCollectionsCursor = twxDatabase.collectionsDao()
                                                                .getCursorAllByProjectId(projectId)) {
                                                            // getCount is checked first because the do-while
                                                            // reads a row before testing moveToNext, and an
                                                            // empty cursor has no row to read.
                                                            if (downloadedCollectionsCursor.getCount() > 0) {
                                                                downloadedCollectionsCursor.moveToFirst();
                                                                do {
                                                                    TWXCollection collection = getCollection(applicationResponse.collections,
                                                                            downloadedCollectionsCursor.getString(downloadedCollectionsCursor.getColumnIndex("id")));

                                                                    if (collection == null) { // No longer in the response, this will be deleted
                                                                        twxDatabase.collectionsDao()
                                                                                .delete(downloadedCollectionsCursor.getString(downloadedCollectionsCursor.getColumnIndex("id")));
                                                                    } else {
                                                                        // is_offline is an int column where 1 means offline
                                                                        // and any other value means not offline; copying it
                                                                        // keeps the local choice instead of the server's
                                                                        // value.
                                                                        collection.setOffline(downloadedCollectionsCursor.getInt(downloadedCollectionsCursor.getColumnIndex("is_offline")) == 1);

                                                                        twxDatabase.collectionsDao()
                                                                                .insert(collection);
                                                                        // Removing the match leaves only collections not yet
                                                                        // stored for the loop below.
                                                                        applicationResponse.collections.remove(collection);
                                                                    }
                                                                } while (downloadedCollectionsCursor.moveToNext());
                                                            }
                                                        }

                                                        // Example: response [a, b, c] with stored [b, d]
                                                        // deletes d, updates and removes b, then inserts a
                                                        // and c here.
                                                        for (TWXCollection collection : applicationResponse.collections) {
                                                            twxDatabase.collectionsDao()
                                                                    .insert(collection);
                                                        }
                                                    }

                                                    // Item styles are replaced like durations, but are
                                                    // stamped with the response project's id rather than
                                                    // the requested one.
                                                    twxDatabase.itemStyleDao().deleteAllByProjectId(projectId);
                                                    if (applicationResponse.itemStyles != null) {
                                                        for (TWXItemStyle itemStyle : applicationResponse.itemStyles) {
                                                            itemStyle.setProjectId(applicationResponse.project.getId());
                                                            twxDatabase.itemStyleDao()
                                                                    .insert(itemStyle);
                                                        }
                                                    }

                                                    // Items follow the same merge as collections; a null
                                                    // list leaves stored items untouched.
                                                    if (applicationResponse.items != null) {
                                                        // Cursor loops through the existing content downloaded and removes the ones which are still existing, so we can delete the others
                                                        try (Cursor downloadedItemsCursor = twxDatabase.itemDao()
                                                                .getCursorAllByProjectId(projectId)) {
                                                            // The empty-cursor guard is needed here for the same
                                                            // reason as for collections.
                                                            if (downloadedItemsCursor.getCount() > 0) {
                                                                downloadedItemsCursor.moveToFirst();
                                                                do {
                                                                    TWXContentItem item = getItem(applicationResponse.items,
                                                                            downloadedItemsCursor.getString(downloadedItemsCursor.getColumnIndex("id")));

                                                                    if (item == null) { // We don't have that item, this will be deleted
                                                                        twxDatabase.itemDao()
                                                                                .delete(downloadedItemsCursor.getString(downloadedItemsCursor.getColumnIndex("id")));
                                                                    } else {
                                                                        // last_visit is stored as a long and turned back
                                                                        // into a Date, so the locally stored visit time
                                                                        // replaces whatever the response holds.
                                                                        item.setLastVisit(DateTypeConverter.toDate(downloadedItemsCursor.getLong(downloadedItemsCursor.getColumnIndex("last_visit"))));
                                                                        // The stored content URL is carried over the same
                                                                        // way, so the refresh does not reset it.
                                                                        item.setContentUrlString(downloadedItemsCursor.getString(downloadedItemsCursor.getColumnIndex("content_url_string")));

                                                                        twxDatabase.itemDao()
                                                                                .insert(item);
                                                                        applicationResponse.items.remove(item);
                                                                    }
                                                                } while (downloadedItemsCursor.moveToNext());
                                                            }
                                                        }

                                                        for (TWXContentItem item : applicationResponse.items) {
                                                            twxDatabase.itemDao()
                                                                    .insert(item);
                                                        }
                                                    }


                                                }
                                            } else if (throwable == null) { // An error status is a failure, not an answer
                                                // Code stays 0 on this path, and the single report
                                                // becomes onFailure with this exception unless an
                                                // earlier error was already recorded.
                                                throwable = new HttpException(response);
                                            }
                                        } catch (Exception e) {
                                            // Do a throw to cancel the transaction
                                            throw e;
                                        }
                                    }

                                    // Returns the first item whose id equals the cursor's id, or
                                    // null when the stored item is gone from the response. Each
                                    // cursor row scans the remaining list, so the cost grows with
                                    // stored rows times received rows.
                                    private TWXContentItem getItem(List<TWXContentItem> items, String id) {
                                        for (TWXContentItem item : items) {
                                            if (item.getId()
                                                    .equals(id)) {
                                                return item;
                                            }
                                        }
                                        return null;
                                    }

                                    // Same linear search by id, for collections.
                                    private TWXCollection getCollection(List<TWXCollection> collections, String id) {
                                        for (TWXCollection collection : collections) {
                                            if (collection.getId()
                                                    .equals(id)) {
                                                return collection;
                                            }
                                        }
                                        return null;
                                    }
                                });
                                // The result is unused; onResult serves only as a completion
                                // signal.
                                return null;
                            }

                            @Override
                            public void onResult(TWXProjectWithRelations projectWithRelations) {
                                // Marks the application job done whatever the transaction did,
                                // including an error status.
                                appHasLoaded = true;
                                appAndResourceReady();
                            }
                        });
                    }

                    @Override
                    public void onFailure(Call<TWXProjectWithRelations> call, Throwable t) {
                        // Reached when no response was produced, for example a network error or a
                        // body that could not be converted; the request URL is logged with it.
                        TWXLogger.error(call.request()
                                .url()
                                .toString(), t);
                        // The code is set, but the report will still be onFailure, since throwable
                        // is non-null from here on.
                        code = 404;
                        if (throwable == null) {
                            throwable = t;
                        }
                        appHasLoaded = true;
                        appAndResourceReady();
                    }
                });
            }
        });
    }

    /**
     * Blocking call: execute runs on the calling thread and returns the raw body. Network errors
     * surface as IOException, while HTTP error statuses come back as a normal Response.
     */
    public static Response<ResponseBody> resources(Context context, String projectId, Map<String, String> urlParams) throws IOException {
        return getDistributionBufferedApi(context, projectId).resources(projectId, urlParams)
                .execute();
    }

    /**
     * Same blocking pattern, for a file at relativeUri within the project.
     */
    public static Response<ResponseBody> uriForDownload(Context context, String projectId, String relativeUri, Map<String, String> urlParams) throws IOException {
        return getDistributionBufferedApi(context, projectId).uriForDownload(projectId, relativeUri, urlParams)
                .execute();
    }


    /**
     * ########################################################
     * ########## HELPER METHODS
     * ########################################################
     **/

    public static TWXProject setProjectValues(TWXProject oldProject, TWXProject newProject, String entitlementToken) {
        // Copies locally kept fields from the stored project into the downloaded one and returns
        // the downloaded object. With no stored project, the download is returned as is, so
        // neither the owner default nor the passed token is applied.
        if (oldProject == null) return newProject;

        // A known owner is kept when the server sends none.
        if (oldProject.getOwner() != null && newProject.getOwner() == null) {
            newProject.setOwner(oldProject.getOwner());
        }

        // These four fields are always taken from the stored row, replacing whatever the download
        // held.
        newProject.setLastRecievedUri(oldProject.getLastRecievedUri());
        newProject.setLastVisit(oldProject.getLastVisit());
        newProject.setNextFullReload(oldProject.getNextFullReload());
        newProject.setResourceEtag(oldProject.getResourceEtag());

        // The owner becomes me only when neither copy has one; for example, stored x with
        // downloaded null gives x, and both null gives me.
        if (newProject.getOwner() == null) {
            newProject.setOwner("me");
        }

        // A non-empty token passed in wins; null or an empty string keeps the stored token.
        if (entitlementToken != null && !entitlementToken.isEmpty()) {
            newProject.setEntitlementToken(entitlementToken);
        } else {
            newProject.setEntitlementToken(oldProject.getEntitlementToken());
        }

        // Each nav bar colour falls back to the stored value only when the download leaves it
        // null.
        if (newProject.getNavBarBackgroundColor() == null) {
            newProject.setNavBarBackgroundColor(oldProject.getNavBarBackgroundColor());
        }

        if (newProject.getNavBarTintColor() == null) {
            newProject.setNavBarTintColor(oldProject.getNavBarTintColor());
        }

        if (newProject.getNavBarForegroundColor() == null) {
            newProject.setNavBarForegroundColor(oldProject.getNavBarForegroundColor());
        }
        return newProject;
    }
}
