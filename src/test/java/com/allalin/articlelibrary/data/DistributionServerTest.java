/*
 * Tests ApplicationCalls, LoginCalls, PurchaseCalls, TWXDownloadManager and the search index
 * against a MockWebServer that setUp points TWXRetrofitBase at. The dispatcher answers the
 * application and resources paths with ETags and 304s, serves other paths from stub files on disk
 * and returns postAnswer for every POST. Tests steer it through the volatile fields application,
 * postAnswer and delay, which it reads on the server's thread. The class subscribes to download
 * events itself, counting completions and keeping each article update; Outcome turns each
 * asynchronous call into one checked value.
 */
package com.allalin.articlelibrary.data;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;

import com.allalin.articlelibrary.Await;
import com.allalin.articlelibrary.data.download.TWXDownloadManager;
import com.allalin.articlelibrary.data.download.TWXDownloadSubscribe;
import com.allalin.articlelibrary.data.download.models.IProjectResourcesDownloadListener;
import com.allalin.articlelibrary.data.download.models.TWXArticleUpdate;
import com.allalin.articlelibrary.data.download.models.TWXOfflineInfo;
import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback;
import com.allalin.articlelibrary.data.retrofit.base.TWXRetrofitBase;
import com.allalin.articlelibrary.data.retrofit.calls.ApplicationCalls;
import com.allalin.articlelibrary.data.retrofit.calls.LoginCalls;
import com.allalin.articlelibrary.data.retrofit.calls.PurchaseCalls;
import com.allalin.articlelibrary.data.room.TWXDatabase;
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper;
import com.allalin.articlelibrary.data.room.models.TWXCollection;
import com.allalin.articlelibrary.data.room.models.TWXContentItem;
import com.allalin.articlelibrary.data.room.models.TWXProject;
import com.allalin.articlelibrary.kits.TWXFileKit;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/** The calls to the distribution server and the downloads from it (files of the offline data set). */
@RunWith(RobolectricTestRunner.class)
public class DistributionServerTest implements TWXDownloadSubscribe.TWXDownloaderSubscriber {
    private final Context context = RuntimeEnvironment.getApplication();
    private final TWXDatabase db = TWXDatabaseHelper.getDatabase(context);
    private final TWXDownloadManager manager = TWXDownloadManager.getJobManager(context);
    private final MockWebServer server = new MockWebServer();
    /**
     * Synchronized because the dispatcher appends on the server's thread while tests read; each
     * entry is the path, a space and the form-decoded body.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final List<TWXArticleUpdate> updates = new ArrayList<>();
    private final TWXProject project = new TWXProject();
    /**
     * An array because the download manager takes collections as one; a test changes its id to
     * point at a collection with no items.
     */
    private final TWXCollection[] collections = {new TWXCollection()};
    /**
     * The JSON served for the application path; null makes that path answer 500.
     */
    private volatile String application = "{}";
    private volatile MockResponse postAnswer;
    /**
     * Milliseconds before each stub file's body is sent, long enough to stop a download while it
     * runs.
     */
    private volatile long delay;
    private int completions;

    /** Records each call's outcome, the status code (on the main thread) or the failure's message, and checks it came once. */
    static class Outcome<T> extends TWXRetroCallback<T> {
        final List<Object> results = new ArrayList<>();

        @Override
        public void onResponse(int statusCode, T response) {
            // A response delivered off the main thread is recorded as null, so expecting 200 also
            // checks the thread.
            results.add(Looper.getMainLooper().isCurrentThread() ? statusCode : null);
        }

        @Override
        public void onFailure(Throwable t) {
            results.add(t.getMessage());
        }

