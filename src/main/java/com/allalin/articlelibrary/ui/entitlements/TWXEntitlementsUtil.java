/*
 * Builds an entitlement URL on the configured base URL by appending the path segments projects,
 * the project id, entitlements and the action, plus a collection_id query only when a collection
 * is given; for project p1, action signin and collection c1 that is
 * projects/p1/entitlements/signin?collection_id=c1.
 */
package com.allalin.articlelibrary.ui.entitlements;

import android.content.Context;
import android.net.Uri;

import com.allalin.articlelibrary.data.retrofit.base.TWXRetrofitBase;
import com.allalin.articlelibrary.data.room.models.TWXCollection;
import com.allalin.articlelibrary.data.room.models.TWXProject;

public class TWXEntitlementsUtil {
    /**
     * The entitlement server's address for an action such as "signin".
     */
    public static String urlForAction(TWXProject project, TWXCollection collection, String action, Context context) {
        Uri.Builder url = Uri.parse(TWXRetrofitBase.getBaseUrl()).buildUpon()
                .appendPath("projects").appendPath(project.getId()).appendPath("entitlements").appendPath(action);
        if (collection != null) {
            url.appendQueryParameter("collection_id", collection.getId());
        }
        return url.build().toString();
    }
}
