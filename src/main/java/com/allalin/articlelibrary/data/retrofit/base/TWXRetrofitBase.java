/*
 * Builds Retrofit clients for the distribution server and supplies the values that identify the
 * app on each call. It also builds OkHttp form POST requests and adapts Retrofit callbacks to
 * TWXRetroCallback. The base URL is read each time api() builds a client, so a new environment
 * applies to APIs obtained afterwards but not to ones already built.
 */
package com.allalin.articlelibrary.data.retrofit.base;

import android.content.Context;

import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings;
import com.allalin.articlelibrary.kits.TWXDeviceKit;
import com.allalin.articlelibrary.kits.TWXHttpKit;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import needle.Needle;

import okhttp3.FormBody;
import okhttp3.Request;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class TWXRetrofitBase {
    /**
     * Null until setEnvironment is called; setting it to null goes back to the reader settings'
     * environment.
     */
    private static String environment;

    /**
     * Points the calls at another distribution server, as a deep link's "env" asks.
     */
    public static void setEnvironment(String baseUrl) {
        environment = baseUrl;
    }

    public static String getBaseUrl() {
        return environment != null ? environment : TWXReaderSettings.environment();
    }

    /**
     * The values that identify the app and device on every call.
     */
    public static Map<String, String> getBaseValues(Context context) {
        // A new mutable map on each call, so a caller such as addResourceJob can add an etag
        // without touching other calls.
        Map<String, String> values = new HashMap<>();
        values.put("app_id", TWXReaderSettings.appIdentifier(context));
        values.put("udid", TWXDeviceKit.getUUID(context));
        values.put("device_model", TWXDeviceKit.twxDeviceModel());
        values.put("app_version", TWXReaderSettings.appVersion(context));
        return values;
    }

    public static TWXDistributionApi getDistributionApi(Context context, String projectId) {
        return api(context, true);
    }

    /**
     * For downloads: no HTTP cache, so large bodies are streamed to disk only once.
     */
    public static TWXDistributionApi getDistributionBufferedApi(Context context, String projectId) {
        return api(context, false);
    }

    private static TWXDistributionApi api(Context context, boolean useCache) {
        // Builds a new Retrofit and OkHttp client on each call. Gson maps camelCase fields to
        // lower_case_with_underscores JSON names, for example resourceEtag to resource_etag. The
        // callback executor delivers enqueued results on the main thread.
        return new Retrofit.Builder()
                .baseUrl(getBaseUrl())
                .client(TWXHttpKit.getOkHttpClient(context, useCache).build())
                .addConverterFactory(GsonConverterFactory.create(new GsonBuilder()
                        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()))
                .callbackExecutor(command -> Needle.onMainThread().execute(command))
                .build()
                .create(TWXDistributionApi.class);
    }

    public static Request postRequest(String url, Map<String, String> body, Map<String, String> headers) {
        // Form fields are added in the map's iteration order; body must not be null.
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> entry : body.entrySet()) {
            form.add(entry.getKey(), entry.getValue());
        }
        Request.Builder request = new Request.Builder().url(url).post(form.build());
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                // header() replaces an earlier header of the same name.
                request.header(entry.getKey(), entry.getValue());
            }
        }
        return request.build();
    }

    /**
     * Hands a successful response to onResponse and anything else to onFailure.
     */
    public static class TWXCallback<T> implements Callback<T> {
        /**
         * The wrapped callback that receives both outcomes.
         */
        private final TWXRetroCallback<T> callback;

        public TWXCallback(TWXRetroCallback<T> callback) {
            this.callback = callback;
        }

        @Override
        public void onResponse(Call<T> call, Response<T> response) {
            // A 2xx status passes its code and body, which may be null, for example for
            // Call<Void>; any other status becomes an IOException such as "HTTP 404", and the
            // error body is not read.
            if (response.isSuccessful()) {
                callback.onResponse(response.code(), response.body());
            } else {
                callback.onFailure(new IOException("HTTP " + response.code()));
            }
        }

        @Override
        public void onFailure(Call<T> call, Throwable t) {
            callback.onFailure(t);
        }
    }
}
