/*
 * Static readers of build resources (application id, server environment, reviewer flag, launch
 * screen text style) through the application's stored context, plus the package name and version
 * from the PackageManager.
 */
package com.allalin.articlelibrary.data.userSettings;

import android.content.Context;
import android.content.pm.PackageManager;

import com.allalin.articlelibrary.R;
import com.allalin.articlelibrary.ui.TWXReaderApplication;

/**
 * The build's settings, read from res/values/settings.xml.
 */
public class TWXReaderSettings {
    /**
     * The resource readers rely on TWXReaderApplication.getContext, which is only set in its
     * onCreate; called before that, they throw a NullPointerException.
     */
    public static String applicationId() {
        return TWXReaderApplication.getContext().getString(R.string.application_id);
    }

    /**
     * The distribution server's base URL.
     */
    public static String environment() {
        return TWXReaderApplication.getContext().getString(R.string.environment);
    }

    public static boolean isReviewerMode() {
        return TWXReaderApplication.getContext().getResources().getBoolean(R.bool.reviewer_mode);
    }

    /**
     * "light" or "dark": the colour of the launch screen's texts and icons.
     */
    public static String launchScreenTextStyle() {
        return TWXReaderApplication.getContext().getString(R.string.launch_screen_text_style);
    }

    public static String appIdentifier(Context context) {
        return context.getPackageName();
    }

    public static String appVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
