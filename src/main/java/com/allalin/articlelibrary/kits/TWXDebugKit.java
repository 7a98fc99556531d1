/*
 * Reports whether the running app was built debuggable.
 */
package com.allalin.articlelibrary.kits;

import android.content.pm.ApplicationInfo;

import com.allalin.articlelibrary.ui.TWXReaderApplication;

public class TWXDebugKit {
    /**
     * True when the application is built debuggable.
     */
    public static boolean isDebugMode() {
        // Tests the FLAG_DEBUGGABLE bit of the application flags; needs the application context to
        // be set already.
        return (TWXReaderApplication.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
