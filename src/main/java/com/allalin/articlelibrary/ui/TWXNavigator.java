/*
 * Starts the app's screens from an activity: collection, error, entitlements and settings. Ids and
 * flags travel as intent extras under hyphenated keys such as "project-id", so the receiving
 * screens must read the same keys. The entitlements screen instead gets its project and collection
 * through static fields, set just before it is started for result with REQUEST_ENTITLEMENTS.
 */
package com.allalin.articlelibrary.ui;

import android.app.Activity;
import android.content.Intent;

import com.allalin.articlelibrary.data.room.models.TWXCollection;
import com.allalin.articlelibrary.data.room.models.TWXContentItem;
import com.allalin.articlelibrary.data.room.models.TWXProject;
import com.allalin.articlelibrary.ui.activities.TWXCollectionActivity;
import com.allalin.articlelibrary.ui.activities.TWXEntitlementsActivity;
import com.allalin.articlelibrary.ui.activities.TWXErrorActivity;
import com.allalin.articlelibrary.ui.activities.TWXSettingsActivity;

public class TWXNavigator {
    /**
     * Request code the calling activity checks in onActivityResult to recognise the answer of the
     * entitlements screen.
     */
    public static final int REQUEST_ENTITLEMENTS = 8;

    /**
     * The project and collection the sign-in screen works on: the very instances it was handed, so
     * the token set on the project is seen by the screen that asked.
     */
    private static TWXProject entitlementsProject;
    private static TWXCollection entitlementsCollection;

    public static void navigateToViewControllerForCollection(TWXCollection collection, TWXContentItem item, TWXProject project,
                                                             Activity activity, boolean animated, int position) {
        // Only ids are passed; project and collection must be non-null, or getId throws.
        Intent intent = new Intent(activity, TWXCollectionActivity.class)
                .putExtra("project-id", project.getId())
                .putExtra("collection-id", collection.getId());
        // Without an item the "item-id" extra is absent, so the receiving screen has to treat it
        // as optional.
        if (item != null) {
            intent.putExtra("item-id", item.getId());
        }
        activity.startActivity(intent);
    }

    public static void navigateToErrorView(Activity activity, String message, boolean canRetry, boolean isFatal) {
        activity.startActivity(new Intent(activity, TWXErrorActivity.class)
                .putExtra("message", message)
                .putExtra("can-retry", canRetry)
                .putExtra("is-fatal", isFatal));
    }

    public static void navigateToEntitlementsForProject(TWXProject project, TWXCollection collection, TWXContentItem item,
                                                        boolean flag, Activity activity) {
        // Set before startActivityForResult so they are in place when the screen reads them; they
        // are never cleared and keep the last project and collection.
        entitlementsProject = project;
        entitlementsCollection = collection;
        activity.startActivityForResult(new Intent(activity, TWXEntitlementsActivity.class), REQUEST_ENTITLEMENTS);
    }

    public static TWXProject getEntitlementsProject() {
        return entitlementsProject;
    }

    public static TWXCollection getEntitlementsCollection() {
        return entitlementsCollection;
    }

    public static void navigateToSettingsForProject(TWXProject project, TWXCollection collection, TWXContentItem item, Activity activity) {
        Intent intent = new Intent(activity, TWXSettingsActivity.class);
        // A null project still opens settings, just without the project extras.
        if (project != null) {
            intent.putExtra("project-id", project.getId()).putExtra("project-title", project.getTitle());
        }
        activity.startActivity(intent);
    }
}
