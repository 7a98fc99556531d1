/*
 * Static helpers over one private preferences file, storing purchased product ids, the preview
 * flag and a per-project advanced filter log; every write uses apply, so it is saved
 * asynchronously.
 */
package com.allalin.articlelibrary.data.userSettings;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class TWXPreferences {
    private static final String PURCHASES = "purchases";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("twx_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Adds the product to the set of purchased product ids.
     */
    public static void registerPurchase(String productId, Context context) {
        // The set returned by getStringSet must not be modified, so it is copied before adding; a
        // duplicate product id leaves the set unchanged.
        Set<String> purchases = new HashSet<>(preferences(context).getStringSet(PURCHASES, new HashSet<>()));
        purchases.add(productId);
        preferences(context).edit().putStringSet(PURCHASES, purchases).apply();
    }

    public static void setTwixlPreviewPublication(boolean isPreview, Context context) {
        preferences(context).edit().putBoolean("preview_publication", isPreview).apply();
    }

    public static void setAdvancedFilterLog(String projectId, String log, Context context) {
        preferences(context).edit().putString("advanced_filter_log_" + projectId, log).apply();
    }

    public static String getAdvancedFilterLog(String projectId, Context context) {
        // Keyed like the setter; a project with no saved log gets an empty string, not null.
        return preferences(context).getString("advanced_filter_log_" + projectId, "");
    }
}
