package com.allalin.articlelibrary.kits;

public class TWXDateKit {
    /**
     * Seconds since the epoch.
     */
    public static long getUnixTimestamp() {
        // Integer division drops the milliseconds: 1999 ms gives 1.
        return System.currentTimeMillis() / 1000;
    }
}
