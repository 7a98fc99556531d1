/*
 * Formats byte counts with binary units.
 */
package com.allalin.articlelibrary.kits;

import java.text.DecimalFormat;

public class TWXDiskUsageKit {
    /**
     * A size for people: "0 B", "512 B", "1.5 MB".
     */
    public static String readableFileSize(long size) {
        if (size <= 0) return "0 B";
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        // Unit index is the base-1024 log, capped at TB: 1536 gives 1.06, so group 1 and "1.5 KB".
        int group = Math.min(units.length - 1, (int) (Math.log10(size) / Math.log10(1024)));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, group)) + " " + units[group];
    }
}
