package com.allalin.articlelibrary.util.analytics;

import android.content.Context;

import com.allalin.articlelibrary.data.room.models.TWXProject;
import com.allalin.articlelibrary.kits.core.TWXLogger;

/**
 * Analytics events. No analytics backend is bundled: events go to the log only.
 */
public class TWXAnalyticsService {
    /**
     * Created lazily and shared. The context passed in is not kept.
     */
    private static TWXAnalyticsService instance;

    /**
     * Synchronized, so concurrent first calls never create two instances.
     */
    public static synchronized TWXAnalyticsService getInstance(Context context) {
        if (instance == null) {
            instance = new TWXAnalyticsService();
        }
        return instance;
    }

    /**
     * project must not be null, because its id is logged.
     */
    public void startSessionForProject(TWXProject project) {
        TWXLogger.info("Analytics: session started for project " + project.getId());
    }

    /**
     * The token itself is never logged.
     */
    public void signinWithEntitlementToken(String token, TWXProject project) {
        TWXLogger.info("Analytics: signed in to project " + project.getId());
    }

    public void endSession() {
        TWXLogger.info("Analytics: session ended");
    }
}
