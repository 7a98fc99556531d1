/*
 * Opens and shares one Room database for the app, and reads a separate full-text search file for
 * each project with plain SQLite. The database file name depends on debug mode and reviewer mode.
 * getDatabase builds the shared instance on first use and builds it again after closeDatabase has
 * closed it. Both executeTask overloads run work against that instance on a background database
 * thread, then post results or errors to the main thread. Errors are logged and are also passed to
 * the context when it implements RoomExceptionListener.
 */
package com.allalin.articlelibrary.data.room;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;

import com.allalin.articlelibrary.data.room.migrations.TWXMigration12To16;
import com.allalin.articlelibrary.data.room.migrations.TWXMigration16To17;
import com.allalin.articlelibrary.data.room.models.TWXProject;
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings;
import com.allalin.articlelibrary.kits.TWXDebugKit;
import com.allalin.articlelibrary.kits.TWXFileKit;
import com.allalin.articlelibrary.kits.core.TWXLogger;

import java.io.File;
import java.util.ArrayList;

import needle.Needle;

public class TWXDatabaseHelper {
    public static final String EXTENSION = ".sqlite";
    /**
     * Shared instance that is null until the first getDatabase call and is replaced whenever it is
     * found closed.
     */
    private static TWXDatabase db;

    public static File getSearchDBPath(Context context, String projectId) {
        String name;
        // Debug and release builds use different file names; for example, project "p1" in a
        // release build gives "release.search.p1.sqlite" under the app's database directory.
        if (TWXDebugKit.isDebugMode()) name = "debug.search." + projectId + EXTENSION;
        else name = "release.search." + projectId + EXTENSION;
        String searchDbPath = TWXFileKit.databasePath(context) + name;
        return new File(searchDbPath);
    }

    public static String getDatabasePath(Context context) {
        String databasePath;
        if (TWXDebugKit.isDebugMode()) {
            // Reviewer mode gets its own file, so its data is kept apart from the data stored
            // under the normal application id.
            if (TWXReaderSettings.isReviewerMode())
                databasePath = TWXFileKit.databasePath(context) + "debug.reviewer" + EXTENSION;
            else
                databasePath = TWXFileKit.databasePath(context) + "debug." + TWXReaderSettings.applicationId() + EXTENSION;
        } else {
            // Release names also carry the package name string after the reviewer or application
            // id part, just before the extension.
            if (TWXReaderSettings.isReviewerMode())
                databasePath = TWXFileKit.databasePath(context) + "release.reviewer" + "com.allalin.articlelibrary" + EXTENSION;
            else
                databasePath = TWXFileKit.databasePath(context) + "release." + TWXReaderSettings.applicationId() + "com.allalin.articlelibrary" + EXTENSION;
        }

        return databasePath;
    }

    public static void closeDatabase() {
        if (db != null && db.isOpen()) db.close();
    }

    public static boolean canSearch(Context context, TWXProject project) {
        // Only checks that the search file exists and does not open it.
        return getSearchDBPath(context, project.getId()).exists();
    }

    public static ArrayList<String> search(Context context, String query, TWXProject project) {
        ArrayList<String> result = new ArrayList<>();
        // Never returns null; any exception is logged and the list read up to that point is
        // returned.
        try (SQLiteDatabase sqldb = SQLiteDatabase.openDatabase(getSearchDBPath(context, project.getId()).getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            String stm = "SELECT DISTINCT ContentItemUUID\n" +
                    "FROM search_index \n" +
                    "WHERE search_index MATCH ?\n" +
                    "LIMIT 100";
            // The trailing "*" makes the full-text MATCH a prefix search, so "cat" also finds
            // "catalog".
            // Cursor and connection are closed on success and on failure alike.
            try (Cursor cursor = sqldb.rawQuery(stm, new String[]{query + "*"})) {
                // Rows are read only when the cursor has any, and DISTINCT plus LIMIT keep the
                // list to at most 100 unique ids.
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    int idx = cursor.getColumnIndex("ContentItemUUID");
                    result.add(cursor.getString(idx));
                    while (cursor.moveToNext()) {
                        result.add(cursor.getString(idx));
                    }
                }
            }
        } catch (Exception x) {
            TWXLogger.error(x);
        }
        return result;
    }

    /**
     * Synchronized so that two threads cannot each build a separate instance at the same time.
     */
    public static synchronized TWXDatabase getDatabase(Context context) {
        if (db == null || !db.isOpen()) {
            RoomDatabase.Builder<TWXDatabase> dbBuilder = Room.databaseBuilder(
                    context.getApplicationContext(),
                    TWXDatabase.class,
                    getDatabasePath(context));

            // Room chains the listed migrations, so a file at version 12 is moved to 16 and then
            // to 17.
            dbBuilder.addMigrations(getMigrations());

            // In release builds a missing migration path makes Room drop and recreate the tables,
            // which loses stored data; debug builds get Room's exception instead.
            if (!TWXDebugKit.isDebugMode()) {
                dbBuilder.fallbackToDestructiveMigration();
            }

            db = dbBuilder.build();
        }

        return db;
    }

    public static void executeTask(final Context context, final RoomExecutor executor) {
        // Runs the executor off the main thread and returns nothing to the caller.
        Needle.onBackgroundThread().withTaskType("database-thread").execute(() -> {
            try {
                executor.execute(getDatabase(context));
            } catch (Exception x) {
                // Logging and the listener call happen on the main thread, so the listener may
                // update the UI.
                Needle.onMainThread().execute(new Runnable() {
                    @Override
                    public void run() {
                        TWXLogger.error("ROOM ERROR", x);
                        // A context that does not implement RoomExceptionListener gets only the
                        // log entry.
                        if (context instanceof RoomExceptionListener) {
                            ((RoomExceptionListener) context).onDatabaseError(x);
                        }
                    }
                });
            }
        });
    }

    public static void executeTask(final Context context, final RoomCallback callback) {
        Needle.onBackgroundThread().withTaskType("database-thread").execute(() -> {
            try {
                // The query result is handed to onResult on the main thread; an exception thrown
                // by onResult is not caught here, because it runs later in the posted task.
                Object result = callback.executeQuery(getDatabase(context));
                Needle.onMainThread().execute(() -> {
                    callback.onResult(result);
                });
            } catch (Exception x) {
                Needle.onMainThread().execute(() -> {
                    TWXLogger.error("ROOM ERROR", x);
                    if (context instanceof RoomExceptionListener) {
                        ((RoomExceptionListener) context).onDatabaseError(x);
                    }
                });
            }
        });
    }

    public static Migration[] getMigrations() {
        // Builds a new array and new migration objects on each call.
        return new Migration[]{
                new TWXMigration12To16(),
                new TWXMigration16To17()
        };
    }
}
