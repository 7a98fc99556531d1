package com.allalin.articlelibrary.data.retrofit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.allalin.articlelibrary.Await;
import com.allalin.articlelibrary.data.download.TWXDownloadManager;
import com.allalin.articlelibrary.data.download.models.IProjectResourcesDownloadListener;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class DistributionCallsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private volatile String application;
    private volatile MockResponse postAnswer;

    /**
     * Records each call's outcome: the status code, or the failure's message.
     */
    static class Outcome<T> extends TWXRetroCallback<T> {
        final List<Object> results = new ArrayList<>();

        @Override
        public void onResponse(int statusCode, T response) {
            results.add(statusCode);
        }

        @Override
        public void onFailure(Throwable t) {
            results.add(t.getMessage());
        }

        Object await() {
            Await.until(() -> !results.isEmpty());
            Await.idle(300);
            assertEquals(1, results.size());
            return results.remove(0);
        }
    }

    @Before
    public void startServer() throws Exception {
        ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zipBytes)) {
            zip.putNextEntry(new ZipEntry("css/style.css"));
            zip.write("body{}".getBytes());
        }
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request.getMethod() + " " + request.getPath() + " " + request.getBody().readUtf8());
                String path = request.getRequestUrl().encodedPath();
                if (request.getMethod().equals("POST")) return postAnswer;
                if (application == null) return new MockResponse().setResponseCode(401).setBody("{\"error\":\"Invalid app key\"}");
                String etag = path.endsWith("resources") ? "\"r1\"" : "\"" + application.hashCode() + "\"";
                if (etag.equals(request.getHeader("If-None-Match")) || etag.equals(request.getRequestUrl().queryParameter("etag")))
                    return new MockResponse().setResponseCode(304).setHeader("ETag", etag);
                return new MockResponse().setHeader("ETag", etag)
                        .setBody(path.endsWith("resources") ? new Buffer().write(zipBytes.toByteArray()) : new Buffer().writeUtf8(application));
            }
        });
        server.start();
        TWXRetrofitBase.setEnvironment(server.url("/").toString());
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
        TWXRetrofitBase.setEnvironment(null);
        TWXDatabaseHelper.closeDatabase();
    }

    private static String answer(String collections, String items) {
        return "{\"project\":{\"id\":\"p1\",\"title\":\"Mag\"},\"entitlements\":{\"token\":\"t1\"},"
                + "\"durations\":[{\"id\":\"d1\",\"project_id\":\"p1\"}],\"fonts\":[{\"id\":\"f1\",\"name\":\"Serif\"}],"
                + "\"collection_styles\":[{\"id\":\"s1\",\"project_id\":\"p1\"}],\"item_styles\":[{\"id\":\"cell\",\"toc_style\":{\"toc_title_text\":\"t\"}}],"
                + "\"collections\":[" + collections + "],\"items\":[" + items + "]}";
    }

    @Test
    public void applicationStoresTheAnswerKeepsLocalStateAndReportsOnce() throws Exception {
        TWXDatabase db = TWXDatabaseHelper.getDatabase(context);
        TWXProject stored = new TWXProject();
        stored.setId("p1");
        stored.setOwner("publisher");
        stored.setLastRecievedUri("articlelibrary://p1");
        Await.onBackground(() -> {
            db.projectsDao().insert(stored);
            return null;
        });
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String root = "{\"id\":\"root\",\"project_id\":\"p1\",\"is_root\":true}";
        String item = "{\"id\":\"a\",\"project_id\":\"p1\",\"collection_id\":\"root\",\"cell_style_id\":\"cell\"}";
        application = answer(root + ",{\"id\":\"old\",\"project_id\":\"p1\"}", item + ",{\"id\":\"b\",\"project_id\":\"p1\",\"collection_id\":\"old\"}");
        Outcome<Void> outcome = new Outcome<>();
        ApplicationCalls.application(activity, "p1", "", outcome);
        assertEquals(200, outcome.await());

        TWXProject project = Await.onBackground(() -> db.projectsDao().getProjectById("p1"));
        assertEquals("publisher", project.getOwner());
        assertEquals("articlelibrary://p1", project.getLastRecievedUri());
        assertEquals("t1", project.getEntitlementToken());
        assertEquals("t", Await.onBackground(() -> db.itemStyleDao().getById("p1", "cell")).getTocStyle().getTocTitleText());
        assertEquals("s1", Await.onBackground(() -> db.collectionStyleDao().getFromCollectionStyleId("s1", "p1")).getId());
        Await.onBackground(() -> {
            assertEquals(1, db.query("SELECT * FROM fonts WHERE project_id='p1'", null).getCount());
            assertEquals(1, db.query("SELECT * FROM durations", null).getCount());
            assertEquals(2, db.collectionsDao().getByProjectId("p1").size());
            TWXCollection collection = db.collectionsDao().getById("root");
            collection.setOffline(true);
            db.collectionsDao().insert(collection);
            TWXContentItem content = db.itemDao().getById("a");
            content.setContentUrlString("/local/a.html");
            content.setLastVisit(new Date(5000));
            db.itemDao().insert(content);
            return null;
        });

        application = answer(root, item);
        ApplicationCalls.application(activity, "p1", "", outcome);
        assertEquals(200, outcome.await());
        Await.onBackground(() -> {
            assertNull(db.collectionsDao().getById("old"));
            assertNull(db.itemDao().getById("b"));
            assertTrue(db.collectionsDao().getById("root").isOffline());
            assertEquals("/local/a.html", db.itemDao().getById("a").getContentUrlString());
            assertEquals(new Date(5000), db.itemDao().getById("a").getLastVisit());
            return null;
        });

        ApplicationCalls.application(activity, "p1", "", outcome);
        assertEquals(304, outcome.await());

        application = null;
        ApplicationCalls.application(activity, "p1", "", outcome);
        assertTrue(((String) outcome.await()).contains("Invalid app key"));
    }

    @Test
    public void resourceJobUnpacksStoresTheEtagThenHearsNothingChanged() throws Exception {
        TWXProject project = new TWXProject();
        project.setId("p1");
        Await.onBackground(() -> {
            TWXDatabaseHelper.getDatabase(context).projectsDao().insert(project);
            return null;
        });
        application = "{}";
        List<String> heard = Collections.synchronizedList(new ArrayList<>());
        IProjectResourcesDownloadListener listener = new IProjectResourcesDownloadListener() {
            public void onError(int code, Throwable e) {
                heard.add("error " + code);
            }

            public void onProgress(int progress) {
                heard.add("progress " + progress);
            }

            public void onNothingChanged() {
                heard.add("unchanged");
            }
        };
        TWXDownloadManager.getJobManager(context).addResourceJob("p1", listener);
        Await.until(() -> heard.size() == 1);
        assertEquals("progress 100", heard.get(0));
        assertTrue(new File(TWXFileKit.localPath(context) + "p1/resources/css/style.css").exists());
        assertEquals("\"r1\"", Await.onBackground(() -> TWXDatabaseHelper.getDatabase(context).projectsDao().getProjectById("p1")).getResourceEtag());

        TWXDownloadManager.getJobManager(context).addResourceJob("p1", listener);
        Await.until(() -> heard.size() == 2);
        assertEquals("unchanged", heard.get(1));

        application = null;
        TWXDownloadManager.getJobManager(context).addResourceJob("p1", listener);
        Await.until(() -> heard.size() == 3);
        assertEquals("error 0", heard.get(2));
    }

    @Test
    public void signInStoresTheTokenAndReportsErrors() throws Exception {
        TWXProject project = new TWXProject();
        project.setId("p1");
        Uri login = Uri.parse("articlelibrary://signin?username=reader&password=secret");
        Outcome<Object> outcome = new Outcome<>();

        postAnswer = new MockResponse().setBody("{\"token\":\"tok\"}");
        LoginCalls.signIn(context, project, null, login, outcome);
        assertEquals(200, outcome.await());
        assertEquals("tok", Await.onBackground(() -> TWXDatabaseHelper.getDatabase(context).projectsDao().getProjectById("p1")).getEntitlementToken());
        String request = requests.get(requests.size() - 1);
        assertTrue(request, request.startsWith("POST /projects/p1/entitlements/signin") && request.contains("username=reader") && request.contains("password=secret"));

        postAnswer = new MockResponse().setResponseCode(401).setBody("{\"error\":\"Invalid username or password\"}");
        LoginCalls.signIn(context, project, null, login, outcome);
        assertEquals("Invalid username or password", outcome.await());
        postAnswer = new MockResponse().setResponseCode(500).setBody("{\"error\":\"Server busy\"}");
        LoginCalls.signIn(context, project, null, login, outcome);
        assertEquals("Server busy", outcome.await());

        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        LoginCalls.signIn(context, project, null, login, outcome);
        assertEquals("no network connection!", outcome.await());
    }

    @Test
    public void purchasesReachTheServerAndThePreferences() throws Exception {
        TWXProject project = new TWXProject();
        project.setId("p1");
        Outcome<Void> outcome = new Outcome<>();
        postAnswer = new MockResponse().setBody("{}");
        String receipt = "{\"productId\":\"month\",\"purchaseTime\":1700000000000}";
        PurchaseCalls.purchase(context, project, Collections.singletonList(new Purchase(receipt, "sig")), outcome);
        assertEquals(200, outcome.await());
        PurchaseCalls.purchaseHistory(context, project, Collections.singletonList(new PurchaseHistoryRecord("{\"productId\":\"year\"}", "sig")), outcome);
        assertEquals(200, outcome.await());

        String body = Uri.decode(requests.get(0).replace('+', ' '));
        assertTrue(body, body.startsWith("POST /projects/p1/purchase") && body.contains("\"product_identifier\": \"month\"")
                && body.contains("\"purchased_on\": 1700000000000") && body.contains("productId") && body.contains("project_id=p1"));
        assertTrue(requests.get(1).contains("year"));
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("month", "year")),
                context.getSharedPreferences("twx_preferences", Context.MODE_PRIVATE).getStringSet("purchases", null));

        postAnswer = new MockResponse().setResponseCode(400).setBody("{\"error\":\"bad products\"}");
        PurchaseCalls.purchase(context, project, Collections.singletonList(new Purchase(receipt, "sig")), outcome);
        assertTrue(((String) outcome.await()).contains("bad products"));
    }
}
