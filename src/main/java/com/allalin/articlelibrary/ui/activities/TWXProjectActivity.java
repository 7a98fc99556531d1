/*
 * Drives the startup screen for one project. It works out which project to open from the launching
 * intent, reads it from the Room database, and may refresh it from the server. It then either
 * opens the root collection straight away or, for a project kept fully offline, offers to download
 * everything and waits for that download. A preview path instead splits a local publication XML
 * and JSON into per-article folders and fills the database with a single "Preview" project before
 * navigating. The screen switches between a pop-up layout with one button and a loading layout
 * with progress bars, and currentView records which one is shown.
 */
package com.allalin.articlelibrary.ui.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.allalin.articlelibrary.R;
import com.allalin.articlelibrary.data.callbacks.TWXCallback;
import com.allalin.articlelibrary.data.download.TWXDownloadManager;
import com.allalin.articlelibrary.data.download.TWXDownloadSubscribe;
import com.allalin.articlelibrary.data.download.models.TWXArticleUpdate;
import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback;
import com.allalin.articlelibrary.data.retrofit.base.TWXRetrofitBase;
import com.allalin.articlelibrary.data.retrofit.calls.ApplicationCalls;
import com.allalin.articlelibrary.data.room.RoomCallback;
import com.allalin.articlelibrary.data.room.RoomExceptionListener;
import com.allalin.articlelibrary.data.room.TWXDatabase;
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper;
import com.allalin.articlelibrary.data.room.models.TWXCollection;
import com.allalin.articlelibrary.data.room.models.TWXCollectionStyle;
import com.allalin.articlelibrary.data.room.models.TWXContentItem;
import com.allalin.articlelibrary.data.room.models.TWXItemStyle;
import com.allalin.articlelibrary.data.room.models.TWXProject;
import com.allalin.articlelibrary.data.room.models.style.TWXTocStyle;
import com.allalin.articlelibrary.data.userSettings.TWXPreferences;
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings;
import com.allalin.articlelibrary.kits.TWXActivityKit;
import com.allalin.articlelibrary.kits.TWXColorKit;
import com.allalin.articlelibrary.kits.TWXDiskUsageKit;
import com.allalin.articlelibrary.kits.TWXFileKit;
import com.allalin.articlelibrary.kits.core.TWXLogger;
import com.allalin.articlelibrary.kits.core.TWXTasks;
import com.allalin.articlelibrary.ui.TWXNavigator;
import com.allalin.articlelibrary.ui.TWXReaderApplication;
import com.allalin.articlelibrary.ui.TWXUrlNavigator;
import com.allalin.articlelibrary.util.analytics.TWXAnalyticsService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import needle.Needle;

