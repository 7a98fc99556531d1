/*
 * Handles in-app links: a tp-collection link is looked up in the database through
 * TWXDatabaseHelper and opens the matching collection, any other link answers false for the caller
 * to handle, and unsupported links get a dialog.
 */
package com.allalin.articlelibrary.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;

import com.allalin.articlelibrary.R;
import com.allalin.articlelibrary.data.callbacks.TWXCallback;
import com.allalin.articlelibrary.data.room.RoomCallback;
import com.allalin.articlelibrary.data.room.TWXDatabase;
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper;
import com.allalin.articlelibrary.data.room.models.TWXCollection;
import com.allalin.articlelibrary.data.room.models.TWXContentItem;
import com.allalin.articlelibrary.data.room.models.TWXProject;

public class TWXUrlNavigator {
    public interface UrlCallback {
        void isUrl();

        void isNotUrl(Uri uri);
    }

    /**
     * Opens a "tp-collection://collection[/item]" link and answers true; any other link answers
     * false. Whether the collection was found is told to the callback.
     */
    public static boolean onLoadUrlNavigateTpCollection(Uri uri, Activity activity, TWXProject project, TWXCollection fromCollection,
                                                        TWXContentItem fromItem, UrlCallback callback, String last) {
        // Any other scheme, or a tp-collection link without a host, is left to the caller.
        if (!"tp-collection".equals(uri.getScheme()) || uri.getHost() == null) {
            return false;
        }
        String itemName = uri.getPathSegments().isEmpty() ? null : uri.getPathSegments().get(0);
        // A one-element array lets the query hand the found item to onResult, since the inner
        // class can only capture effectively final locals.
        TWXContentItem[] item = new TWXContentItem[1];
        TWXDatabaseHelper.executeTask(activity, new RoomCallback<TWXCollection>() {
            @Override
            public TWXCollection executeQuery(TWXDatabase database) {
                TWXCollection collection = database.collectionsDao().find(uri.getHost());
                // The item is looked up only when the collection exists; if the item is not found,
                // the collection still opens without one.
                if (collection != null && itemName != null) {
                    item[0] = database.itemDao().findByCollection(project.getId(), collection.getId(), itemName);
                }
                return collection;
            }

            @Override
            public void onResult(TWXCollection collection) {
                if (collection == null) {
                    callback.isNotUrl(uri);
                } else {
                    TWXNavigator.navigateToViewControllerForCollection(collection, item[0], project, activity, true, 0);
                    callback.isUrl();
                }
            }
        });
        // True only says the link was recognised; whether it opened is reported later through the
        // callback.
        return true;
    }

    public static void showUnsupportedLinkView(Activity activity, String url, TWXCallback callback) {
        new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.unsupported_link, url))
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(dialog -> callback.callback())
                .show();
    }
}
