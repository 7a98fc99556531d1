/*
 * Lifecycle hooks: startup makes sure the local content folder exists, coming to the foreground
 * opens an analytics session for the project, and going to the background ends it.
 */
package com.allalin.articlelibrary.kits.core;

import android.app.Activity;
import android.content.Context;

import com.allalin.articlelibrary.data.room.models.TWXProject;
import com.allalin.articlelibrary.kits.TWXFileKit;
import com.allalin.articlelibrary.util.analytics.TWXAnalyticsService;

public class TWXTasks {
    public static void performStartupTasks(Context context, TWXProject project) {
        TWXFileKit.createDirectory(TWXFileKit.localPath(context));
    }

    public static void performEnterForegroundTasks(Activity activity, TWXProject project) {
        // A null project opens no session, while the background hook still calls endSession.
        if (project != null) {
            TWXAnalyticsService.getInstance(activity).startSessionForProject(project);
        }
    }

    public static void performEnterBackgroundTasks(Activity activity) {
        TWXAnalyticsService.getInstance(activity).endSession();
    }
}