import org.json.JSONArray;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class TWXProjectActivity extends AppCompatActivity implements RoomExceptionListener, TWXDownloadSubscribe.TWXDownloaderSubscriber {

    //pop-up view that needs user interaction
    private static final int TWX_PROJECT_POP_UP_VIEW = 1;
    //pop-up view that is loading
    private static final int TWX_PROJECT_LOADING_VIEW = 2;

    /**
     * Holds this activity and is set first thing in onCreate; the lambdas and anonymous callbacks
     * below pass it to the job manager, the navigator and the database helper.
     */
    private TWXProjectActivity context;

    /**
     * Resolved in loadProject from the project-id extra, then the data URI host, then the
     * configured application id, in that order, and trimmed before the database lookup.
     */
    private String projectId;

    /**
     * Read or written back inside the database task in loadProject, or replaced by the stored
     * preview project; startLoading and the download callbacks read it afterwards.
     */
    private TWXProject project;
    /**
     * The collection that goToCollection opens; when it is null after loading, startLoading shows
     * the error view instead of navigating.
     */
    private TWXCollection rootCollection;

    /**
     * Tag returned by the job manager; only download updates whose tag starts with "offline_"
     * followed by this value advance the progress bar.
     */
    private String downloadTag;

    /**
     * Which of the two layouts is on screen; it starts at 0, which matches neither constant, so
     * the first call to either view builder always inflates its layout.
     */
    private int currentView;
    /**
     * Points to the horizontal bar only while the loading view shows it; it is null for the pop-up
     * and for the round spinner, so onDownloadArticleUpdate then skips progress.
     */
    private ProgressBar horizontalProgressBar;
    /**
     * All collections of the project, filled by the database task in startLoading's offline
     * branch; it stays null until that task runs, and the close and back handlers pass it when
     * stopping downloads.
     */
    private TWXCollection[] collections;

    /**
     * Keeps the error from the latest article update that carried one; when it is set,
     * onDownloadOfflineComplete shows the error view instead of navigating.
     */
    private Throwable offlineDownloadThrowable;

    /**
     * Set once this screen starts or rejoins a download; onResume uses it to spot a download that
     * the job manager no longer reports as running.
     */
    private boolean hasDownloadOfflineStarted = false;

    /**
     * Set only by the search-database job callback; together with isAllArticlesDownloaded it gates
     * offline navigation.
     */
    boolean isSearchDatabaseDownloaded = false;

    /**
     * Set by onDownloadOfflineComplete, or by onResume when a started download is no longer
     * reported as running.
     */
    private boolean isAllArticlesDownloaded = false;

    /**
     * Checked by both goToCollection and checkGoToCollectionOffline, so the root collection is
     * opened once even when several completion paths fire.
     */
    private boolean isGoneToCollection = false;

    /**
     * Navigates only when both downloads are done and no navigation has happened yet. For example,
     * articles done, search database still running and not navigated gives no action; the later
     * search callback then meets all three conditions and opens the collection.
     */
    final void checkGoToCollectionOffline() {
        if (isSearchDatabaseDownloaded && isAllArticlesDownloaded && !isGoneToCollection) {
            goToCollection(false);
            isGoneToCollection = true;
        }
    }

    private void downloadSearchDatabase() {
        // The job is registered on a background thread. Its callback sets the flag and calls
        // checkGoToCollectionOffline, so navigation also happens when the search database
        // finishes after the articles.
        Needle.onBackgroundThread().execute(() -> TWXDownloadManager.getJobManager(context).addSearchDatabaseJob(project.getId(), new TWXCallback() {
            @Override
            public void callback() {
               isSearchDatabaseDownloaded = true;
               checkGoToCollectionOffline();
            }
        }));
    }


    /**
     * Creates a view that shows a message needed an action from a user to continue
     *
     * @param message        That will be shown with this View
     * @param buttonText     The Text on the button to click on with the action you want that user to take
     * @param buttonDrawable The Drawable Icon for the button
     * @param onClickListener Your onclickmethod
     */
    private void createViewPopup(String message, @StringRes int buttonText, @DrawableRes int
            buttonDrawable, View.OnClickListener onClickListener) {
        // When the pop-up is already on screen its container is reused and only the message,
        // button and listeners change; otherwise a fresh layout is inflated and set as content
        // further down.
        final RelativeLayout rootView;

        if (TWX_PROJECT_POP_UP_VIEW != currentView) {
            rootView = (RelativeLayout) getLayoutInflater().inflate(R.layout.layout_project_pop_up, null, false);
        } else {
            rootView = findViewById(R.id.container);
        }

        ImageView splashImage = rootView.findViewById(R.id.img_splash);
        splashImage.setImageResource(R.drawable.launch_image);

        TextView txtStatus = rootView.findViewById(R.id.loading_content);
        MaterialButton button = rootView.findViewById(R.id.button);
        txtStatus.setText(message);
        button.setText(buttonText);
        button.setIconResource(buttonDrawable);

        ImageView settingImageView = rootView.findViewById(R.id.btn_settings);
        // The pop-up and the loading view wire the same two icons: settings opens project
        // settings, and close finishes the screen and stops the project's collection downloads.
        settingImageView.setOnClickListener((v) -> TWXNavigator.navigateToSettingsForProject(this.project, null, null, context));

        ImageView closeImageView = rootView.findViewById(R.id.btn_close);
        closeImageView.setOnClickListener((v) -> {
            TWXActivityKit.finishWithMessage(2, context);
            TWXDownloadManager.getJobManager(context).stopDownloadingCollections(project, collections);
        });
        // The close icon is hidden unless reviewer mode is on; other users leave through back.
        if (!TWXReaderSettings.isReviewerMode()) {
            closeImageView.setVisibility(View.GONE);
        }

        // The button always takes the new listener; theme colours and setContentView are applied
        // only when the layout was freshly inflated.
        button.setOnClickListener(onClickListener);
        if (TWX_PROJECT_POP_UP_VIEW != currentView) {

            // The launch screen text style picks the palette. "light" gives white text, icons and
            // stroke on a black button; any other value gives black on a white button.
            if (TWXReaderSettings.launchScreenTextStyle().equals("light")) {
                txtStatus.setTextColor(Color.WHITE);

                settingImageView.getDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                closeImageView.getDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

                button.setTextColor(Color.WHITE);

                button.setBackgroundTintList(TWXColorKit.setButtonColorTint(Color.BLACK, Color.BLACK, Color.BLACK));
                button.setIconTint(TWXColorKit.setButtonColorTint(Color.WHITE, Color.WHITE, Color.WHITE));
                button.setStrokeColor(TWXColorKit.setButtonColorTint(Color.WHITE, Color.WHITE, Color.WHITE));

            } else {
                txtStatus.setTextColor(Color.BLACK);
                button.setTextColor(Color.BLACK);
                settingImageView.getDrawable().setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
                closeImageView.getDrawable().setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
                button.setBackgroundTintList(TWXColorKit.setButtonColorTint(Color.WHITE, Color.WHITE, Color.WHITE));
                button.setIconTint(TWXColorKit.setButtonColorTint(Color.BLACK, Color.BLACK, Color.BLACK));
                button.setStrokeColor(TWXColorKit.setButtonColorTint(Color.BLACK, Color.BLACK, Color.BLACK));
            }

            setContentView(rootView);
        }
        // A pop-up has no horizontal bar, so clearing the field keeps later article updates from
        // touching a bar that is no longer shown.
        horizontalProgressBar = null;
        currentView = TWX_PROJECT_POP_UP_VIEW;
    }

    /**
     * Creates a loading view that displays a progress bar with a message
     *
     * @param message                 To show with the progress bar
     * @param useHorizontalProgressBar If the horizontal progress bar is shown instead of the round one
     * @param isIndeterminate         If the progress bars are indeterminate
     */
    private void createLoadingView(@StringRes int message, boolean useHorizontalProgressBar, boolean
            isIndeterminate) {
        final RelativeLayout rootView;

        // Same reuse rule as the pop-up: a second call while the loading view is shown only
        // updates the message, which bar is visible and the indeterminate mode.
        if (TWX_PROJECT_LOADING_VIEW != currentView) {
            rootView = (RelativeLayout) getLayoutInflater().inflate(R.layout.layout_project_loading, null, false);
        } else {
            rootView = findViewById(R.id.container);
        }

        ImageView splashImage = rootView.findViewById(R.id.img_splash);
        splashImage.setImageResource(R.drawable.launch_image);

        final TextView textView = rootView.findViewById(R.id.loading_content);
        final ProgressBar roundProgressBar = rootView.findViewById(R.id.loading_indicator_round);
        // This local shadows the field of the same name; only when the horizontal bar is chosen is
        // it stored back into the field below.
        final ProgressBar horizontalProgressBar = rootView.findViewById(R.id.loading_indicator_horizontal);

        ImageView settingImageView = rootView.findViewById(R.id.btn_settings);
        ImageView closeImageView = rootView.findViewById(R.id.btn_close);
        closeImageView.setOnClickListener((v) -> {
            TWXActivityKit.finishWithMessage(2, context);
            TWXDownloadManager.getJobManager(context).stopDownloadingCollections(project, collections);

        });
        if (!TWXReaderSettings.isReviewerMode()) {
            closeImageView.setVisibility(View.GONE);
        }

        settingImageView.setOnClickListener((v) -> TWXNavigator.navigateToSettingsForProject(this.project, null, null, context));

        horizontalProgressBar.setIndeterminate(isIndeterminate);
        roundProgressBar.setIndeterminate(isIndeterminate);
        textView.setText(message);

        // Choosing the horizontal bar stores it so download updates can advance it; choosing the
        // round bar leaves the field null, so updates are ignored.
        if (useHorizontalProgressBar) {

            horizontalProgressBar.setVisibility(View.VISIBLE);
            // INVISIBLE, unlike GONE, keeps the hidden bar's space in the layout, so switching
            // bars does not shift the other views.
            roundProgressBar.setVisibility(View.INVISIBLE);
            this.horizontalProgressBar = horizontalProgressBar;

        } else {
            horizontalProgressBar.setVisibility(View.INVISIBLE);
            roundProgressBar.setVisibility(View.VISIBLE);
            this.horizontalProgressBar = null;
        }

        if (TWX_PROJECT_LOADING_VIEW != currentView) {

            // Theming runs only on first inflation; tinting both indeterminate drawables and the
            // horizontal progress tint keeps either bar in the chosen palette.
            if (TWXReaderSettings.launchScreenTextStyle().equals("light")) {
                settingImageView.getDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                closeImageView.getDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

                roundProgressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                horizontalProgressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                horizontalProgressBar.setProgressTintList(TWXColorKit.setButtonColorTint(Color.WHITE, Color.WHITE, Color.WHITE));

                textView.setTextColor(Color.WHITE);

            } else {
                settingImageView.getDrawable().setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
                closeImageView.getDrawable().setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
                roundProgressBar.getIndeterminateDrawable().setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
                horizontalProgressBar.getIndeterminateDrawable().setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
                horizontalProgressBar.setProgressTintList(TWXColorKit.setButtonColorTint(Color.BLACK, Color.BLACK, Color.BLACK));

                textView.setTextColor(Color.BLACK);
            }

            setContentView(rootView);
        }
        currentView = TWX_PROJECT_LOADING_VIEW;
    }

    /**
     * super is not called; the screen always ends through finishWithMessage. Outside reviewer mode
     * back also stops the collection downloads, while in reviewer mode it only finishes.
     */
    @Override
    public void onBackPressed() {
        if (!TWXReaderSettings.isReviewerMode()) {
            TWXDownloadManager.getJobManager(context).stopDownloadingCollections(project, collections);
        }
        TWXActivityKit.finishWithMessage(2, context);
    }

    /**
     * Creates a widget to show an error message
     *
     * @param error the error message to show
     */
    private void createErrorView(String error) {
        // The retry button returns to the round indeterminate loading view and calls
        // loadProject(true), which always requests the application from the server before going
        // on.
        createViewPopup(error, R.string.error_view_retry, R.drawable.ic_error,
                (v) -> {
                    createLoadingView(R.string.loading_content, false, true);
                    loadProject(true);
                });
    }

    /**
     * An appType extra of exactly "preview" takes the local preview path. Any other value,
     * including a missing extra, loads a real project and refreshes it from the server unless the
     * shouldReload extra is false.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        String appType = appTypeFromExtras(getIntent());
        if (appType.equals("preview")) {
            loadPreviewProject();
        } else {
            loadProject(getIntent().getBooleanExtra("shouldReload", true));
        }
    }

    /**
     * A missing bundle, a missing key and an empty string all become "", so the caller can call
     * equals without a null check.
     */
    protected String appTypeFromExtras(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return "";
        }

        String type = bundle.getString("appType");
        if (TextUtils.isEmpty(type)) {
            return "";
        }

        return type;
    }

    /**
     * Removes the download subscription that startLoading may have made, so download events are no
     * longer delivered to this activity once it is destroyed.
     */
    @Override
    protected void onDestroy() {
        TWXDownloadSubscribe.remove(context);
        super.onDestroy();
    }

    /**
     * With no project it returns without changing the view. Otherwise it starts an analytics
     * session and, once any file upgrade has finished, continues with startLoading.
     */
    private void onProjectLoaded() {
        if (project == null)
            return;
        TWXAnalyticsService.getInstance(this).startSessionForProject(project);
        upgradeFromPreviousVersions(() -> startLoading());
    }

    /**
     * When files need moving, the move runs on AsyncTask's background executor behind an
     * "upgrading" spinner and the callback is posted back to the UI thread. Otherwise the callback
     * runs at once on the caller's thread.
     */
    private void upgradeFromPreviousVersions(TWXCallback callback) {
        if (TWXFileKit.checkIfMovesToDataAreNeeded(this)) {
            createLoadingView(R.string.upgrading, false, true);
            AsyncTask.execute(() -> {
                TWXFileKit.moveEverythingToData(context);

                runOnUiThread(callback::callback);
            });
        } else
            callback.callback();
    }

    /**
     * Reads the stored project in a database task, then in onResult either continues with it or
     * requests the application from the server. After a 200 or 304 it calls itself with reload
     * false, so the second pass skips the server when the row now exists. For example, a first
     * launch has no row, fetches, gets 200, and the second pass finds the row and reaches
     * onProjectLoaded.
     */
    private void loadProject(boolean reload) {

        projectId = getIntent().getStringExtra("project-id");
        // With no project-id extra, a deep link's host becomes the id. Its env query parameter,
        // when non-empty, selects the backend environment; otherwise the configured environment is
        // set.
        if (projectId == null && getIntent() != null && getIntent().getData() != null && getIntent().getData().getHost() != null) {
            projectId = getIntent().getData().getHost();
            String queryParam = getIntent().getData().getQueryParameter("env");
            if (queryParam != null && !queryParam.isEmpty()) {
                TWXRetrofitBase.setEnvironment(queryParam);
            } else {
                TWXRetrofitBase.setEnvironment(TWXReaderSettings.environment());
            }
        }
        if (projectId == null) {
            projectId = TWXReaderSettings.applicationId();
        }
        // Unless reviewer mode is on, loading goes on only when the id equals this literal string;
        // any other id ends at the error view and nothing is loaded.
        if (!(projectId.equals("YOUR_PROJECT_ID") || TWXReaderSettings.isReviewerMode())) {
            TWXNavigator.navigateToErrorView(this, "the project id given in data is not the correct with your project id", false, false);
            return;
        }

        // The horizontal bar runs indeterminate while the project is read and possibly refreshed.
        createLoadingView(R.string.loading_content, true, true);

        if (projectId == null) {
            TWXNavigator.navigateToErrorView(this, "project id is not given in the project", false, true);
            return;
        } else {
            // Trimming happens after the comparison above, so the trimmed id is what the database
            // lookup and the server request use.
            projectId = projectId.trim();
        }

        TWXDatabaseHelper.executeTask(context, new RoomCallback() {
            @Override
            public Object executeQuery(TWXDatabase database) {

                // Both fields are written inside the query and read back in onResult, which runs
                // after it.
                rootCollection = database.collectionsDao().getRoot(projectId);
                project = database.projectsDao().getProjectById(projectId);

                if (project != null) {
                    // Each open stamps the last visit and stores the latest received URL, with the
                    // data URI taking priority over the lastRecievedUrl extra. When auto logout is
                    // on it also clears the entitlement token, then writes the row back.
                    project.setLastVisit(new Date());
                    String lastUrl = getIntent().getStringExtra("lastRecievedUrl");
                    if (getIntent().getData() != null) {
                        lastUrl = getIntent().getData().toString();
                    }
                    if (lastUrl != null) {
                        project.setLastRecievedUri(lastUrl);
                    }
                    if (project.isEntitlementsAutoLogout()) {
                        project.setEntitlementToken("");
                    }
                    database.projectsDao().insert(project);
                }

                return project;
            }

            @Override
            public void onResult(Object result) {

                // A failing startup task is only logged, so loading continues.
                try {
                    TWXTasks.performStartupTasks(context, project);
                } catch (Exception e) {
                    TWXLogger.error(e);
                }

                // A missing local project always needs the server; an existing one is refreshed
                // only when reload is true.
                if (project == null || reload) {
                    TWXRetroCallback<Void> projectCallback = new TWXRetroCallback<Void>() {
                        @Override
                        public void onResponse(int statusCode, Void response) {
                            super.onResponse(statusCode, response);
                            if (statusCode == 200 || statusCode == 304) {
                                loadProject(false);
                            } else {
                                createErrorView("ERROR CODE:" + statusCode);
                            }
                        }

                        @Override
                        public void onFailure(Throwable t) {
                            super.onFailure(t);
                            // A message containing "Invalid app key", in any letter case, goes to
                            // the error view and ends this screen. Other failures fall back to the
                            // stored project when there is one, so a failed refresh still opens
                            // the last saved copy; without one the retry view is shown.
                            if (t.getMessage() != null && t.getMessage().toUpperCase().contains("Invalid app key".toUpperCase())) {
                                TWXNavigator.navigateToErrorView(context, t.getMessage(), false, true);
                                finish();
                            } else {
                                if (project != null) {
                                    onProjectLoaded();
                                } else {
                                    TWXLogger.error(t);
                                    createErrorView(t.getMessage());
                                }
                            }
                        }
                    };
                    // A first fetch has no stored project and sends an empty entitlement token; a
                    // refresh sends the stored token, which is already empty when auto logout
                    // cleared it above.
                    if (project == null) {
                        ApplicationCalls.application(context, projectId, "", projectCallback);
                    } else {
                        ApplicationCalls.application(context, project.getId(), project.getEntitlementToken(), projectCallback);
                    }
                } else {
                    onProjectLoaded();
                }
            }
        });
    }

    /**
     * Builds a preview from a publication XML and a matching JSON file in the preview app path. It
     * removes every subdirectory of the local path and gives each article its own folder with
     * thumbnail, JSON entry and an XML reduced to that article. It then wipes the database and
     * fills it with one Preview project, one collection and one item per article before
     * navigating.
     */
    private void loadPreviewProject() {
        String fileName = getIntent().getStringExtra("preview_filename");
        String appPath = getIntent().getStringExtra("preview_app_path");

        String path = TWXFileKit.localPath(context);

        // Marks the preview publication in preferences before any file work starts.
        TWXPreferences.setTwixlPreviewPublication(true, context);

        final File folder = new File(path);

        // Only subdirectories are removed; loose files directly in the local path stay.
        if (!folder.exists()) {
            TWXFileKit.createDirectory(path);
        } else {
            File[] files = folder.listFiles();
            for (File f : files) {
                if (f.isDirectory()) {
                    TWXFileKit.deleteRecursive(f);
                }
            }
        }

        File xmlFile = new File(appPath + File.separator + fileName);
        if (!xmlFile.exists()) {
            TWXLogger.error("There should be a publication xml file");
            this.finish();
        }

        // replace swaps every "xml" in the name, so pub.xml gives pub.json and xmlpub.xml gives
        // jsonpub.json.
        File jsonFile = new File(appPath + File.separator + fileName.replace("xml", "json"));
        if (!jsonFile.exists()) {
            TWXLogger.error("There should be a publication json file");
            this.finish();
        }

        Document document;
        boolean hasScrubber;
        String projectTitle;
        NodeList articles;
        // A fixed copy of the articles: a live list (as the JDK's DOM gives) changes while the
        // articles are detached below.
        final List<Node> articleList = new ArrayList<>();
        int articleLength;
        try (FileInputStream fs = new FileInputStream(xmlFile)) {
            DocumentBuilderFactory dBF = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = dBF.newDocumentBuilder();
            document = builder.parse(fs);

            // The scrubber flag comes from the scrubber attribute of the document's first child
            // and is true only for the exact value "yes"; it later decides whether items show in
            // the table of contents.
            hasScrubber = document.getChildNodes().item(0).getAttributes().getNamedItem("scrubber").getNodeValue().equals("yes");

            // The project title is the text of the first title element anywhere in the document.
            projectTitle = document.getElementsByTagName("title").item(0).getFirstChild().getNodeValue();

            articles = document.getElementsByTagName("article");
            articleLength = articles.getLength();
            for (int i = 0; i < articleLength; i++) {
                articleList.add(articles.item(i));
            }

            if (articleLength == 0) {
                this.finish();
            }
        } catch (Exception e) {
            // Any parse failure ends the screen, including a null pointer from a missing attribute
            // or element in the chains above.
            TWXLogger.error(e);
            this.finish();
            return;
        }

        try {
            for (int i = 0; i < articleLength; i++) {
                final Node article = articleList.get(i);

                final Element articleElement = (Element) article;
                // Article i lives under <local path>/i/v0; for example index 2 gives .../2/v0,
                // with publication and thumbnails subfolders.
                final String filePathToArticle = path + File.separator + i + File.separator + "v0";
                final String filePathToPublication = filePathToArticle + File.separator + "publication";
                final String filePathToThumbs = filePathToArticle + File.separator + "thumbnails";

                TWXFileKit.createDirectory(filePathToArticle);
                TWXFileKit.createDirectory(filePathToPublication);
                TWXFileKit.createDirectory(filePathToThumbs);

                // The thumb text is a path relative to the app path, and its last segment after
                // "/" names the copy; for example images/cover.png is copied to
                // thumbnails/cover.png.
                String thumbPath = articleElement.getElementsByTagName("thumb").item(0).getFirstChild().getNodeValue();
                String name = thumbPath.substring(thumbPath.lastIndexOf("/") + 1);
                String thumbFilePath = appPath + File.separator + thumbPath;

                TWXFileKit.copy(new File(thumbFilePath), new File(filePathToThumbs + File.separator + name));


                // The whole JSON file is read and parsed again for each article, and only element
                // i of its top-level array is written as that article's publication.json, so the
                // array order must match the XML article order. Read errors are rethrown unchecked
                // and caught by the outer handler, which finishes the screen.
                FileInputStream jsonInputStream = new FileInputStream(jsonFile);
                BufferedReader reader = new BufferedReader(new InputStreamReader(jsonInputStream));
                StringBuilder stringBuilder = new StringBuilder();
                String line;
                try (reader) {
                    while ((line = reader.readLine()) != null) {
                        stringBuilder.append(line);
                        stringBuilder.append("\n");
                    }
                    JSONArray jsonArray = new JSONArray(stringBuilder.toString());
                    try (FileWriter pubWriter = new FileWriter(filePathToArticle + File.separator + "publication.json")) {
                        pubWriter.write(jsonArray.get(i).toString());
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                // Every article node is removed and then only the current one is appended back.
                // Each written XML then holds a single article. Removing from the end keeps the
                // remaining indexes valid whether the list is live or a copy.
                final NodeList articleNodes = document.getElementsByTagName("article");
                int artCounter = articleNodes.getLength();
                for (int index = artCounter - 1; index >= 0; index--) {
                    Node artNode = articleNodes.item(index);
                    artNode.getParentNode().removeChild(artNode);
                }

                // The current article is appended to the document's first child, so each pass
                // serialises a document whose only article is article i. Nodes held in articleList
                // stay usable after removal because removeChild only detaches them.
                document.getFirstChild().appendChild(article);

                StringWriter writer = new StringWriter();
                // A default Transformer serialises the whole trimmed document to a string, which
                // becomes that article's publication.xml.
                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                DOMSource source = new DOMSource(document);
                StreamResult result = new StreamResult(writer);
                transformer.transform(source, result);

                try (FileWriter xmlWriter = new FileWriter(filePathToArticle + File.separator + "publication.xml")) {
                    xmlWriter.write(writer.toString());
                }

            }

            // The database is rebuilt only after every article's files are written, and navigation
            // happens in onResult once the task has returned.
            TWXDatabaseHelper.executeTask(this, new RoomCallback<Boolean>() {
                @Override
                public Boolean executeQuery(TWXDatabase database) {

                    // Every stored style, item, collection and project is cleared first, so the
                    // preview ends up as the only project in the database.
                    database.itemStyleDao().clearAll();
                    database.collectionStyleDao().clearAll();
                    database.itemDao().clearAll();
                    database.collectionsDao().clearAll();
                    database.projectsDao().clearAll();

                    // The synthetic project is kept offline and in offline mode, with fixed nav
                    // bar colours; its id "Preview" links the collection, the items and the lookup
                    // at the end.
                    final TWXProject project = new TWXProject();
                    project.setId("Preview");
                    project.setTitle(projectTitle);
                    project.setTitleFontSize(1);
                    project.setKeepAllDataOffline(true);
                    project.setNavBarBackgroundColor("EEEEEE");
                    project.setNavBarForegroundColor("000000");
                    project.setNavBarTintColor("5F60D4");
                    project.setOfflineMode(true);
                    database.projectsDao().insert(project);

                    final TWXCollectionStyle collectionStyle = new TWXCollectionStyle();
                    collectionStyle.setId("0");
                    collectionStyle.setProjectId(project.getId());
                    collectionStyle.setAllowSwipingInDetailView(true);
                    database.collectionStyleDao().insert(collectionStyle);

                    // A non-root collection opened as detail; it is later loaded by its id into
                    // rootCollection rather than found through getRoot.
                    final TWXCollection collection = new TWXCollection();
                    collection.setId("PreviewCollection");
                    collection.setRoot(false);
                    collection.setFree(true);
                    collection.setTitle(projectTitle);
                    collection.setOpenCollectionAs("detail");
                    collection.setProjectId(project.getId());
                    collection.setCollectionStyleId("0");
                    database.collectionsDao().insert(collection);

                    for (int i = 0; i < articleLength; i++) {
                        final Element articleElement = (Element) articleList.get(i);

                        // Each article gets its own item style ItemStyle<i> with a TOC style.
                        // Title and tagline come from the article's first descendant elements of
                        // those names, and an element with no text child gives empty strings.
                        final TWXTocStyle tocStyle = new TWXTocStyle();
                        tocStyle.setId("TOCStyle");

                        if (articleElement.getElementsByTagName("title").item(0).getFirstChild() != null) {
                            tocStyle.setTocTitleText(articleElement.getElementsByTagName("title").item(0).getFirstChild().getNodeValue());
                            tocStyle.setTocTitleTextTransform(articleElement.getElementsByTagName("title").item(0).getFirstChild().getNodeValue());
                        } else {
                            tocStyle.setTocTitleText("");
                            tocStyle.setTocTitleTextTransform("");
                        }


                        if (articleElement.getElementsByTagName("tagline").item(0).getFirstChild() != null) {
                            tocStyle.setTocSubtitleText(articleElement.getElementsByTagName("tagline").item(0).getFirstChild().getNodeValue());
                            tocStyle.setTocSubtitleTextTransform(articleElement.getElementsByTagName("tagline").item(0).getFirstChild().getNodeValue());
                        } else {
                            tocStyle.setTocSubtitleText("");
                            tocStyle.setTocSubtitleTextTransform("");
                        }

                        final TWXItemStyle itemStyle = new TWXItemStyle();
                        itemStyle.setId("ItemStyle" + i);
                        itemStyle.setTocStyle(tocStyle);
                        database.itemStyleDao().insert(itemStyle);

                        final TWXContentItem item = new TWXContentItem();
                        // Item ids are the article indexes as strings, the same numbers used for
                        // the folders above, and sort order follows the XML order.
                        item.setId(Integer.toString(i));
                        item.setName(articleElement.getElementsByTagName("name").item(0).getFirstChild().getNodeValue());
                        item.setSortOrder(i);
                        item.setContentSize(1);
                        item.setFree(true);
                        item.setShowInDetail(true);
                        // Items appear in the table of contents only when the publication's
                        // scrubber attribute was "yes".
                        item.setShowInToc(hasScrubber);
                        item.setContentType("indesign-article");

                        Map<String, String> imageLibrary = new HashMap<>();

                        // The cover points at the original thumbnail under the app path, not at
                        // the copy in the article's thumbnails folder.
                        imageLibrary.put("cover", appPath + File.separator + articleElement.getElementsByTagName("thumb").item(0).getFirstChild().getNodeValue());

                        item.setImageLibrary(imageLibrary);
                        item.setCollectionId("PreviewCollection");
                        item.setProjectId("Preview");
                        item.setCellStyleId("ItemStyle" + i);
                        // Every item's article URL is the app path itself, not the per-article
                        // folder.
                        item.setArticleUrl(appPath);
                        database.itemDao().insert(item);
                    }

                    // Both fields are reloaded from the database so the navigation in onResult
                    // uses the stored rows.
                    rootCollection = database.collectionsDao().getById("PreviewCollection");
                    TWXProjectActivity.this.project = database.projectsDao().getProjectById("Preview");

                    return true;
                }

                @Override
                public void onResult(Boolean result) {
                    // The preview always opens its collection with animation.
                    goToCollection(true);
                }
            });
        } catch (Exception e) {
            TWXLogger.error(e);
            this.finish();
        }
    }

    /**
     * Opens the root collection view, finishes this screen and sets the guard, so later calls from
     * any completion path do nothing.
     */
    private void goToCollection(boolean isAnimated) {
        if (!isGoneToCollection) {
            TWXNavigator.navigateToViewControllerForCollection(rootCollection, null, project, this, isAnimated, 0);
            finish();
            isGoneToCollection = true;
        }
    }

    /**
     * A started download that the job manager no longer reports as running counts as finished for
     * the articles, so the offline gate can still open. Foreground tasks run only after the
     * application reports a stay in the background and the database is open; the transition timer
     * is stopped either way.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Make sure that the app still downloads, otherwise we get stuck on the progress bar..
        if (hasDownloadOfflineStarted && project != null && !TWXDownloadManager.getJobManager(getApplicationContext()).isDownloadingProject(project.getId())) {
            isAllArticlesDownloaded = true;
            checkGoToCollectionOffline();
        }

        TWXReaderApplication application = (TWXReaderApplication) getApplication();
        if (application.isWasInBackground() && TWXDatabaseHelper.getDatabase(this).isOpen()) {
            TWXLogger.debug("Resuming the activity: " + this.getClass().getName());
            TWXTasks.performEnterForegroundTasks(this, project);
        }
        application.stopActivityTransitionTimer();
    }

    /**
     * The background tasks are handed to the application's transition timer instead of running
     * directly; onResume stops that timer.
     */
    @Override
    protected void onPause() {
        super.onPause();
        TWXReaderApplication application = (TWXReaderApplication) this.getApplication();
        application.startActivityTransitionTimer(() -> {
            TWXLogger.debug("Pausing the activity: " + TWXProjectActivity.this.getClass().getName());
            TWXTasks.performEnterBackgroundTasks(TWXProjectActivity.this);
        });
    }

    /**
     * Picks the next step from the loaded project, checking in this order: error when there is no
     * root collection, rejoin a running download, entitlements for an offline project without a
     * token, an offline download offer, a notification link, or direct navigation.
     * onActivityResult calls it again after entitlements succeed.
     */
    private void startLoading() {

        final String notificationLink = getIntent().getStringExtra("notification-link");

        if (rootCollection == null) {
            TWXNavigator.navigateToErrorView(this, getString(R.string.error_failed_to_get_root_collection), false, false);
        } else if (TWXDownloadManager.getJobManager(context).isDownloadingProject(project.getId())) {

            // Already downloading the project
            createLoadingView(R.string.loading_content, true, true);
            // Subscribing routes download callbacks to this activity, and the flag lets onResume
            // notice when the download has ended.
            TWXDownloadSubscribe.subscribe(context);
            hasDownloadOfflineStarted = true;

        } else if (project.isKeepAllDataOffline() && project.isEntitlementsRequired() && !project.hasEntitlementToken()) {
            // The entitlements screen reports back through onActivityResult, which restarts this
            // method on success.
            TWXNavigator.navigateToEntitlementsForProject(project, rootCollection, null, false, this);
        } else if (project.isKeepAllDataOffline()) {
            // Check whether the whole project can be downloaded for offline use
            TWXDatabaseHelper.executeTask(context, new RoomCallback() {

                private boolean isDownloading;

                @Override
                public Object executeQuery(TWXDatabase database) {
                    // Collections and the downloading state are read inside the task, and onResult
                    // checks that state before offering a download.
                    collections = database.collectionsDao()
                            .getByProjectId(project.getId()).toArray(new TWXCollection[0]);

                    isDownloading = TWXDownloadManager.getJobManager(context).isDownloadingProject(project.getId());

                    return null;
                }

                @Override
                public void onResult(Object result) {

                    if (isDownloading) {
                        // Already downloading
                        return;
                    }

                    // canOfflineDownload reports sizes, counts or an error through the callback,
                    // which is posted to the UI thread. Its returned tag is stored now and
                    // replaced when the download actually starts.
                    downloadTag = TWXDownloadManager.getJobManager(context).canOfflineDownload(project, collections, (offlineInfo) -> {
                        context.runOnUiThread(() -> {

                            // A null result leaves the current loading view on screen.
                            if (offlineInfo == null) {
                                return;
                            }

                            if (offlineInfo.getThrowable() == null) {

                                // If there are no articles to download we can directly go to the library.
                                if (offlineInfo.getArticleCount() <= 0) {
                                    goToCollection(false);
                                } else {
                                    TWXLogger.warn("SHOW ALERTER!");
                                    // The offer shows the readable download size. Tapping it
                                    // switches to a determinate horizontal bar whose maximum is
                                    // articles plus images, and each article or image update adds
                                    // one; for example 10 articles and 30 images give a maximum of
                                    // 40.
                                    createViewPopup(getResources().getString(R.string.downloading_title, TWXDiskUsageKit.readableFileSize(offlineInfo.getToDownload())), R.string.offline_button_download, R.drawable.ic_cloud_download, (v) -> {
                                        createLoadingView(R.string.loading_content, true, false);
                                        horizontalProgressBar.setProgress(0);
                                        // The search database and the collections download side by
                                        // side, and each sets one of the two flags that
                                        // checkGoToCollectionOffline waits for.
                                        downloadSearchDatabase();
                                        TWXDownloadSubscribe.subscribe(context);
                                        downloadTag = TWXDownloadManager.getJobManager(context).startDownloadingCollections(project, collections);
                                        hasDownloadOfflineStarted = true;
                                        horizontalProgressBar.setMax(offlineInfo.getArticleCount() + offlineInfo.getImageCount());
                                    });
                                }

                            } else if (offlineInfo.getThrowable() != null && offlineInfo.getThrowable().getMessage().equals(TWXDownloadManager.ERROR_NOT_ENOUGH_SPACE)) {
                                // The not-enough-space message shows the size needed and the
                                // maximum size joined by a slash; retry reloads the project
                                // through createErrorView.
                                createErrorView(getResources().getString(R.string.offline_no_space, TWXDiskUsageKit.readableFileSize(offlineInfo.getToDownload()) + "/" + TWXDiskUsageKit.readableFileSize(offlineInfo.getMaxSize())));
                            } else if (offlineInfo.getThrowable() != null) {
                                createErrorView(offlineInfo.getThrowable().getMessage());
                            }
                        });
                    });

                }
            });

        } else if (notificationLink != null && !notificationLink.trim().isEmpty()) {

            // A link that resolves to content ends this screen through isUrl. A link the navigator
            // rejects, through isNotUrl or a false return, shows the unsupported-link view and
            // then opens the root collection.
            if (!TWXUrlNavigator.onLoadUrlNavigateTpCollection(Uri.parse(notificationLink), this, project, null, null, new TWXUrlNavigator.UrlCallback() {
                @Override
                public void isUrl() {
                    finish();
                }

                @Override
                public void isNotUrl(Uri uri) {
                    // Could not load a collection
                    // Thus show the unsupported link view, then go to the collection
                    TWXUrlNavigator.showUnsupportedLinkView(context, uri.toString(), () -> goToCollection(false));
                }
            }, null)) {
                // Could not load a collection
                // Thus show the unsupported link view, then go to the collection
                TWXUrlNavigator.showUnsupportedLinkView(context, notificationLink, () -> goToCollection(false));
            }

        } else {
            if (project.isKeepAllDataOffline()) {
                checkGoToCollectionOffline();
            } else
                goToCollection(false);
        }
    }

    /**
     * Only a successful entitlements result restarts startLoading; any other result leaves the
     * screen as it is.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK && requestCode == TWXNavigator.REQUEST_ENTITLEMENTS) {
            startLoading();
        }
    }

    /**
     * Database errors reported to this listener go to the error view with the exception's
     * localized message.
     */
    @Override
    public void onDatabaseError(Exception e) {
        TWXNavigator.navigateToErrorView(this, e.getLocalizedMessage(), true, false);
    }

    /**
     * The articles flag is set even on failure. When an earlier update stored an error, the retry
     * view shows it instead of navigating.
     */
    @Override
    public void onDownloadOfflineComplete() {
        isAllArticlesDownloaded = true;
        if (offlineDownloadThrowable == null) {
            checkGoToCollectionOffline();
        } else {
            createErrorView(offlineDownloadThrowable.getMessage());
        }
    }

    @Override
    public void onDownloadArticleUpdate(TWXArticleUpdate articleUpdate) {

        // Progress rises by one for each update at the article stage, the image stage or stage
        // 112. This happens only while the horizontal bar is shown and only for tags that begin
        // with "offline_" plus the current downloadTag, so other downloads do not move the bar.
        if ((articleUpdate.getStage() == TWXArticleUpdate.STAGE_ARTICLE || articleUpdate.getStage() == 112 || articleUpdate.getStage() == TWXArticleUpdate.STAGE_IMAGE) && horizontalProgressBar != null && articleUpdate.getTag().startsWith("offline_" + downloadTag)) {
            horizontalProgressBar.incrementProgressBy(1);
        }
        // An update that carries an error stores it and stops the project's article downloads on a
        // background thread; the error is shown when onDownloadOfflineComplete runs.
        if (articleUpdate.getThrowable() != null) {
            offlineDownloadThrowable = articleUpdate.getThrowable();

            Needle.onBackgroundThread().execute(() -> {
                TWXDownloadManager.getJobManager(context).stopArticles(project);
            });
        }
    }

}
