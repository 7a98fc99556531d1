package com.allalin.articlelibrary.data.room.models;

/**
 * The entitlements part of the application response; not stored as a table.
 */
public class TWXEntitlements {
    /**
     * No setter exists, so code here can only read it; null until filled.
     */
    private String token;

    public String getToken() {
        return token;
    }
}
