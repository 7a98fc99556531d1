package com.allalin.articlelibrary.data.download;

import static org.junit.Assert.*;

import android.content.Context;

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

/**
 * Downloads the offline data set of the stand-in server, served by a MockWebServer.
 */
@RunWith(RobolectricTestRunner.class)
public class TWXDownloadManagerTest implements TWXDownloadSubscribe.TWXDownloaderSubscriber {
    private final Context context = RuntimeEnvironment.getApplication();
    private final TWXDownloadManager manager = TWXDownloadManager.getJobManager(context);
    private final TWXDatabase db = TWXDatabaseHelper.getDatabase(context);
    private final MockWebServer server = new MockWebServer();
    private final List<TWXArticleUpdate> updates = new ArrayList<>();
    private final TWXProject project = new TWXProject();
    private final TWXCollection[] collections = {new TWXCollection()};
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
                File file = new File("stubs/server/offline/YOUR_PROJECT_ID/files/" + request.getRequestUrl().encodedPath().replace("/projects/p1/", ""));
                try {
                    return new MockResponse().setBodyDelay(delay, TimeUnit.MILLISECONDS).setBody(new Buffer().write(Files.readAllBytes(file.toPath())));
                } catch (Exception e) {
                    return new MockResponse().setResponseCode(404).setBody("{\"error\":\"Not found\"}");
                }
            }
        });
        server.start();
        TWXRetrofitBase.setEnvironment(server.url("/").toString());
        TWXDownloadSubscribe.subscribe(this);
        project.setId("p1");
        collections[0].setId("c1");
    }

    @After
    public void tearDown() throws Exception {
        TWXDownloadSubscribe.remove(this);
        server.shutdown();
        TWXRetrofitBase.setEnvironment(null);
        TWXDatabaseHelper.closeDatabase();
    }

    private void storeItems(long size, String... names) throws Exception {
        Await.onBackground(() -> {
            for (String name : names) {
                TWXContentItem item = new TWXContentItem();
                item.setId(name);
                item.setProjectId("p1");
                item.setCollectionId("c1");
                item.setContentSize(size);
                item.setArticleUrl("articles/" + name + ".html");
                item.setImageLibrary(Collections.singletonMap("cover", "images/" + name + ".svg"));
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
        File onDisk = new File(context.getFilesDir(), "trees.html");
        onDisk.createNewFile();
        storeItems(100, "birds", "trees");
        Await.onBackground(() -> {
            TWXContentItem item = db.itemDao().getById("trees");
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

        storeItems(Long.MAX_VALUE / 4, "birds", "trees");
        info = offlineInfo();
        assertEquals(2, info.getArticleCount());
        assertEquals(TWXDownloadManager.ERROR_NOT_ENOUGH_SPACE, info.getThrowable().getMessage());

        collections[0].setId("empty");
        assertEquals(0, offlineInfo().getArticleCount());
    }

    @Test
    public void startDownloadingCollectionsSavesEveryFileAndMarksTheCollectionsOffline() throws Exception {
        storeItems(10, "birds", "trees");
        String tag = manager.startDownloadingCollections(project, collections);
        assertTrue(manager.isDownloadingProject("p1"));
        Await.until(() -> completions == 1);
        assertFalse(manager.isDownloadingProject("p1"));
        assertEquals(2, updates.stream().filter(u -> u.getStage() == 4 && u.getTag().startsWith("offline_" + tag) && u.getThrowable() == null).count());
        assertEquals(2, updates.stream().filter(u -> u.getStage() == 5 && u.getTag().startsWith("offline_" + tag)).count());
        assertEquals(4, updates.size());

        File article = new File(TWXFileKit.localPath(context) + "p1/trees/trees.html");
        File image = new File(TWXFileKit.localPath(context) + "p1/trees/trees.svg");
        assertTrue(new String(Files.readAllBytes(article.toPath())).contains("Trees of the Valley"));
        TWXContentItem item = Await.onBackground(() -> db.itemDao().getById("trees"));
        assertEquals(article.getPath(), item.getContentUrlString());
        assertEquals(article.length() + image.length(), item.getDiskUsage());
        assertTrue(Await.onBackground(() -> db.collectionsDao().getById("c1")).isOffline());
    }

    @Test
    public void aFailingFileIsReportedAndAStoppedDownloadEnds() throws Exception {
        storeItems(10, "missing");
        manager.startDownloadingCollections(project, collections);
        Await.until(() -> completions == 1);
        assertEquals(1, updates.size());
        assertTrue(updates.get(0).getThrowable().getMessage().contains("Not found"));
        assertFalse(Await.onBackground(() -> db.collectionsDao().getById("c1")).isOffline());

        delay = 300;
        storeItems(10, "birds", "trees", "valley");
        manager.startDownloadingCollections(project, collections);
        manager.stopDownloadingCollections(project, collections);
        assertFalse(manager.isDownloadingProject("p1"));
        Await.until(() -> completions == 2);
        assertNull(Await.onBackground(() -> db.itemDao().getById("valley")).getContentUrlString());
        assertFalse(Await.onBackground(() -> db.collectionsDao().getById("c1")).isOffline());
    }

    /** Project p2 has no files on the server. */
    @Test
    public void searchDatabaseJobSavesTheIndexAndAlwaysCallsBack() {
        boolean[] called = new boolean[2];
        manager.addSearchDatabaseJob("p1", () -> called[0] = true);
        Await.until(() -> called[0]);
        assertEquals(Collections.singletonList("birds"), TWXDatabaseHelper.search(context, "hero", project));

        manager.addSearchDatabaseJob("p2", () -> called[1] = true);
        Await.until(() -> called[1]);
        assertFalse(TWXDatabaseHelper.getSearchDBPath(context, "p2").exists());
    }
}
