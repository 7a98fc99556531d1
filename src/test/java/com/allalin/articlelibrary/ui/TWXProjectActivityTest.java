/*
 * Drives TWXProjectActivity under Robolectric against a MockWebServer whose dispatcher answers
 * from a data-set folder on disk and fakes the application, resources and sign-in endpoints. Each
 * test launches the screen with intent extras, then waits for the next started activity, a view, a
 * dialog or a log line to see where the project flow leads. The volatile fields dataSet,
 * application and down are read on the server's threads and changed by tests partway through to
 * switch data, drop the app key or cut connections. setUp points TWXRetrofitBase at the server
 * before any launch, and tearDown undoes that and closes the database.
 */
package com.allalin.articlelibrary.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.allalin.articlelibrary.Await;
import com.allalin.articlelibrary.R;
import com.allalin.articlelibrary.data.retrofit.base.TWXRetrofitBase;
import com.allalin.articlelibrary.data.room.TWXDatabase;
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper;
import com.allalin.articlelibrary.data.room.models.TWXProject;
import com.allalin.articlelibrary.kits.TWXFileKit;
import com.allalin.articlelibrary.ui.activities.TWXCollectionActivity;
import com.allalin.articlelibrary.ui.activities.TWXEntitlementsActivity;
import com.allalin.articlelibrary.ui.activities.TWXErrorActivity;
import com.allalin.articlelibrary.ui.activities.TWXProjectActivity;
import com.allalin.articlelibrary.ui.activities.TWXSettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

