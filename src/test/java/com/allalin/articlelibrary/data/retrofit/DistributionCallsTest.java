package com.allalin.articlelibrary.data.retrofit;

import static org.junit.Assert.*;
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
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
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
    private final TWXDatabase db = TWXDatabaseHelper.getDatabase(context);
    private final MockWebServer server = new MockWebServer();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final TWXProject project = new TWXProject();
    private volatile String application = "{}";
    private volatile MockResponse postAnswer;

    /**
     * Records each call's outcome, the status code or the failure's message, and checks it came once.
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
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("css/style.css"));
        }
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request.getPath() + " " + Uri.decode(request.getBody().readUtf8().replace('+', ' ')));
                boolean resources = request.getPath().contains("resources");
                String etag = resources ? "\"r1\"" : "\"" + String.valueOf(application).hashCode() + "\"";
                if (request.getMethod().equals("POST")) return postAnswer;
                if (application == null) return new MockResponse().setResponseCode(401).setBody("{\"error\":\"Invalid app key\"}");
                if (etag.equals(request.getHeader("If-None-Match")) || etag.equals(request.getRequestUrl().queryParameter("etag")))
                    return new MockResponse().setResponseCode(304);
                return new MockResponse().setHeader("ETag", etag).setBody(resources ? new Buffer().write(zip.toByteArray()) : new Buffer().writeUtf8(application));
            }
        });
        server.start();
        TWXRetrofitBase.setEnvironment(server.url("/").toString());
        project.setId("p1");
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
        TWXRetrofitBase.setEnvironment(null);
        TWXDatabaseHelper.closeDatabase();
    }

    private static String answer(String collections, String items) {
        return ("{'project':{'id':'p1'},'entitlements':{'token':'t1'},'durations':[{'id':'d1'}],'fonts':[{'id':'f1'}],"
                + "'collection_styles':[{'id':'s1','project_id':'p1'}],'item_styles':[{'id':'cell','toc_style':{'toc_title_text':'t'}}],"
                + "'collections':[{'id':'root','project_id':'p1'}" + collections + "],'items':[{'id':'a','project_id':'p1'}" + items + "]}").replace('\'', '"');
    }

    @Test
    public void applicationStoresTheAnswerKeepsLocalStateAndReportsOnce() throws Exception {
        project.setOwner("publisher");
        Await.onBackground(() -> {
            db.projectsDao().insert(project);
            return null;
        });
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Outcome<Void> outcome = new Outcome<>();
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
            collection.setOffline(true);
            db.collectionsDao().insert(collection);
            TWXContentItem item = db.itemDao().getById("a");
            item.setContentUrlString("/local/a.html");
            item.setLastVisit(new Date(5000));
            db.itemDao().insert(item);
            return null;
        });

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

        ApplicationCalls.application(activity, "p1", "", outcome);
        assertEquals(304, outcome.await());
        application = null;
        ApplicationCalls.application(activity, "p1", "", outcome);
        assertTrue(((String) outcome.await()).contains("Invalid app key"));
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
        TWXDownloadManager.getJobManager(context).addResourceJob("p1", listener);
        Await.until(() -> heard.size() == 1);
        TWXDownloadManager.getJobManager(context).addResourceJob("p1", listener);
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
        assertTrue(requests.get(0).startsWith("/projects/p1/entitlements/signin") && requests.get(0).contains("username=reader")
                && requests.get(0).contains("password=secret"));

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
        Outcome<Void> outcome = new Outcome<>();
        postAnswer = new MockResponse().setBody("{}");
        String receipt = "{\"productId\":\"month\",\"purchaseTime\":1700000000000}";
        PurchaseCalls.purchase(context, project, Collections.singletonList(new Purchase(receipt, "sig")), outcome);
        assertEquals(200, outcome.await());
        PurchaseCalls.purchaseHistory(context, project, Collections.singletonList(new PurchaseHistoryRecord("{\"productId\":\"year\"}", "sig")), outcome);
        assertEquals(200, outcome.await());
        assertTrue(requests.get(0), requests.get(0).startsWith("/projects/p1/purchase") && requests.get(0).contains("\"product_identifier\": \"month\"")
                && requests.get(0).contains("\"purchased_on\": 1700000000000") && requests.get(0).contains("purchaseTime") && requests.get(0).contains("project_id=p1"));
        assertTrue(requests.get(1).contains("year"));
        assertEquals(new HashSet<>(Arrays.asList("month", "year")),
                context.getSharedPreferences("twx_preferences", Context.MODE_PRIVATE).getStringSet("purchases", null));

        postAnswer = new MockResponse().setResponseCode(400).setBody("{\"error\":\"bad products\"}");
        PurchaseCalls.purchase(context, project, Collections.singletonList(new Purchase(receipt, "sig")), outcome);
        assertTrue(((String) outcome.await()).contains("bad products"));
    }
}
