package com.allalin.articlelibrary.data.retrofit.base;

import com.allalin.articlelibrary.kits.core.TWXLogger;

/**
 * The answer of a call to the distribution server; overriders call super so the outcome is logged.
 */
public class TWXRetroCallback<T> {
    /**
     * Gets only successful responses; HTTP errors arrive at onFailure as an IOException.
     */
    public void onResponse(int statusCode, T response) {
        TWXLogger.debug("Response: " + statusCode);
    }

    public void onFailure(Throwable t) {
        TWXLogger.error("Request failed", t);
    }
}
