/*
 * Keeps a static list of subscribers and passes offline download events from the background
 * workers to them on the main thread. The download manager posts one article update per file and
 * one completion per job.
 */
package com.allalin.articlelibrary.data.download;

import com.allalin.articlelibrary.data.download.models.TWXArticleUpdate;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import needle.Needle;

/**
 * Hands the offline download's progress to its subscribers, on the main thread.
 */
public class TWXDownloadSubscribe {
    /**
     * Copy-on-write, so the main-thread loops can iterate while other threads subscribe or remove.
     */
    private static final List<TWXDownloaderSubscriber> subscribers = new CopyOnWriteArrayList<>();

    public interface TWXDownloaderSubscriber {
        void onDownloadOfflineComplete();

        void onDownloadArticleUpdate(TWXArticleUpdate articleUpdate);
    }

    public static void subscribe(TWXDownloaderSubscriber subscriber) {
        // A subscriber already in the list, by equals, is not added again, so it gets each event
        // once.
        if (!subscribers.contains(subscriber)) {
            subscribers.add(subscriber);
        }
    }

    public static void remove(TWXDownloaderSubscriber subscriber) {
        subscribers.remove(subscriber);
    }

    static void postArticleUpdate(TWXArticleUpdate update) {
        // The list is read when the task runs on the main thread, not when it is posted.
        Needle.onMainThread().execute(() -> {
            for (TWXDownloaderSubscriber subscriber : subscribers) {
                subscriber.onDownloadArticleUpdate(update);
            }
        });
    }

    static void postOfflineComplete() {
        Needle.onMainThread().execute(() -> {
            for (TWXDownloaderSubscriber subscriber : subscribers) {
                subscriber.onDownloadOfflineComplete();
            }
        });
    }
}
