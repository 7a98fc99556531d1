/*
 * Signs a reader in against the entitlement service and stores the returned token on the project.
 * signIn posts a form built from app and device values plus the query parameters of the last login
 * URI. It sends this with a blocking OkHttp call on a background thread, then reads the body as
 * JSON. A changed token is saved in a Room transaction before the callback receives the status
 * code and JSON; the other outcomes end in onFailure posted to the main thread.
 */
package com.allalin.articlelibrary.data.retrofit.calls;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback;
import com.allalin.articlelibrary.data.retrofit.base.TWXRetrofitBase;
import com.allalin.articlelibrary.data.room.RoomCallback;
import com.allalin.articlelibrary.data.room.TWXDatabase;
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper;
import com.allalin.articlelibrary.data.room.models.TWXCollection;
import com.allalin.articlelibrary.data.room.models.TWXProject;
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings;
import com.allalin.articlelibrary.kits.TWXDeviceKit;
import com.allalin.articlelibrary.kits.TWXHttpKit;
import com.allalin.articlelibrary.kits.core.TWXLogger;
import com.allalin.articlelibrary.ui.entitlements.TWXEntitlementsUtil;
import com.allalin.articlelibrary.util.analytics.TWXAnalyticsService;

import java.util.HashMap;
import java.util.Map;

import needle.Needle;

import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class LoginCalls extends TWXRetrofitBase {

    /**
     * Without a network, the failure is reported at once on the caller's thread; every other
     * outcome arrives later, from the background work.
     */
    public static void signIn(Context context, TWXProject project, TWXCollection collection,
                              Uri lastLoginUri,
                              TWXRetroCallback<Object> callback) {
        if (TWXHttpKit.isReachable(context)) {
            AsyncTask.execute(() -> {
                try {
                    // The fixed fields go in first and the URI's query parameters after, so a
                    // parameter with the same name, such as udid, replaces the device value.
                    Map<String, String> requestBody = new HashMap<>();
                    requestBody.put("do", "signin");
                    requestBody.put("app_id", TWXReaderSettings.appIdentifier(context));
                    requestBody.put("udid", TWXDeviceKit.getUUID(context));
                    requestBody.put("device_model", TWXDeviceKit.twxDeviceModel());
                    requestBody.put("app_version", TWXReaderSettings.appVersion(context));

                    for (String param : lastLoginUri.getQueryParameterNames()) {
                        String value = lastLoginUri.getQueryParameter(param);
                        // getQueryParameter returns the first value for a name; a null value is
                        // skipped.
                        if (value != null) {
                            requestBody.put(param, value);
                        }
                    }

                    // The endpoint URL depends on the project, the collection and the signin
                    // action.
                    String baseUrl = TWXEntitlementsUtil.urlForAction(project, collection,
                            "signin", context);

                    OkHttpClient.Builder clientBuilder = TWXHttpKit.getOkHttpClient(context,
                            true);
                    // A synchronous execute is possible here because this code runs inside
                    // AsyncTask.execute, off the main thread.
                    Response response = clientBuilder.build()
                            .newCall(
                                    TWXRetrofitBase.postRequest(baseUrl,
                                            requestBody,
                                            null))
                            .execute();
                    ResponseBody responseBody = response.body();

                    // The body is parsed before the status is checked, so a body that is not JSON
                    // throws and ends in the catch below.
                    JSONObject json = new JSONObject(responseBody.string());

                    // A 500 is read like a success because its JSON may still carry a token or an
                    // error.
                    if (response.isSuccessful() || 500 == response.code()) {

                        if (json.has("token") && !TextUtils.isEmpty(json.getString("token"))) {

                            final String token = json.getString("token");

                            // The comparison ignores case; a token equal to the stored one skips
                            // the database write and goes straight to the callback.
                            if (!token.equalsIgnoreCase(project.getEntitlementToken())) {
                                TWXDatabaseHelper.executeTask(context,
                                        new RoomCallback<Object>() {
                                            @Override
                                            public Object executeQuery(TWXDatabase twxDatabase) {
                                                twxDatabase.runInTransaction(() -> {
                                                    // The passed project object is changed in place and
                                                    // saved, so the caller's instance also holds the new
                                                    // token.
                                                    project.setEntitlementToken(token);
                                                    twxDatabase.projectsDao()
                                                            .insert(project);
                                                });
                                                return null;
                                            }

                                            @Override
                                            public void onResult(Object result) {
                                                // Analytics and the callback run only after the
                                                // write has finished.
                                                TWXAnalyticsService.getInstance(context)
                                                        .signinWithEntitlementToken(token,
                                                                project);
                                                callback.onResponse(response.code(),
                                                        json);
                                            }
                                        });
                            } else {
                                Needle.onMainThread()
                                        .execute(() -> callback.onResponse(response.code(), json));
                            }

                        } else if (json.has("error") && !TextUtils.isEmpty(json.getString("error"))) {
                            final String error = json.getString("error");
                            Needle.onMainThread()
                                    .execute(() -> callback.onFailure(new Throwable(error)));
                        } else {
                            // A successful answer with neither a token nor an error is still
                            // reported as a failure.
                            Needle.onMainThread()
                                    .execute(() -> callback.onFailure(new Throwable("Token is missing")));
                        }

                    } else {
                        // For other statuses, the JSON error message is preferred over the HTTP
                        // reason phrase.
                        if (json.has("error")) {
                            final String error = json.getString("error");
                            TWXLogger.error(error);
                            Needle.onMainThread()
                                    .execute(() -> callback.onFailure(new RuntimeException(error)));
                        } else {
                            TWXLogger.error(response.message());
                            Needle.onMainThread()
                                    .execute(() -> callback.onFailure(new RuntimeException(response.message())));
                        }
                    }
                } catch (Exception exception) {
                    // If the exception message is itself JSON with an error key, that error
                    // becomes the message; a null or non-JSON message keeps the original one.
                    Exception localEx = exception;
                    try {
                        JSONObject json = new JSONObject(exception.getMessage());
                        if (json.has("error")) {
                            localEx = new Exception(json.getString("error"));
                        }
                    } catch (Exception ignored) {

                    }
                    String message = localEx.getMessage();
                    TWXLogger.error("Failed to sign in", message);
                    // Every exception from the try block, including JSON and IO errors, reaches
                    // the caller as a RuntimeException on the main thread.
                    Needle.onMainThread()
                            .execute(() -> callback.onFailure(new RuntimeException(message)));
                }
            });
        } else {
            TWXLogger.error("Failed to send history data, no network connection");
            callback.onFailure(new Throwable("no network connection!"));
        }
    }
}
