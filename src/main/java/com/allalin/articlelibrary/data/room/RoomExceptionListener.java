package com.allalin.articlelibrary.data.room;

/**
 * Implemented by a context that wants to hear of failed database tasks, on the main thread.
 */
public interface RoomExceptionListener {
    /**
     * Receives the exception thrown by the task's database work.
     */
    void onDatabaseError(Exception e);
}
