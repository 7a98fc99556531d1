package com.allalin.articlelibrary.data.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TWXDatabaseHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void close() {
        TWXDatabaseHelper.closeDatabase();
    }

    static TWXCollection collection(String id, String projectId, String name, String title, boolean root) {
        TWXCollection collection = new TWXCollection();
        collection.setId(id);
        collection.setProjectId(projectId);
        collection.setName(name);
        collection.setTitle(title);
        collection.setRoot(root);
        return collection;
    }

    static TWXContentItem item(String id, String projectId, String collectionId, String name) {
        TWXContentItem item = new TWXContentItem();
        item.setId(id);
        item.setProjectId(projectId);
        item.setCollectionId(collectionId);
        item.setName(name);
        item.setTitle(name + " title");
        return item;
    }

    @Test
    public void daoQueriesTheJobsRestOn() throws Exception {
        TWXDatabase db = TWXDatabaseHelper.getDatabase(context);
        Await.onBackground(() -> {
            TWXProject project = new TWXProject();
            project.setId("p1");
            project.setTitle("First");
            db.projectsDao().insert(project);
            db.collectionsDao().insert(collection("root", "p1", "Home", "Home Page", true),
                    collection("news", "p1", "News", "Latest News", false),
                    collection("other", "p2", "Other", "Other", true));
            TWXContentItem stored = item("i1", "p1", "news", "Story");
            stored.setContentUrlString("/local/i1");
            db.itemDao().insert(stored, item("i2", "p1", "news", "Second"), item("i3", "p2", "other", "Story"));
            return null;
        });

        assertEquals("root", Await.onBackground(() -> db.collectionsDao().getRoot("p1")).getId());
        assertEquals("First", Await.onBackground(() -> db.projectsDao().getProjectById("p1")).getTitle());
        assertNull(Await.onBackground(() -> db.projectsDao().getProjectById("none")));
        assertEquals("news", Await.onBackground(() -> db.collectionsDao().find("News")).getId());
        assertEquals("news", Await.onBackground(() -> db.collectionsDao().find("NEWS")).getId());
        assertEquals("news", Await.onBackground(() -> db.collectionsDao().find("latest news")).getId());
        assertNull(Await.onBackground(() -> db.collectionsDao().find("missing")));
        assertEquals("i1", Await.onBackground(() -> db.itemDao().findByCollection("p1", "news", " STORY ")).getId());
        assertEquals("i2", Await.onBackground(() -> db.itemDao().findByCollection("p1", "news", "second title")).getId());
        assertNull(Await.onBackground(() -> db.itemDao().findByCollection("p1", "root", "Story")));
        assertEquals(2, Await.onBackground(() -> db.itemDao().getAllFromCollectionId("p1", "news")).size());

        Await.onBackground(() -> {
            try (Cursor cursor = db.collectionsDao().getCursorAllByProjectId("p1")) {
                assertEquals(2, cursor.getCount());
                assertEquals(Arrays.asList("id", "is_offline", "is_free"), Arrays.asList(cursor.getColumnNames()));
            }
            try (Cursor cursor = db.itemDao().getCursorAllByProjectId("p1")) {
                assertEquals(2, cursor.getCount());
                cursor.moveToFirst();
                assertEquals("/local/i1", cursor.getString(cursor.getColumnIndex("content_url_string")));
                assertEquals(Arrays.asList("id", "content_url_string", "last_visit"), Arrays.asList(cursor.getColumnNames()));
            }
            TWXCustomFont font = new TWXCustomFont();
            font.id = "f1";
            font.setProjectId("p1");
            db.fontsDao().insert(font);
            db.fontsDao().deleteAllByProjectId("p2");
            db.collectionStyleDao().deleteAllByProjectId("p1");
            return null;
        });
        Await.onBackground(() -> {
            try (Cursor cursor = db.query("SELECT id FROM fonts", null)) {
                assertEquals(1, cursor.getCount());
            }
            db.fontsDao().deleteAllByProjectId("p1");
            try (Cursor cursor = db.query("SELECT id FROM fonts", null)) {
                assertEquals(0, cursor.getCount());
            }
            return null;
        });
    }

    @Test
    public void databaseAtVersion12OpensAt17WithItsRows() throws Exception {
        // Version 12 is version 17 less the fonts and durations tables and projects.resource_etag.
        Await.onBackground(() -> {
            TWXProject project = new TWXProject();
            project.setId("old");
            project.setTitle("Old");
            TWXDatabaseHelper.getDatabase(context).projectsDao().insert(project);
            return null;
        });
        TWXDatabaseHelper.closeDatabase();
        SQLiteDatabase old = SQLiteDatabase.openDatabase(TWXDatabaseHelper.getDatabasePath(context), null, SQLiteDatabase.OPEN_READWRITE);
        old.execSQL("DROP TABLE fonts");
        old.execSQL("DROP TABLE durations");
        old.execSQL("ALTER TABLE projects DROP COLUMN resource_etag");
        old.setVersion(12);
        old.close();

        TWXDatabase db = TWXDatabaseHelper.getDatabase(context);
        TWXProject project = Await.onBackground(() -> db.projectsDao().getProjectById("old"));
        assertEquals("Old", project.getTitle());
        assertNull(project.getResourceEtag());
        Await.onBackground(() -> {
            TWXCustomFont font = new TWXCustomFont();
            font.id = "f";
            db.fontsDao().insert(font);
            return null;
        });
    }

    @Test
    public void stringMapConverterRoundTripsAndStoresNullAsEmpty() {
        Map<String, String> map = StringMapConverter.toMap(StringMapConverter.toString(Collections.singletonMap("cover", "a/b.png")));
        assertEquals(Collections.singletonMap("cover", "a/b.png"), map);
        assertTrue(StringMapConverter.toMap(StringMapConverter.toString(null)).isEmpty());
    }

    @Test
    public void searchFindsPrefixesAndAnswersEmptyWithoutIndex() {
        TWXProject project = new TWXProject();
        project.setId("p1");
        assertTrue(TWXDatabaseHelper.search(context, "cat", project).isEmpty());
        assertFalse(TWXDatabaseHelper.canSearch(context, project));

        File file = TWXDatabaseHelper.getSearchDBPath(context, "p1");
        file.getParentFile().mkdirs();
        SQLiteDatabase index = SQLiteDatabase.openOrCreateDatabase(file, null);
        index.execSQL("CREATE VIRTUAL TABLE search_index USING fts4(ContentItemUUID, body)");
        index.execSQL("INSERT INTO search_index VALUES ('i1', 'a catalog of things')");
        index.execSQL("INSERT INTO search_index VALUES ('i2', 'dogs only')");
        index.close();

        ArrayList<String> found = TWXDatabaseHelper.search(context, "cat", project);
        assertEquals(Collections.singletonList("i1"), found);
        assertTrue(TWXDatabaseHelper.canSearch(context, project));
    }

    static class ListeningContext extends ContextWrapper implements RoomExceptionListener {
        Exception error;
        boolean errorOnMainThread;

        ListeningContext(Context base) {
            super(base);
        }

        @Override
        public void onDatabaseError(Exception e) {
            error = e;
            errorOnMainThread = Looper.myLooper() == Looper.getMainLooper();
        }
    }

    @Test
    public void executeTaskHandsResultsToTheMainThreadAndErrorsToTheListener() {
        ListeningContext listening = new ListeningContext(context);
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
        Await.until(() -> result[0] != null);
        assertEquals(0, result[0]);
        assertEquals(true, result[1]);

        TWXDatabaseHelper.executeTask(listening, (RoomExecutor) database -> {
            throw new IllegalStateException("broken");
        });
        Await.until(() -> listening.error != null);
        assertEquals("broken", listening.error.getMessage());
        assertTrue(listening.errorOnMainThread);
    }
}
