/*
 * Sets the result code the starting activity will receive, then closes this activity.
 */
package com.allalin.articlelibrary.kits;

import android.app.Activity;

public class TWXActivityKit {
    public static void finishWithMessage(int resultCode, Activity activity) {
        activity.setResult(resultCode);
        activity.finish();
    }
}