        Object await() {
            Await.until(() -> !results.isEmpty());
            // The extra 300 ms lets a second callback for the same call arrive, so the size check
            // catches a double report; removing the result lets one Outcome serve several calls in
            // turn.
            Await.idle(300);
            assertEquals(1, results.size());
            return results.remove(0);
        }
    }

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
        // A zip with one empty entry, css/style.css, served as the project's resources.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("css/style.css"));
        }
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Plus signs become spaces before Uri.decode, undoing form encoding.
                requests.add(request.getPath() + " " + Uri.decode(request.getBody().readUtf8().replace('+', ' ')));
                // The prefix is dropped, so /projects/p1/application becomes application; paths
                // outside it keep their leading slash.
                String path = request.getRequestUrl().encodedPath().replace("/projects/p1/", "");
                // The application ETag is the quoted hash of the current answer's text, so it
                // moves when a test changes application; null hashes as the text null.
                String etag = path.equals("resources") ? "\"r1\"" : "\"" + String.valueOf(application).hashCode() + "\"";
                if (request.getMethod().equals("POST")) return postAnswer;
                if (!path.matches("resources|application")) {
                    try {
                        // Any other path is a stub file from the offline files folder, sent after
                        // delay ms; a file that is not there gives 404 with the error Not found.
                        return new MockResponse().setBodyDelay(delay, TimeUnit.MILLISECONDS)
                                .setBody(new Buffer().write(Files.readAllBytes(Paths.get("stubs/server/offline/YOUR_PROJECT_ID/files", path))));
                    } catch (Exception e) {
                        return new MockResponse().setResponseCode(404).setBody("{\"error\":\"Not found\"}");
                    }
                }
                // A matching If-None-Match header or etag query parameter gives 304, as the third
                // application call and the second resource job expect.
                if (etag.equals(request.getHeader("If-None-Match")) || etag.equals(request.getRequestUrl().queryParameter("etag")))
                    return new MockResponse().setResponseCode(304);
                // Checked after the ETag: with application null the stored ETag no longer matches,
                // so the call gets 500.
                if (application == null) return new MockResponse().setResponseCode(500);
                return new MockResponse().setHeader("ETag", etag).setBody(path.equals("resources") ? new Buffer().write(zip.toByteArray()) : new Buffer().writeUtf8(application));
            }
        });
        server.start();
        TWXRetrofitBase.setEnvironment(server.url("/").toString());
        // Registers this test for onDownloadOfflineComplete and onDownloadArticleUpdate until
        // tearDown removes it.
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

    /**
     * Single quotes become double. The root collection and item a are always present, and each
     * argument is appended inside its array, so it must start with a comma.
     */
    private static String answer(String collections, String items) {
        return ("{'project':{'id':'p1'},'entitlements':{'token':'t1'},'durations':[{'id':'d1'}],'fonts':[{'id':'f1'}],"
                + "'collection_styles':[{'id':'s1','project_id':'p1'}],'item_styles':[{'id':'cell','toc_style':{'toc_title_text':'t'}}],"
                + "'collections':[{'id':'root','project_id':'p1'}" + collections + "],'items':[{'id':'a','project_id':'p1'}" + items + "]}").replace('\'', '"');
    }

    @Test
    public void applicationStoresTheAnswerKeepsLocalStateAndReportsOnce() throws Exception {
        // Set locally only; the answer carries no owner, and the first check shows the stored
        // project keeps it.
        project.setOwner("publisher");
        Await.onBackground(() -> {
            db.projectsDao().insert(project);
            return null;
        });
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Outcome<Void> outcome = new Outcome<>();
        // Adds collection old and item b, both of which the second answer drops.
        application = answer(",{'id':'old','project_id':'p1'}", ",{'id':'b','project_id':'p1'}");
        ApplicationCalls.application(activity, "p1", "", outcome);
        assertEquals(200, outcome.await());
        Await.onBackground(() -> {
            TWXProject stored = db.projectsDao().getProjectById("p1");
            assertEquals("publisher", stored.getOwner());
            assertEquals("t1", stored.getEntitlementToken());
            assertEquals("t", db.itemStyleDao().getById("p1", "cell").getTocStyle().getTocTitleText());
            assertNotNull(db.collectionStyleDao().getFromCollectionStyleId("s1", "p1"));
            assertEquals(1, db.query("SELECT * FROM fonts WHERE project_id='p1'", null).getCount());
            assertEquals(1, db.query("SELECT * FROM durations", null).getCount());
            assertEquals(2, db.itemDao().getAllFromProjectId("p1").size());
            TWXCollection collection = db.collectionsDao().getById("root");
            // Local state set between the calls (offline flag, local content URL, last visit) that
            // the next answer must not overwrite.
            collection.setOffline(true);
            db.collectionsDao().insert(collection);
            TWXContentItem item = db.itemDao().getById("a");
            item.setContentUrlString("/local/a.html");
            item.setLastVisit(new Date(5000));
            db.itemDao().insert(item);
            return null;
        });

        // Only root and a remain, so old and b must be deleted while a keeps its local fields.
        application = answer("", "");
        ApplicationCalls.application(activity, "p1", "", outcome);
        assertEquals(200, outcome.await());
        Await.onBackground(() -> {
            assertEquals(1, db.collectionsDao().getByProjectId("p1").size());
            assertNull(db.itemDao().getById("b"));
            assertTrue(db.collectionsDao().getById("root").isOffline());
            assertEquals("/local/a.html", db.itemDao().getById("a").getContentUrlString());
            assertEquals(new Date(5000), db.itemDao().getById("a").getLastVisit());
            return null;
        });

        // Same answer, same ETag, so the call gets 304.
        ApplicationCalls.application(activity, "p1", "", outcome);
        assertEquals(304, outcome.await());
        // The ETag no longer matches and the dispatcher answers 500, reported as the failure
        // message.
        application = null;
        ApplicationCalls.application(activity, "p1", "", outcome);
        assertEquals("HTTP 500 Server Error", outcome.await());
    }

    @Test
    public void resourceJobUnpacksStoresTheEtagThenHearsNothingChanged() throws Exception {
        Await.onBackground(() -> {
            db.projectsDao().insert(project);
            return null;
        });
        List<String> heard = Collections.synchronizedList(new ArrayList<>());
        IProjectResourcesDownloadListener listener = new IProjectResourcesDownloadListener() {
            public void onError(int code, Throwable e) {
                heard.add("error");
            }

            public void onProgress(int progress) {
                heard.add("progress " + progress);
            }

            public void onNothingChanged() {
                heard.add("unchanged");
            }
        };
        // The first job downloads and unpacks the zip and stores the ETag r1; the second sends it
        // back and hears onNothingChanged, so exactly one progress report of 100 and no error
        // precede it.
        manager.addResourceJob("p1", listener);
        Await.until(() -> heard.size() == 1);
        manager.addResourceJob("p1", listener);
        Await.until(() -> heard.size() == 2);
        assertEquals(Arrays.asList("progress 100", "unchanged"), heard);
        assertTrue(new File(TWXFileKit.localPath(context) + "p1/resources/css/style.css").exists());
        assertEquals("\"r1\"", Await.onBackground(() -> db.projectsDao().getProjectById("p1")).getResourceEtag());
    }

    @Test
    public void signInStoresTheTokenAndReportsErrors() throws Exception {
        Uri login = Uri.parse("articlelibrary://signin?username=reader&password=secret");
        Outcome<Object> outcome = new Outcome<>();
        postAnswer = new MockResponse().setBody("{\"token\":\"tok\"}");
        LoginCalls.signIn(context, project, null, login, outcome);
        assertEquals(200, outcome.await());
        assertEquals("tok", Await.onBackground(() -> db.projectsDao().getProjectById("p1")).getEntitlementToken());
        // The regex accepts username and password in either order in the posted body.
        assertTrue(requests.get(0).matches("/projects/p1/entitlements/signin .*(username=reader|password=secret).*(username=reader|password=secret).*"));
        LoginCalls.signIn(context, project, null, login, outcome);
        assertEquals(200, outcome.await());

        // The failure message is the error field of the JSON body, not the HTTP status line.
        postAnswer = new MockResponse().setResponseCode(500).setBody("{\"error\":\"Server busy\"}");
        LoginCalls.signIn(context, project, null, login, outcome);
        assertEquals("Server busy", outcome.await());
        // With no active network the call fails with this message.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        LoginCalls.signIn(context, project, null, login, outcome);
        assertEquals("no network connection!", outcome.await());
    }

    @Test
    public void purchasesReachTheServerAndThePreferences() throws Exception {
        Outcome<Void> outcome = new Outcome<>();
        postAnswer = new MockResponse().setBody("{}");
        List<Purchase> purchases = Collections.singletonList(new Purchase("{\"productId\":\"month\",\"purchaseTime\":1700000000000}", ""));
        PurchaseCalls.purchase(context, project, purchases, outcome);
        assertEquals(200, outcome.await());
        PurchaseCalls.purchaseHistory(context, project, Collections.singletonList(new PurchaseHistoryRecord("{\"productId\":\"year\"}", "")), outcome);
        assertEquals(200, outcome.await());
        String sent = requests.toString();
        // The posted bodies must carry product_identifier and purchased_on taken from the
        // purchase, the raw purchaseTime key, project_id=p1 and the history's year product.
        for (String part : new String[]{"/projects/p1/purchase", "\"product_identifier\": \"month\"", "\"purchased_on\": 1700000000000", "purchaseTime", "project_id=p1", "year"})
            assertTrue(part, sent.contains(part));
        // Both product ids end up in the purchases string set of the twx_preferences file.
        assertEquals(new HashSet<>(Arrays.asList("month", "year")),
                context.getSharedPreferences("twx_preferences", Context.MODE_PRIVATE).getStringSet("purchases", null));

        postAnswer = new MockResponse().setResponseCode(400).setBody("{\"error\":\"bad products\"}");
        PurchaseCalls.purchase(context, project, purchases, outcome);
        assertTrue(((String) outcome.await()).contains("bad products"));
    }

    /**
     * Stores one item per name in collection c1 of p1, with the given contentSize, article path
     * articles/<name>.html, a content URL in the files folder and one cover image, then stores
     * collections; later calls rely on the same names replacing the earlier rows.
     */
    private void storeItems(long size, String... names) throws Exception {
        Await.onBackground(() -> {
            for (String name : names) {
                TWXContentItem item = new TWXContentItem();
                item.setId(name);
                item.setProjectId("p1");
                item.setCollectionId("c1");
                item.setContentSize(size);
                item.setArticleUrl("articles/" + name + ".html");
                item.setContentUrlString(new File(context.getFilesDir(), name + ".html").getPath());
                item.setImageLibrary(Collections.singletonMap("cover", "images/" + name + ".svg"));
                db.itemDao().insert(item);
            }
            db.collectionsDao().insert(collections);
            return null;
        });
    }

    /**
     * canOfflineDownload answers through a callback; the one-element array carries the answer out
     * of the lambda, and the wait ends once it is set.
     */
    private TWXOfflineInfo offlineInfo() {
        TWXOfflineInfo[] info = new TWXOfflineInfo[1];
        manager.canOfflineDownload(project, collections, offlineInfo -> info[0] = offlineInfo);
        Await.until(() -> info[0] != null);
        return info[0];
    }

    @Test
    public void canOfflineDownloadCountsWhatIsNotOnDiskAndChecksTheSpace() throws Exception {
        // trees' content URL now names an existing file, so only birds is left to fetch.
        File onDisk = new File(context.getFilesDir(), "trees.html");
        onDisk.createNewFile();
        storeItems(100, "birds", "trees");
        TWXOfflineInfo info = offlineInfo();
        assertNull(info.getThrowable());
        // Two 100-byte items with trees on disk count one article, one image and 100 bytes to
        // download, against a positive free space.
        assertEquals(Arrays.asList(1, 1, 100L, true), Arrays.asList(info.getArticleCount(), info.getImageCount(), info.getToDownload(), info.getMaxSize() > 0));

        // Storing the same items again with a quarter of Long.MAX_VALUE each exceeds any free
        // space.
        storeItems(Long.MAX_VALUE / 4, "birds", "trees");
        assertEquals(TWXDownloadManager.ERROR_NOT_ENOUGH_SPACE, offlineInfo().getThrowable().getMessage());

        collections[0].setId("empty");
        assertEquals(0, offlineInfo().getArticleCount());
    }

    @Test
    public void startDownloadingCollectionsSavesEveryFileAndMarksTheCollectionsOffline() throws Exception {
        storeItems(10, "birds", "trees");
        // The returned tag, after offline_, prefixes this run's update tags; the project counts as
        // downloading at once and stops counting by the time the completion comes.
        String tag = manager.startDownloadingCollections(project, collections);
        assertTrue(manager.isDownloadingProject("p1"));
        Await.until(() -> completions == 1);
        assertFalse(manager.isDownloadingProject("p1"));
        // Two updates of stage 4 without error and two of stage 5, and nothing else.
        assertEquals(2, updates.stream().filter(u -> u.getStage() == 4 && u.getTag().startsWith("offline_" + tag) && u.getThrowable() == null).count());
        assertEquals(2, updates.stream().filter(u -> u.getStage() == 5 && u.getTag().startsWith("offline_" + tag)).count());
        assertEquals(4, updates.size());

        // Files land under the local path in p1/<item id>/, named after the server file.
        File article = new File(TWXFileKit.localPath(context) + "p1/trees/trees.html");
        File image = new File(TWXFileKit.localPath(context) + "p1/trees/trees.svg");
        assertTrue(new String(Files.readAllBytes(article.toPath())).contains("Trees of the Valley"));
        TWXContentItem item = Await.onBackground(() -> db.itemDao().getById("trees"));
        // The content URL moves to the saved article, and disk usage is the article's size plus
        // the image's.
        assertEquals(article.getPath(), item.getContentUrlString());
        assertEquals(article.length() + image.length(), item.getDiskUsage());
        assertTrue(Await.onBackground(() -> db.collectionsDao().getById("c1")).isOffline());
    }

    @Test
    public void aFailingFileIsReportedAndAStoppedDownloadEnds() throws Exception {
        // missing has no stub file, so its request gets 404.
        storeItems(10, "missing");
        manager.startDownloadingCollections(project, collections);
        Await.until(() -> completions == 1);
        assertEquals(1, updates.size());
        // The 404 body's error text reaches the one update, and the collection is not marked
        // offline.
        assertTrue(updates.get(0).getThrowable().getMessage().contains("Not found"));
        assertFalse(Await.onBackground(() -> db.collectionsDao().getById("c1")).isOffline());

        // Each file body now arrives 300 ms late, so the stop comes while downloads are in flight.
        delay = 300;
        storeItems(10, "birds", "trees", "valley");
        manager.startDownloadingCollections(project, collections);
        manager.stopDownloadingCollections(project, collections);
        // Stopping clears the downloading state at once, yet a completion still arrives.
        assertFalse(manager.isDownloadingProject("p1"));
        Await.until(() -> completions == 2);
        assertFalse(new File(TWXFileKit.localPath(context) + "p1/valley/valley.html").exists());
        assertFalse(Await.onBackground(() -> db.collectionsDao().getById("c1")).isOffline());
    }

    /** Project p2 has no files on the server. */
    @Test
    public void searchDatabaseJobSavesTheIndexAndAlwaysCallsBack() {
        boolean[] called = new boolean[2];
        manager.addSearchDatabaseJob("p1", () -> called[0] = true);
        Await.until(() -> called[0]);
        // The index the job saved for p1 finds hero in item birds only.
        assertEquals(Collections.singletonList("birds"), TWXDatabaseHelper.search(context, "hero", project));

        manager.addSearchDatabaseJob("p2", () -> called[1] = true);
        Await.until(() -> called[1]);
        // The callback still runs for p2, and no search database file is left.
        assertFalse(TWXDatabaseHelper.getSearchDBPath(context, "p2").exists());
    }
}
