/*
 * Tests TWXDatabaseHelper under Robolectric: each test takes the shared database from getDatabase
 * when its instance is built and closes it afterwards, so the next test opens it again. The DAO
 * test seeds projects, collections, items and fonts, then checks lookups, cursor columns and
 * deletes. The migration test edits the file on disk and reopens it. The remaining tests cover the
 * string map converter, full-text search over a per-project index file, and how executeTask routes
 * results and failures.
 */
package com.allalin.articlelibrary.data.room;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.allalin.articlelibrary.Await;
import com.allalin.articlelibrary.data.room.converter.StringMapConverter;
import com.allalin.articlelibrary.data.room.models.TWXCollection;
import com.allalin.articlelibrary.data.room.models.TWXContentItem;
import com.allalin.articlelibrary.data.room.models.TWXCustomFont;
import com.allalin.articlelibrary.data.room.models.TWXProject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class TWXDatabaseHelperTest {
    /**
     * JUnit builds a new instance for each test method, so these initialisers run once per test
     * and getDatabase is called before any test body.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final TWXDatabase db = TWXDatabaseHelper.getDatabase(context);

    /**
     * Closing after every test means each test starts from its own getDatabase call, which the
     * migration test also relies on when it reopens the edited file.
     */
    @After
    public void close() {
        TWXDatabaseHelper.closeDatabase();
    }

    private static TWXCollection collection(String id, String projectId, String name, String title) {
        TWXCollection collection = new TWXCollection();
        collection.setId(id);
        collection.setProjectId(projectId);
        collection.setName(name);
        collection.setTitle(title);
        // Only a collection whose id is literally "root" is marked as root, which is the one
        // getRoot("p1") is expected to return below.
        collection.setRoot(id.equals("root"));
        return collection;
    }

    private static TWXContentItem item(String id, String collectionId, String name) {
        TWXContentItem item = new TWXContentItem();
        item.setId(id);
        // Every item belongs to project p1 and its title is the name plus " title", so item i2 is
        // titled "Second title".
        item.setProjectId("p1");
        item.setCollectionId(collectionId);
        item.setName(name);
        item.setTitle(name + " title");
        return item;
    }

    @Test
    public void daoQueriesTheJobsRestOn() throws Exception {
        // Await.onBackground runs the block and hands back its value (the migration test uses that
        // value), so a block with nothing to give returns null.
        Await.onBackground(() -> {
            TWXProject project = new TWXProject();
            project.setId("p1");
            db.projectsDao().insert(project);
            // "other" belongs to p2, so it is left out of the p1 cursor count of 2 further down.
            db.collectionsDao().insert(collection("root", "p1", "Home", "Home"), collection("news", "p1", "News", "Latest News"),
                    collection("other", "p2", "Other", "Other"));
            db.itemDao().insert(item("i1", "news", "Story"), item("i2", "news", "Second"), item("i3", "root", "Story"));
            TWXCustomFont font = new TWXCustomFont();
            // The font id is set through the field directly rather than a setter.
            font.id = "f1";
            font.setProjectId("p1");
            db.fontsDao().insert(font);

            assertEquals("root", db.collectionsDao().getRoot("p1").getId());
            assertEquals("p1", db.projectsDao().getProjectById("p1").getId());
            assertNull(db.projectsDao().getProjectById("none"));
            // The lookup ignores case and matches either the name ("News", "NEWS") or the title
            // ("latest news" against "Latest News").
            for (String name : new String[]{"News", "NEWS", "latest news"}) {
                assertEquals("news", db.collectionsDao().find(name).getId());
            }
            assertNull(db.collectionsDao().find("missing"));
            // The padded, upper-case " STORY " is expected to match i1; i3 is also named Story but
            // lives in the root collection, so the collection id decides between them.
            assertEquals("i1", db.itemDao().findByCollection("p1", "news", " STORY ").getId());
            // "second title" matches i2 by its title rather than its name.
            assertEquals("i2", db.itemDao().findByCollection("p1", "news", "second title").getId());
            assertNull(db.itemDao().findByCollection("p1", "news", "missing"));
            assertEquals(2, db.itemDao().getAllFromCollectionId("p1", "news").size());
            // The cursor carries just these three columns in this order, so changing the query's
            // column list breaks this check; try-with-resources closes the cursor.
            try (Cursor cursor = db.collectionsDao().getCursorAllByProjectId("p1")) {
                assertEquals(2, cursor.getCount());
                assertEquals(Arrays.asList("id", "is_offline", "is_free"), Arrays.asList(cursor.getColumnNames()));
            }
            try (Cursor cursor = db.itemDao().getCursorAllByProjectId("p1")) {
                assertEquals(3, cursor.getCount());
                assertEquals(Arrays.asList("id", "content_url_string", "last_visit"), Arrays.asList(cursor.getColumnNames()));
            }
            // Deleting by p2 removes nothing because the only font belongs to p1, so one row
            // remains until the p1 delete.
            db.fontsDao().deleteAllByProjectId("p2");
            assertEquals(1, db.query("SELECT id FROM fonts", null).getCount());
            db.fontsDao().deleteAllByProjectId("p1");
            assertEquals(0, db.query("SELECT id FROM fonts", null).getCount());
            return null;
        });
    }

    @Test
    public void databaseAtVersion12OpensAt17WithItsRows() throws Exception {
        // Version 12 is version 17 less the fonts and durations tables and projects.resource_etag.
        Await.onBackground(() -> {
            // A row written under the current schema, checked again after the downgrade and
            // reopen.
            TWXProject project = new TWXProject();
            project.setId("old");
            db.projectsDao().insert(project);
            return null;
        });
        // Closed first so the file can be opened directly with SQLiteDatabase while no helper
        // connection holds it.
        TWXDatabaseHelper.closeDatabase();
        SQLiteDatabase old = SQLiteDatabase.openDatabase(TWXDatabaseHelper.getDatabasePath(context), null, SQLiteDatabase.OPEN_READWRITE);
        old.execSQL("DROP TABLE fonts");
        old.execSQL("DROP TABLE durations");
        old.execSQL("ALTER TABLE projects DROP COLUMN resource_etag");
        // setVersion writes SQLite's user_version, which the next open compares with the current
        // version to run the upgrade from 12.
        old.setVersion(12);
        old.close();

        TWXDatabase migrated = TWXDatabaseHelper.getDatabase(context);
        // The project row written before the downgrade must survive the upgrade.
        assertNotNull(Await.onBackground(() -> migrated.projectsDao().getProjectById("old")));
        Await.onBackground(() -> {
            // This insert fails if the upgrade did not recreate the fonts table.
            migrated.fontsDao().insert(new TWXCustomFont());
            return null;
        });
    }

    @Test
    public void stringMapConverterRoundTripsAndStoresNullAsEmpty() {
        // A value containing a slash must come back unchanged from a round trip.
        assertEquals(Collections.singletonMap("cover", "a/b.png"),
                StringMapConverter.toMap(StringMapConverter.toString(Collections.singletonMap("cover", "a/b.png"))));
        // A null map is encoded to a value that decodes to an empty map, not to null.
        assertTrue(StringMapConverter.toMap(StringMapConverter.toString(null)).isEmpty());
    }

    @Test
    public void searchFindsPrefixesAndAnswersEmptyWithoutIndex() {
        TWXProject project = new TWXProject();
        project.setId("p1");
        // With no index file yet, search answers an empty list rather than failing.
        assertTrue(TWXDatabaseHelper.search(context, "cat", project).isEmpty());

        File file = TWXDatabaseHelper.getSearchDBPath(context, "p1");
        // The per-project path may sit in folders that do not exist yet, so they are created
        // before SQLite creates the file.
        file.getParentFile().mkdirs();
        SQLiteDatabase index = SQLiteDatabase.openOrCreateDatabase(file, null);
        // The fts4 table with ContentItemUUID and body columns is the layout search reads; "cat"
        // should match "a catalog" as a prefix but not "dogs", giving just i1.
        index.execSQL("CREATE VIRTUAL TABLE search_index USING fts4(ContentItemUUID, body)");
        index.execSQL("INSERT INTO search_index VALUES ('i1', 'a catalog'), ('i2', 'dogs')");
        index.close();
        assertEquals(Collections.singletonList("i1"), TWXDatabaseHelper.search(context, "cat", project));
    }

    /**
     * Passed as the context to executeTask; implementing RoomExceptionListener is how a failing
     * task's exception reaches the test, which keeps the latest one in error.
     */
    static class ListeningContext extends ContextWrapper implements RoomExceptionListener {
        Exception error;

        ListeningContext(Context base) {
            super(base);
        }

        @Override
        public void onDatabaseError(Exception e) {
            error = e;
        }
    }

    @Test
    public void executeTaskHandsResultsToTheMainThreadAndErrorsToTheListener() {
        ListeningContext listening = new ListeningContext(context);
        // Slot 0 takes the count and slot 1 whether onResult ran on the main looper.
        Object[] result = new Object[2];
        TWXDatabaseHelper.executeTask(listening, new RoomCallback<Integer>() {
            @Override
            public Integer executeQuery(TWXDatabase database) {
                return database.projectsDao().getAll().size();
            }

            @Override
            public void onResult(Integer count) {
                result[0] = count;
                result[1] = Looper.myLooper() == Looper.getMainLooper();
            }
        });
        // The result arrives later, so the test polls for it; this test inserts no projects, so
        // the expected count is 0.
        Await.until(() -> result[0] != null);
        assertArrayEquals(new Object[]{0, true}, result);

        // The cast gives the lambda the RoomExecutor type; its exception is expected in
        // onDatabaseError instead of being thrown out of executeTask.
        TWXDatabaseHelper.executeTask(listening, (RoomExecutor) database -> {
            throw new IllegalStateException("broken");
        });
        Await.until(() -> listening.error != null);
        assertEquals("broken", listening.error.getMessage());
    }
}
