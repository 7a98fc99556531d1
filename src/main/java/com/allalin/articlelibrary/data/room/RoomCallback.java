package com.allalin.articlelibrary.data.room;

/**
 * A query run by TWXDatabaseHelper.executeTask on a background thread, whose result is handed to
 * onResult on the main thread.
 */
public interface RoomCallback<T> {
    /**
     * Runs off the main thread, so it must not touch views.
     */
    T executeQuery(TWXDatabase database);

    void onResult(T result);
}
