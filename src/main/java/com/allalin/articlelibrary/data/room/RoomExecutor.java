package com.allalin.articlelibrary.data.room;

/**
 * Database work run by TWXDatabaseHelper.executeTask on a background thread, with no result.
 */
public interface RoomExecutor {
    /**
     * Runs off the main thread, so it may block on database calls.
     */
    void execute(TWXDatabase database);
}
