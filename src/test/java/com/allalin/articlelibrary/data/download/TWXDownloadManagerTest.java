package com.allalin.articlelibrary.data.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.allalin.articlelibrary.Await;
import com.allalin.articlelibrary.data.download.models.TWXArticleUpdate;
import com.allalin.articlelibrary.data.download.models.TWXOfflineInfo;
import com.allalin.articlelibrary.data.retrofit.base.TWXRetrofitBase;
import com.allalin.articlelibrary.data.room.TWXDatabase;
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper;
import com.allalin.articlelibrary.data.room.models.TWXCollection;
import com.allalin.articlelibrary.data.room.models.TWXContentItem;
import com.allalin.articlelibrary.data.room.models.TWXProject;
import com.allalin.articlelibrary.kits.TWXFileKit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class TWXDownloadManagerTest implements TWXDownloadSubscribe.TWXDownloaderSubscriber {
    private final Context context = RuntimeEnvironment.getApplication();
    private final TWXDownloadManager manager = TWXDownloadManager.getJobManager(context);
    private final MockWebServer server = new MockWebServer();
    private final List<TWXArticleUpdate> updates = new ArrayList<>();
    private final TWXProject project = new TWXProject();
    private final TWXCollection[] collections = {new TWXCollection()};
    private TWXDatabase db;
    private byte[] searchIndex;
    private int completions;
    private long delay;

    @Override
    public void onDownloadOfflineComplete() {
        completions++;
    }

    @Override
    public void onDownloadArticleUpdate(TWXArticleUpdate articleUpdate) {
        updates.add(articleUpdate);
    }

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getRequestUrl().encodedPath();
                if (path.contains("missing") || (path.endsWith("search.sqlite") && searchIndex == null))
                    return new MockResponse().setResponseCode(404).setBody("{\"error\":\"Not found\"}");
                return new MockResponse().setBodyDelay(delay, TimeUnit.MILLISECONDS)
                        .setBody(path.endsWith("search.sqlite") ? new Buffer().write(searchIndex) : new Buffer().writeUtf8("file " + path));
            }
        });
        server.start();
        TWXRetrofitBase.setEnvironment(server.url("/").toString());
        TWXDownloadSubscribe.subscribe(this);
        db = TWXDatabaseHelper.getDatabase(context);
        project.setId("p1");
        collections[0].setId("c1");
        collections[0].setProjectId("p1");
    }

    @After
    public void tearDown() throws Exception {
        TWXDownloadSubscribe.remove(this);
        server.shutdown();
        TWXRetrofitBase.setEnvironment(null);
        TWXDatabaseHelper.closeDatabase();
    }

    private void storeItems(long size, String... articleUrls) throws Exception {
        Await.onBackground(() -> {
            for (int i = 0; i < articleUrls.length; i++) {
                TWXContentItem item = new TWXContentItem();
                item.setId("i" + i);
                item.setProjectId("p1");
                item.setCollectionId("c1");
                item.setContentSize(size);
                item.setArticleUrl(articleUrls[i]);
                item.setImageLibrary(Collections.singletonMap("cover", "images/i" + i + ".png"));
                db.itemDao().insert(item);
            }
            db.collectionsDao().insert(collections);
            return null;
        });
    }

    private TWXOfflineInfo offlineInfo() {
        TWXOfflineInfo[] info = new TWXOfflineInfo[1];
        manager.canOfflineDownload(project, collections, offlineInfo -> info[0] = offlineInfo);
        Await.until(() -> info[0] != null);
        return info[0];
    }

    @Test
    public void canOfflineDownloadCountsWhatIsNotOnDiskAndChecksTheSpace() throws Exception {
        storeItems(100, "articles/a.html", "articles/b.html");
        File onDisk = new File(context.getFilesDir(), "b.html");
        onDisk.createNewFile();
        Await.onBackground(() -> {
            TWXContentItem item = db.itemDao().getById("i1");
            item.setContentUrlString(onDisk.getPath());
            db.itemDao().insert(item);
            return null;
        });
        TWXOfflineInfo info = offlineInfo();
        assertNull(info.getThrowable());
        assertEquals(1, info.getArticleCount());
        assertEquals(1, info.getImageCount());
        assertEquals(100, info.getToDownload());
        assertTrue(info.getMaxSize() > 0);

        onDisk.delete();
        storeItems(Long.MAX_VALUE / 4, "articles/a.html", "articles/b.html");
        info = offlineInfo();
        assertEquals(2, info.getArticleCount());
        assertEquals(TWXDownloadManager.ERROR_NOT_ENOUGH_SPACE, info.getThrowable().getMessage());

        Await.onBackground(() -> {
            db.itemDao().clearAll();
            return null;
        });
        assertEquals(0, offlineInfo().getArticleCount());
    }

    @Test
    public void startDownloadingCollectionsSavesEveryFileAndMarksTheCollectionsOffline() throws Exception {
        storeItems(10, "articles/a.html", "articles/b.html");
        String tag = manager.startDownloadingCollections(project, collections);
        assertTrue(manager.isDownloadingProject("p1"));
        Await.until(() -> completions == 1);
        assertFalse(manager.isDownloadingProject("p1"));
        assertEquals(4, updates.size());
        assertEquals(2, updates.stream().filter(u -> u.getStage() == 4 && u.getTag().startsWith("offline_" + tag) && u.getThrowable() == null).count());
        assertEquals(2, updates.stream().filter(u -> u.getStage() == 5 && u.getTag().startsWith("offline_" + tag)).count());

        TWXContentItem item = Await.onBackground(() -> db.itemDao().getById("i1"));
        File article = new File(TWXFileKit.localPath(context) + "p1/i1/b.html");
        assertEquals(article.getPath(), item.getContentUrlString());
        assertEquals("file /projects/p1/articles/b.html", new String(Files.readAllBytes(article.toPath())));
        assertTrue(new File(TWXFileKit.localPath(context) + "p1/i1/i1.png").exists());
        assertEquals(article.length() + new File(TWXFileKit.localPath(context) + "p1/i1/i1.png").length(), item.getDiskUsage());
        assertTrue(Await.onBackground(() -> db.collectionsDao().getById("c1")).isOffline());
    }

    @Test
    public void aFailingFileIsReportedAndAStoppedDownloadEnds() throws Exception {
        storeItems(10, "articles/missing.html");
        manager.startDownloadingCollections(project, collections);
        Await.until(() -> completions == 1);
        assertEquals(1, updates.size());
        assertTrue(updates.get(0).getThrowable().getMessage().contains("Not found"));
        assertFalse(Await.onBackground(() -> db.collectionsDao().getById("c1")).isOffline());

        delay = 300;
        storeItems(10, "articles/a.html", "articles/b.html", "articles/c.html");
        manager.startDownloadingCollections(project, collections);
        manager.stopDownloadingCollections(project, collections);
        assertFalse(manager.isDownloadingProject("p1"));
        Await.until(() -> completions == 2);
        assertNull(Await.onBackground(() -> db.itemDao().getById("i2")).getContentUrlString());
        assertFalse(Await.onBackground(() -> db.collectionsDao().getById("c1")).isOffline());
    }

    @Test
    public void searchDatabaseJobSavesTheIndexAndAlwaysCallsBack() throws Exception {
        File built = new File(context.getCacheDir(), "built.sqlite");
        SQLiteDatabase index = SQLiteDatabase.openOrCreateDatabase(built, null);
        index.execSQL("CREATE VIRTUAL TABLE search_index USING fts4(ContentItemUUID, body)");
        index.execSQL("INSERT INTO search_index VALUES ('i1', 'herons in the marsh')");
        index.close();
        searchIndex = Files.readAllBytes(built.toPath());
        boolean[] called = new boolean[1];
        manager.addSearchDatabaseJob("p1", () -> called[0] = true);
        Await.until(() -> called[0]);
        assertEquals(Collections.singletonList("i1"), TWXDatabaseHelper.search(context, "hero", project));

        searchIndex = null;
        called[0] = false;
        manager.addSearchDatabaseJob("p2", () -> called[0] = true);
        Await.until(() -> called[0]);
        assertFalse(TWXDatabaseHelper.getSearchDBPath(context, "p2").exists());
    }
}