/** The project screen's jobs, against the stand-in server's data sets served by a MockWebServer. */
@RunWith(RobolectricTestRunner.class)
public class TWXProjectActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    /**
     * Counts every request the dispatcher sees, refused ones included, so a test can tell whether
     * a launch reached the network at all.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Volatile because the dispatcher reads these on MockWebServer's threads while the test thread
     * writes them.
     */
    private volatile String dataSet = "online";
    /**
     * The body served for the application path; null makes every request fail with 401 "Invalid
     * app key".
     */
    private volatile String application;
    private volatile boolean down;

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                requests.incrementAndGet();
                // Strips the project prefix, so /projects/YOUR_PROJECT_ID/application becomes
                // "application"; any other project id keeps its full path and matches none of the
                // named cases below.
                String path = request.getRequestUrl().encodedPath().replace("/projects/YOUR_PROJECT_ID/", "");
                File file = new File("stubs/server/" + dataSet + "/YOUR_PROJECT_ID/files/" + path);
                // The checks run in order: a dropped connection first, then the missing app key,
                // then the named paths, and only then files on disk.
                if (down) return new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START);
                if (application == null) return new MockResponse().setResponseCode(401).setBody("{\"error\":\"Invalid app key\"}");
                // Resources always answer 304, so whatever resources the app already holds are
                // left as they are.
                if (path.equals("resources")) return new MockResponse().setResponseCode(304);
                // Sign-in succeeds only when the form body contains password=secret, and then
                // returns the token "tok".
                if (path.equals("entitlements/signin")) return request.getBody().readUtf8().contains("password=secret")
                        ? new MockResponse().setBody("{\"token\":\"tok\"}") : new MockResponse().setResponseCode(401).setBody("{\"error\":\"Invalid username or password\"}");
                // The ETag comes from the application body's hashCode, so changing application
                // also changes the tag and forces a fresh 200 instead of a 304.
                String etag = "\"" + application.hashCode() + "\"";
                if (path.equals("application")) return etag.equals(request.getHeader("If-None-Match"))
                        ? new MockResponse().setResponseCode(304) : new MockResponse().setHeader("ETag", etag).setBody(application);
                try {
                    // Any other path is read from the data set's files folder; a missing file or
                    // any read error becomes a 404.
                    return new MockResponse().setBody(new Buffer().write(Files.readAllBytes(file.toPath())));
                } catch (Exception e) {
                    return new MockResponse().setResponseCode(404).setBody("{\"error\":\"Not found\"}");
                }
            }
        });
        server.start();
        // Set before serve and any launch, so the app's first request already goes to this server.
        TWXRetrofitBase.setEnvironment(server.url("/").toString());
        serve("online");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        // The environment is set through a static call, so it is reset here along with the
        // database to keep tests apart.
        TWXRetrofitBase.setEnvironment(null);
        TWXDatabaseHelper.closeDatabase();
    }

    /**
     * Switches the files folder and loads that set's application.json; the dispatcher reads both,
     * so call it before the launch it should affect.
     */
    private void serve(String set) throws Exception {
        dataSet = set;
        application = new String(Files.readAllBytes(Paths.get("stubs/server/" + set + "/YOUR_PROJECT_ID/application.json")));
    }

    /**
     * Extras come as key, value pairs: "uri" becomes the intent's data, "shouldReload" a boolean
     * extra and any other key a string extra, so launch("shouldReload", "false") puts false under
     * shouldReload; an odd count throws at extras[i + 1].
     */
    private ActivityController<TWXProjectActivity> launch(String... extras) {
        Intent intent = new Intent(context, TWXProjectActivity.class);
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i].equals("uri")) intent.setData(Uri.parse(extras[i + 1]));
            else if (extras[i].equals("shouldReload")) intent.putExtra("shouldReload", Boolean.parseBoolean(extras[i + 1]));
            else intent.putExtra(extras[i], extras[i + 1]);
        }
        // setup() takes the activity through create, start and resume before returning it.
        return Robolectric.buildActivity(TWXProjectActivity.class, intent).setup();
    }

    /** Waits for the next screen started and checks it is of the given class. */
    private static Intent started(Class<? extends Activity> screen) {
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes each intent it returns, so successive calls in one test
        // see successive screens; polling covers screens started after background work.
        Await.until(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void firstLaunchLoadsTheProjectAndOpensTheRootCollection() throws Exception {
        ActivityController<TWXProjectActivity> project = launch();
        // The loading text is already showing right after setup, before the test waits for the
        // next screen.
        assertEquals(context.getString(R.string.loading_content), text(project.get(), R.id.loading_content));
        Intent collection = started(TWXCollectionActivity.class);
        // The project screen finishes itself once it hands over to the collection screen.
        assertTrue(project.get().isFinishing());
        assertEquals("home", collection.getStringExtra("collection-id"));
        Activity screen = Robolectric.buildActivity(TWXCollectionActivity.class, collection).setup().get();
        Await.idle(300);
        assertEquals("City Magazine", text(screen, R.id.collection_title));
        assertEquals("Ten Parks to Visit", ((android.widget.ListView) screen.findViewById(R.id.collection_items)).getItemAtPosition(1));
    }

    @Test
    public void relaunchOpensFromTheDatabaseWithoutRequestAfter304AndOffline() throws Exception {
        launch();
        started(TWXCollectionActivity.class);
        // Read after the first load has stored the project, so the following launch is measured
        // alone.
        int before = requests.get();
        // With shouldReload false the stored project opens without a single request.
        launch("shouldReload", "false");
        started(TWXCollectionActivity.class);
        assertEquals(before, requests.get());
        // A plain launch still contacts the server; the dispatcher answers 304 when the ETag it
        // issued comes back, and the collection still opens.
        launch();
        started(TWXCollectionActivity.class);
        assertTrue(requests.get() > before);
        // With every connection dropped, the stored project still opens.
        down = true;
        launch();
        started(TWXCollectionActivity.class);
    }

    @Test
    public void serverDownWithNothingStoredShowsRetryWhichLoadsAgain() {
        // Nothing is stored and the server is down, so the screen stays and shows its retry
        // button.
        down = true;
        ActivityController<TWXProjectActivity> project = launch();
        Await.until(() -> project.get().findViewById(R.id.button) != null);
        assertEquals(context.getString(R.string.error_view_retry), text(project.get(), R.id.button));
        // Turned back on before the click so the retried load succeeds.
        down = false;
        project.get().findViewById(R.id.button).performClick();
        started(TWXCollectionActivity.class);
    }

    @Test
    public void unknownProjectOrForeignIdShowsTheErrorScreen() {
        // Every request now gets 401 with "Invalid app key", and that message reaches the error
        // screen as its "message" extra.
        application = null;
        ActivityController<TWXProjectActivity> project = launch();
        assertTrue(started(TWXErrorActivity.class).getStringExtra("message").contains("Invalid app key"));
        assertTrue(project.get().isFinishing());

        // application is still null, so this launch for project "other" also gets a 401; the check
        // here is the error screen's close button.
        launch("project-id", "other");
        Activity screen = Robolectric.buildActivity(TWXErrorActivity.class, started(TWXErrorActivity.class)).setup().get();
        assertEquals(context.getString(R.string.close), text(screen, R.id.error_button));
    }

    @Test
    public void settingsIconOpensSettingsAndBackFinishesWithResult2() {
        // With the server down and nothing stored, the screen stays open and its settings button
        // can be reached.
        down = true;
        ActivityController<TWXProjectActivity> project = launch();
        Await.until(() -> project.get().findViewById(R.id.btn_settings) != null);
        project.get().findViewById(R.id.btn_settings).performClick();
        started(TWXSettingsActivity.class);
        // Back from the project screen after settings finishes it with result code 2.
        project.get().onBackPressed();
        assertTrue(project.get().isFinishing());
        assertEquals(2, shadowOf(project.get()).getResultCode());
    }

    @Test
    public void leavingForLongerThanTheTransitionEndsTheSessionAndComingBackStartsIt() {
        ActivityController<TWXProjectActivity> project = launch();
        started(TWXCollectionActivity.class);
        // Cleared so the pattern below only sees lines logged by this pause and resume.
        ShadowLog.clear();
        project.pause();
        // The 2500 ms wait has to outlast the transition period for the session to end on pause.
        Await.idle(2500);
        project.resume();
        // (?s) lets .* cross line breaks, and the pattern needs the end line before the start
        // line.
        assertTrue(ShadowLog.getLogsForTag("ArticleLibrary").toString().matches("(?s).*session ended.*session started for project YOUR_PROJECT_ID.*"));
    }

    @Test
    public void offlineProjectSignsInChecksTheSpaceThenDownloadsAndOpens() throws Exception {
        serve("offline");
        String fits = application;
        // fits keeps the original body; the copy served instead, with 1500 swapped for a far
        // larger number, is what should lead to the "Not enough free space" message below, and its
        // different hashCode gives a new ETag.
        application = fits.replace("1500", "999999999999999999");
        ActivityController<TWXProjectActivity> project = launch();
        Intent signIn = started(TWXEntitlementsActivity.class);
        Activity screen = Robolectric.buildActivity(TWXEntitlementsActivity.class, signIn).setup().get();
        ((EditText) screen.findViewById(R.id.username)).setText("reader");
        screen.findViewById(R.id.sign_in).performClick();
        Await.until(() -> text(screen, R.id.sign_in_message).equals("Invalid username or password"));
        ((EditText) screen.findViewById(R.id.password)).setText("secret");
        screen.findViewById(R.id.sign_in).performClick();
        Await.until(screen::isFinishing);
        // Robolectric does not pass the result back by itself, so the entitlement screen's result
        // code is handed to the project screen here.
        shadowOf(project.get()).receiveResult(signIn, shadowOf(screen).getResultCode(), null);
        Await.until(() -> project.get().findViewById(R.id.button) != null);
        assertTrue(text(project.get(), R.id.loading_content).startsWith("Not enough free space"));

        // Restoring the original body changes the ETag again, so the retry fetches it in full.
        application = fits;
        project.get().findViewById(R.id.button).performClick();
        Await.until(() -> project.get().findViewById(R.id.button) != null);
        // With the original body the screen offers the download and names its size, 2.6 KB; the
        // next click starts it.
        assertEquals(context.getString(R.string.downloading_title, "2.6 KB"), text(project.get(), R.id.loading_content));
        project.get().findViewById(R.id.button).performClick();
        started(TWXCollectionActivity.class);
        TWXProject stored = new TWXProject();
        stored.setId("YOUR_PROJECT_ID");
        // The downloaded project's search index finds "oak" in item "trees".
        assertEquals(Arrays.asList("trees"), TWXDatabaseHelper.search(context, "oak", stored));
        // A relaunch opens the downloaded project again.
        launch();
        started(TWXCollectionActivity.class);
    }

    @Test
    public void notificationLinksOpenTheirCollectionOrShowTheUnsupportedLinkView() {
        // The link's host and path become collection and item ids; "Food" is expected back as
        // "food".
        ActivityController<TWXProjectActivity> project = launch("notification-link", "tp-collection://Food/bakeries");
        Intent food = started(TWXCollectionActivity.class);
        assertEquals(Arrays.asList("food", "bakeries"), Arrays.asList(food.getStringExtra("collection-id"), food.getStringExtra("item-id")));
        assertTrue(project.get().isFinishing());
        // An unknown collection and a non-app link each show a dialog quoting the link, and
        // dismissing it opens the root collection "home".
        for (String link : new String[]{"tp-collection://nowhere", "https://example.com"}) {
            launch("notification-link", link);
            Await.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(shadowOf(dialog).getMessage().toString().contains(link));
            dialog.dismiss();
            assertEquals("home", started(TWXCollectionActivity.class).getStringExtra("collection-id"));
        }
    }

    @Test
    public void previewPublicationGivesEachArticleItsFolderAndItem() throws Exception {
        // createDirectories returns preview/thumbs, so getParent is the preview folder the files
        // below go into.
        Path folder = Files.createDirectories(context.getCacheDir().toPath().resolve("preview/thumbs")).getParent();
        // %1$s fills name, title and thumbnail path with the same word.
        String article = "<article><name>%1$s</name><title>%1$s</title><tagline/><thumb>thumbs/%1$s.png</thumb></article>";
        Files.write(folder.resolve("publication.xml"), ("<publication scrubber='yes'><title>Preview</title>" + String.format(article, "one")
                + String.format(article, "two") + "</publication>").getBytes());
        // The JSON entries pair with the articles by position: the second, {"n":2}, is expected
        // alongside article "two".
        Files.write(folder.resolve("publication.json"), "[{\"n\":1},{\"n\":2}]".getBytes());
        Files.write(folder.resolve("thumbs/one.png"), new byte[1]);
        Files.write(folder.resolve("thumbs/two.png"), new byte[1]);
        // A normal launch first, so the preview launch below runs with a project already stored.
        launch();
        started(TWXCollectionActivity.class);

        launch("appType", "preview", "preview_filename", "publication.xml", "preview_app_path", folder.toString());
        assertEquals("PreviewCollection", started(TWXCollectionActivity.class).getStringExtra("collection-id"));
        // The second article, "two", is expected under folder 1/v0 of the local path, holding only
        // its own article.
        Path second = Paths.get(TWXFileKit.localPath(context), "1", "v0");
        String xml = new String(Files.readAllBytes(second.resolve("publication.xml")));
        assertTrue(xml.contains("<name>two") && !xml.contains("<name>one"));
        assertEquals("{\"n\":2}", new String(Files.readAllBytes(second.resolve("publication.json"))));
        // Its thumbnail is expected under thumbnails/ rather than the source thumbs/.
        assertTrue(Files.exists(second.resolve("thumbnails/two.png")));
        TWXDatabase db = TWXDatabaseHelper.getDatabase(context);
        Await.onBackground(() -> {
            // The project takes the publication title "Preview" as its id; one project and one
            // collection with two items and two item styles means the earlier launch's project is
            // no longer stored.
            assertEquals("Preview", db.projectsDao().getAll().get(0).getId());
            assertEquals(Arrays.asList(1, 1, 2, 2), Arrays.asList(db.projectsDao().getAll().size(), db.collectionsDao().getAll().size(),
                    db.itemDao().getAll().size(), db.itemStyleDao().getAll().size()));
            return null;
        });
        // A preview file that does not exist leaves the screen finishing.
        assertTrue(launch("appType", "preview", "preview_filename", "none.xml", "preview_app_path", folder.toString()).get().isFinishing());
    }

    @Test
    public void legacyFilesMoveIntoTheDataFolderBeforeLoading() throws Exception {
        // A file in the old location under the external files folder.
        File legacy = new File(context.getExternalFilesDir(null), "local/p/a.html");
        legacy.getParentFile().mkdirs();
        legacy.createNewFile();
        new File(legacy.getParentFile(), "b.css").createNewFile();
        // The destination already holds a b.css containing "new", which the move must not
        // overwrite.
        Path kept = Files.createDirectories(Paths.get(TWXFileKit.localPath(context), "p")).resolve("b.css");
        Files.write(kept, "new".getBytes());
        launch();
        started(TWXCollectionActivity.class);
        assertTrue(new File(TWXFileKit.localPath(context), "p/a.html").exists());
        assertEquals("new", new String(Files.readAllBytes(kept)));
        // The old folder is gone once its files have moved.
        assertFalse(legacy.getParentFile().exists());
    }

    @Test
    public void deepLinkUsesTheServerItNames() {
        TWXRetrofitBase.setEnvironment("http://127.0.0.1:9/");
        launch("uri", "articlelibrary://YOUR_PROJECT_ID?env=" + server.url("/"));
        started(TWXCollectionActivity.class);
    }
}
